/*
 * Holds the directory lists and constants that SUAnalyzer uses, and maps a list name to its array
 * through getDirs.
 */
package com.amazon.adep.analyzers;

import android.util.Log;

/**
 * Utility class of SUAnalyzer
 * - it will hold all the static fields here.
 */
public final class SUAnalyzerUtils {


    /*
     * Protected Directories List
     */
    private static final String[] PROTECTED_DIRS = { "/sbin/", "/system/sbin/", "/system/bin/",
            "/system/xbin/", "/system/bin/.ext/", "/system/bin/failsafe/",
            "/system/sd/xbin/", "/system/usr/we-need-root/",
            "/odm/bin/", "/vendor/bin/", "/vendor/xbin/" };

    /*
     * Non-protected Directories List
     */
    private static final String[] NON_PROTECTED_DIRS = { "/data/", "/data/local/", "/data/local/tmp/",
            "/data/local/bin/", "/data/local/xbin/", "/cache/", "/dev/" };


    /**
     * Mounting points list
     */
    private static final String[] MOUNTING_DIRS = { "/", "/system", "/vendor" };

    /**
     * List names are lookup keys for getDirs, not paths; each must match one branch there, or the
     * lookup returns an empty array.
     */
    public static final String NON_PROTECTED_LIST = "NON_PROTECTED_DIRS";

    public static final String PROTECTED_LIST = "PROTECTED_DIRS";

    public static final String MOUNTING_LIST = "MOUNTING_DIRS";
    /**
     * Appended to each directory both through File(dir, name) and by string concatenation in the
     * native search.
     */
    public static final String TARGET_FILE = "su";
    public static final String TARGET_FILE_DAEMONSU = "daemonsu";
    public static final String TRUE_STR = "TRUE";
    public static final String FALSE_STR = "FALSE";

    // Differs by Android Versions
    public static final int MNT_POINT_POS_BEFORE_VER_M = 1;
    /**
     * Zero-based token indices in a space-split mount line; SUAnalyzer.checkMountingPoints shows
     * one example line for each format.
     */
    public static final int MNT_OPTIONS_POS_BEFORE_VER_M = 3;
    public static final int MNT_POINT_POS_AFTER_VER_M = 2;
    public static final int MNT_OPTIONS_POS_AFTER_VER_M = 5;

    // Does not differ by Android Versions
    public static final int OPTION_POS_RW = 0;

    private static final String TAG = SUAnalyzerUtils.class.getName();

    private SUAnalyzerUtils() {}

    /**
     * Returns the stored array itself rather than a copy, so callers only read it; an unknown name
     * yields a new empty array, which makes every search over it return false.
     */
    static String[] getDirs(final String listName) {
        final String[] dirs;
        if (listName.equals(PROTECTED_LIST)) {
            dirs = PROTECTED_DIRS;
            Log.i(TAG, "Requested: " + PROTECTED_LIST);
        } else if (listName.equals(NON_PROTECTED_LIST)) {
            dirs = NON_PROTECTED_DIRS;
            Log.i(TAG, "Requested: " + NON_PROTECTED_LIST);
        } else if (listName.equals(MOUNTING_LIST)) {
            dirs = MOUNTING_DIRS;
            Log.i(TAG, "Requested: " + MOUNTING_LIST);
        } else {
            dirs = new String[0];
        }
        return dirs;
    }

}
