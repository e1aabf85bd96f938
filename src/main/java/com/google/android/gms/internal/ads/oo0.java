/*
 * Intercepts WebView resource requests on API 21 and later, where the request carries both the URL
 * and its headers, and forwards them to the inherited n0.
 */
package com.google.android.gms.internal.ads;

import android.annotation.TargetApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

@TargetApi(21)
public final class oo0 extends lo0 {
    public oo0(en0 webView, yo storage, boolean enabled, p32 adSignals) {
        super(webView, storage, enabled, adSignals);
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Returning null for a missing request or URL lets the WebView load the resource itself.
        if (request == null || request.getUrl() == null) {
            return null;
        }
        return n0(view, request.getUrl().toString(), request.getRequestHeaders());
    }
}
