package com.google.android.gms.internal.ads;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

// Stand-in (stubs/) for the ad SDK's web view, its client and its message handler type.

/** The ad web view: b() pauses it, v() resumes it. */
class en0 extends WebView {
    en0(Context context) {
        super(context);
    }

    void b() {
        onPause();
    }

    void v() {
        onResume();
    }
}

/** The ad web view's client: n0 lets every request through (null = the WebView loads it). */
class lo0 extends WebViewClient {
    lo0(en0 webView, yo storage, boolean enabled, p32 adSignals) {
    }

    WebResourceResponse n0(WebView view, String url, Map<String, String> headers) {
        return null;
    }
}

/** A handler of a message sent from the ad web view's page. */
interface t00 {
    void a(Object webView, Map map);
}
