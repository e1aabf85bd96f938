/*
 * Robolectric tests that pass messages and requests to two handlers sharing one web view and
 * check, through the shadow or a Mockito spy, which calls reached it. The first test feeds reload,
 * pause and resume actions in turn and checks the pause and resume flags after each step. The
 * second test sends a null request and then a mocked one.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The ad web view's message handler and request interceptor. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * JUnit builds a fresh test instance per test, so each test gets its own view and no pause or
     * resume flag carries over.
     */
    private final en0 webView = new en0(RuntimeEnvironment.getApplication());

    @Test
    public void pauseAndResumeMessagesDriveTheAdWebView() {
        o00 handler = new o00();
        // A reload action leaves both flags unset.
        handler.a(webView, Map.of("action", "reload"));
        assertFalse(shadowOf(webView).wasOnPauseCalled());
        assertFalse(shadowOf(webView).wasOnResumeCalled());
        // pause sets the pause flag alone; resume is still false.
        handler.a(webView, Map.of("action", "pause"));
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertFalse(shadowOf(webView).wasOnResumeCalled());
        handler.a(webView, Map.of("action", "resume"));
        assertTrue(shadowOf(webView).wasOnResumeCalled());
    }

    @Test
    public void interceptedRequestsHandTheirAddressAndHeadersToN0() {
        // spy wraps a real object, so its code runs as written while verify can still check the
        // call it makes to n0.
        oo0 client = spy(new oo0(webView, new yo(), true, new p32()));
        // A null request yields null.
        assertNull(client.shouldInterceptRequest(webView, (WebResourceRequest) null));
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse("https://ads.test/frame?id=1"));
        when(request.getRequestHeaders()).thenReturn(Map.of("Accept", "text/html"));
        client.shouldInterceptRequest(webView, request);
        // The address arrives in its full string form, query included, together with the request's
        // header map.
        verify(client).n0(webView, "https://ads.test/frame?id=1", Map.of("Accept", "text/html"));
    }
}
