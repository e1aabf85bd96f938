package com.google.android.gms.internal.ads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (stubs/) for the ad SDK's message base: keeps the default instances that messages
 * register, and makes builders and new messages through the message's own J.
 */
public abstract class m44 {
    private static final Map<Class<?>, m44> defaultInstances = new ConcurrentHashMap<>();

    static void D(Class<?> type, m44 defaultInstance) {
        defaultInstances.put(type, defaultInstance);
    }

    static Object A(m44 defaultInstance, String info, Object[] objects) {
        return objects;
    }

    /** A new message of the default instance's type (the data is not read). */
    static m44 o(m44 defaultInstance, e34 data) {
        return (m44) defaultInstance.J(4, null, null);
    }

    static m44 q(m44 defaultInstance, e34 data, y34 registry) {
        return o(defaultInstance, data);
    }

    protected abstract Object J(int method, Object arg1, Object arg2);

    /** The message's builder. */
    final Object j() {
        return J(5, null, null);
    }
}

/** Builder of ll. */
final class kl {
    kl(Object unused) {
    }
}
