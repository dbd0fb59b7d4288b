/*
 * Library name, version and tag constants, plus a global DEBUG switch that is off unless code sets
 * it.
 */
package d.rw;

public final class D {
    public static final String NAME = "RW";
    public static final String VERSION = "0.5.0";
    public static final String RELEASE_DATE = "May 15th, 2021";
    public static final String TAG = NAME + "::" + VERSION;

    public static boolean DEBUG = false;

    private D() {}
}
