package com.amazon.adep.common.platform;

import amazon.os.Build;

import android.content.Context;
import android.util.Log;

/**
 * Provides interfaces to query information specific to FireOS devices
 */

public final class FOSUtils {

    private static final String TAG = FOSUtils.class.getCanonicalName();

    /**
     * Only this major version switches storage to device protected contexts.
     */
    public static final int FOS_VERSION_8 = 8;

    private FOSUtils() {
    }

    /**
     * Returns the application context, device protected on FireOS 8 with Android N or later
     */
    public static Context getArcusStorageContext(Context context) {
        Context storageContext = context.getApplicationContext();

        if (getFOSVersionInt() == FOS_VERSION_8 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return storageContext.createDeviceProtectedStorageContext();
        }
        return storageContext;
    }

    /**
     * Returns the integer value of the major version of the firmware. Returns 0 if it can't be parsed.
     */
    public static int getFOSVersionInt() {
        // The major version is the text before the first dot, so "8.1.2" gives 8. A version
        // without a dot, or a non-numeric major part, gives 0.
        String ver = getFOSVersionString();
        int dotIdx = ver.indexOf('.');
        int majorVer = 0;
        try {
            String major = ver.substring(0, dotIdx);

            majorVer = Integer.parseInt(major);
        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
            Log.e(TAG, "Failed to retrieve FireOS version!");
        }
        return majorVer;
    }

    private static String getFOSVersionString() {
        return Build.VERSION.FIREOS;
    }

    /**
     * Returns the context with device protected storage API if applicable to FireOS and android version
     */
    public static Context getStorageContextWithMove(Context context, String prefName) {

        // Moves the named preferences into device protected storage before returning that context,
        // so existing values stay readable. A failed move is only logged, and the protected
        // context is still returned.
        if (getFOSVersionInt() == FOS_VERSION_8 && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Context protectedContext = context.createDeviceProtectedStorageContext();

            if (!protectedContext.moveSharedPreferencesFrom(context, prefName)) {
                Log.e(TAG, "Failed to migrate shared preferences.");
            }

            return protectedContext;
        }

        return context;
    }
}
