/*
 * Loads a native library once, when the class initializes, and exposes a native directory check;
 * calling checkDirectories after loading failed throws UnsatisfiedLinkError, which
 * wasNativeLibraryLoaded lets a caller avoid.
 */
package com.amazon.adep.analyzers;

import android.util.Log;

public class CheckFileExistJNI {
    private static final String TAG = CheckFileExistJNI.class.getCanonicalName();
    private static boolean libraryLoaded = false;

    static {
        try {
            System.loadLibrary("checkFileExistNative");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Error loading native: " + e);
        }
    }

    public boolean wasNativeLibraryLoaded() {
        return libraryLoaded;
    }

    public native boolean checkDirectories(Object[] dirListArray);

    public static void main(String[] args) {
    }
}
