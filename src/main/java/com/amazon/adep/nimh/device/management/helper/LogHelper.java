package com.amazon.adep.nimh.device.management.helper;

public final class LogHelper {
    // Max length of a class tag in a message.
    private static final int MAX_CLASS_NAME_LEN = 18;

    private static final int MAX_TAG_LEN = 23;

    // Tag prefix for all logging done by NIMH.
    private static final String TAG_PREFIX = "NIMH#";

    // Private constructor for utility class.
    private LogHelper() {
    }

    /**
     * For a provided class, return the simple name of the class, prepended by NIMH. Since we have a
     * max tag length allowed at 23 characters, we need to compute the length
     * of the class (max 18) and substring it if required to make the final result
     * less than the max allowable tag size.
     *
     * @param clazz The class for which the tag value is to be returned.
     * @return The formatted tag, using "null" as the class name if clazz is null.
     */
    public static String getTag(final Class clazz) {
        final String className = clazz != null ? clazz.getSimpleName() : "null";

        // Example: "DimensionConfigEvaluator" (24 chars) is cut to "DimensionConfigEva" (18),
        // giving "NIMH#DimensionConfigEva", which is 5 + 18 = 23 chars. Shorter names are kept
        // whole.
        final String tag =
                className.length() > MAX_CLASS_NAME_LEN ? className
                        .substring(0, MAX_CLASS_NAME_LEN) : className;

        return TAG_PREFIX + tag;
    }
}
