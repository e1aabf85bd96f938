package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

// Stand-in (stubs/) for the ad SDK's obfuscated providers and holders: each returns what it holds.

interface wb4 {
    Object b();
}

interface oc4 extends wb4 {}

/** Holds the component's lt2. */
class k11 {
    private final lt2 value = new lt2();

    lt2 a() {
        return value;
    }
}

/** Holds the background executor. */
final class ei0 {
    static final ri3 a = new ri3();
}

/** Refuses a null from a provider. */
final class ec4 {
    static void b(Object value) {
        if (value == null) throw new NullPointerException("provider gave null");
    }
}

/** A provider of the one value it holds. */
class ValueProvider<T> implements oc4 {
    private final T value;

    ValueProvider(T value) {
        this.value = value;
    }

    T a() {
        return value;
    }

    @Override
    public Object b() {
        return value;
    }
}

/** Provider of the ad config. */
final class zp0 extends ValueProvider<wh0> {
    zp0(wh0 config) {
        super(config);
    }
}

/** Provider of the ad request. */
final class e51 extends ValueProvider<ju2> {
    e51(ju2 request) {
        super(request);
    }
}

/** What ll1 builds from its providers. */
final class kl1 {
    kl1(Context context, sk1 network, fi adapter, wh0 config, w1.a_2 instance, yo storage, ri3 backgroundExecutor,
        ju2 request, dm1 timer, to1 optimizations, ScheduledExecutorService scheduledExecutor, qr1 editor,
        fz2 logger, d13 tracker, c32 listener, on1 graph, p32 adSignals) {
    }
}
