package w1;

/** Stand-in (stubs/) for an ad SDK singleton: a() returns the one instance it holds. */
public final class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 a() {
        return instance;
    }
}
