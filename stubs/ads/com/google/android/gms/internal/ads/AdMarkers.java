package com.google.android.gms.internal.ads;

// Stand-in (stubs/) for the ad SDK, which is not rebuilt here: the obfuscated types that the
// ad-SDK files in src/ only pass around, hold or cast to. They carry nothing.

interface x54 {}

final class lt2 {}

final class e34 {}

final class y34 {}

final class sk1 {}

final class fi {}

final class wh0 {}

final class yo {}

final class ri3 {}

final class ju2 {}

final class dm1 {}

final class to1 {}

final class qr1 {}

final class fz2 {}

final class d13 {}

final class c32 {}

final class on1 {}

final class p32 {}
