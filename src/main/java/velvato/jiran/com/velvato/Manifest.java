/*
 * Holds permission name strings as constants so other code can refer to them by field name.
 */
package velvato.jiran.com.velvato;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "velvato.jiran.com.velvato.permission.C2D_MESSAGE";
        public static final String CLEAR_APP_CACHE = "android.permission.CLEAR_APP_CACHE";
    }
}
