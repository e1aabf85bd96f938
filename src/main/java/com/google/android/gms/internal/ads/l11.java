/*
 * Wraps a k11 and serves its a() result as an lt2 through both the generic wb4 b() and the typed
 * a(), each passing the value to ec4.b before returning it.
 */
package com.google.android.gms.internal.ads;

public final class l11 implements wb4 {
    private final k11 a;

    public l11(k11 component) {
        this.a = component;
    }

    @Override // com.google.android.gms.internal.ads.wb4
    public final Object b() {
        k11 component = this.a;
        lt2 result = component.a();
        ec4.b(result);
        return result;
    }

    public final lt2 a() {
        lt2 result = this.a.a();
        ec4.b(result);
        return result;
    }
}
