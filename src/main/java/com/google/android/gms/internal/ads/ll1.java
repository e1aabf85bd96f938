/*
 * Assembles a kl1 from constructor-supplied providers each time b() is called; nothing is cached
 * here, so every call builds a new kl1. Most arguments come from calling b() on a provider. The
 * configuration and request providers are instead cast to concrete types and read through a(). The
 * w1.a_2 instance and the background executor come from static sources rather than providers.
 */
package com.google.android.gms.internal.ads;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;

public final class ll1 implements wb4 {
    private final oc4 a;
    private final oc4 b;
    private final oc4 c;
    private final oc4 d;
    private final oc4 e;
    private final oc4 f;
    private final oc4 g;
    private final oc4 h;
    private final oc4 i;
    private final oc4 j;
    private final oc4 k;
    private final oc4 l;
    private final oc4 m;
    private final oc4 n;
    private final oc4 o;
    private final oc4 p;
    private final oc4 q;

    @Override // com.google.android.gms.internal.ads.wb4
    public final kl1 b() {
        Context context = (Context) this.a.b();
        sk1 network = (sk1) this.b.b();
        fi adapter = (fi) this.c.b();
        // The configuration provider must really be a zp0; any other oc4 in this slot makes the
        // cast throw ClassCastException.
        wh0 config = ((zp0) this.d).a();
        w1.a_2 instance = w1.a_2.a();
        yo storage = (yo) this.f.b();
        // Read from the static ei0.a instead of a provider, then passed to ec4.b before it is
        // used.
        ri3 backgroundExecutor = ei0.a;
        ec4.b(backgroundExecutor);
        // The same cast rule applies here: the request provider must be an e51.
        ju2 request = ((e51) this.h).a();
        dm1 timer = (dm1) this.i.b();
        to1 optimizations = (to1) this.j.b();
        ScheduledExecutorService scheduledExecutor = (ScheduledExecutorService) this.k.b();
        qr1 editor = (qr1) this.l.b();
        fz2 logger = (fz2) this.m.b();
        d13 tracker = (d13) this.n.b();
        c32 listener = (c32) this.o.b();
        on1 graph = (on1) this.p.b();
        p32 adSignals = (p32) this.q.b();
        // Arguments are positional, so these seventeen values must stay in this order to line up
        // with the kl1 parameters; swapping two would pass the wrong dependency.
        return new kl1(context, network, adapter, config, instance, storage, backgroundExecutor, request, timer, optimizations, scheduledExecutor, editor, logger, tracker, listener, graph, adSignals);
    }

    /**
     * Stores the providers in fields a through q in parameter order; none is read until b() runs.
     */
    public ll1(oc4 contextProvider, oc4 networkProvider, oc4 adapterProvider, oc4 configProvider, oc4 spareProviderA, oc4 storageProvider, oc4 spareProviderB, oc4 requestProvider, oc4 timerProvider, oc4 optimizationsProvider, oc4 executorProvider, oc4 editorProvider, oc4 loggerProvider, oc4 trackerProvider, oc4 listenerProvider, oc4 graphProvider, oc4 adSignalsProvider) {
        this.a = contextProvider;
        this.b = networkProvider;
        this.c = adapterProvider;
        this.d = configProvider;
        this.e = spareProviderA;
        this.f = storageProvider;
        this.g = spareProviderB;
        this.h = requestProvider;
        this.i = timerProvider;
        this.j = optimizationsProvider;
        this.k = executorProvider;
        this.l = editorProvider;
        this.m = loggerProvider;
        this.n = trackerProvider;
        this.o = listenerProvider;
        this.p = graphProvider;
        this.q = adSignalsProvider;
    }
}
