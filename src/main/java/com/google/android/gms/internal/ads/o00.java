/*
 * Pauses or resumes an en0 view from a message's action entry: pause calls b(), resume calls v(),
 * and any other action, including a missing one, does nothing.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

final class o00 implements t00 {
    @Override // com.google.android.gms.internal.ads.t00
    public final void a(Object webView, Map map) {
        en0 view = (en0) webView;
        String action = (String) map.get("action");
        if (!"pause".equals(action)) {
            if ("resume".equals(action)) {
                view.v();
                return;
            }
            return;
        }
        view.b();
    }
}
