/*
 * Holds a record of two strings and three longs, with one shared default instance, zzb, registered
 * with m44 when the class loads. Parsing and the builder both go through m44, starting from that
 * default. Each setter records a distinct bit in zzd for the field it writes. J answers m44's
 * numbered requests with a flag, schema data, a fresh instance, a builder or the default.
 */
package com.google.android.gms.internal.ads;

public final class ll extends m44 implements x54 {
    static final ll zzb = new ll();
    long zzh;
    /**
     * Presence bits written by the access$ setters: 1 for zze, 2 for zzf, 4 for zzg, 8 for zzh and
     * 0x10 for zzi. Nothing here clears them.
     */
    int zzd;
    long zzg;
    long zzi;
    String zze = "";
    String zzf = "";

    static {
        m44.D(ll.class, zzb);
    }

    public static kl P() {
        return (kl) zzb.j();
    }

    public static ll R() {
        return zzb;
    }

    public static ll S(e34 data) {
        return (ll) m44.o(zzb, data);
    }

    public static ll T(e34 data, y34 registry) {
        return (ll) m44.q(zzb, data, registry);
    }

    static void access$100(ll message, String value) {
        // getClass throws NullPointerException on a null value before zzd or the field is touched,
        // so a failed call leaves the message unchanged.
        value.getClass();
        message.zzd |= 1;
        message.zze = value;
    }

    static void access$200(ll message, long value) {
        message.zzd |= 0x10;
        message.zzi = value;
    }

    static void access$300(ll message, String value) {
        value.getClass();
        message.zzd |= 2;
        message.zzf = value;
    }

    static void access$400(ll message, long value) {
        message.zzd |= 4;
        message.zzg = value;
    }

    static void access$500(ll message, long value) {
        message.zzd |= 8;
        message.zzh = value;
    }

    @Override // com.google.android.gms.internal.ads.m44
    protected final Object J(int i, Object arg1, Object arg2) {
        // The request number is offset by one, so i of 1 reaches case 0 and returns 1. An i of 2,
        // or any unlisted value, returns null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                return null;
            case 2:
                Object[] objects = {"", "", "", "", "", ""};
                return m44.A(zzb, "", objects);
            case 3:
                return new ll();
            case 4:
                return new kl(null);
            case 5:
                return zzb;
        }
    }

    /**
     * Private; within this class, instances are created only for zzb and by J's case 3.
     */
    private ll() {
    }

    public final long M() {
        return this.zzh;
    }

    public final long N() {
        return this.zzg;
    }

    public final long O() {
        return this.zzi;
    }

    public final String U() {
        return this.zzf;
    }

    public final String V() {
        return this.zze;
    }
}
