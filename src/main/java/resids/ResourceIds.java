/*
 * Holds four integer constants whose values are assigned once, in the static initializer.
 */
package resids;

public final class ResourceIds {
    public static final int id7f0f0004;
    public static final int id7f0f010b;
    public static final int id7f0f0117;
    public static final int id7f0f0118;

    static {
        id7f0f0004 = 2131623940;
        id7f0f010b = 2131624203;
        id7f0f0117 = 2131624215;
        id7f0f0118 = 2131624216;
    }
}
