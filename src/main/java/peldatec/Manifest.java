/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant.
 */
package peldatec;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.vng.peldatec.permission.C2D_MESSAGE";
    }
}
