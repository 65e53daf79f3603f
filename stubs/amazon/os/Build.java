/*
 * Stand-in for amazon.os.Build, the Fire OS platform class that only Fire OS devices carry.
 * FIREOS is read from the Java system property adep.fireos.version, and is not final so that a
 * test can set another version; SDK_INT is Android's own.
 */
package amazon.os;

public final class Build {

    private Build() {
    }

    public static final class VERSION {
        public static String FIREOS = System.getProperty("adep.fireos.version", "8.0");
        public static final int SDK_INT = android.os.Build.VERSION.SDK_INT;

        private VERSION() {
        }
    }
}
