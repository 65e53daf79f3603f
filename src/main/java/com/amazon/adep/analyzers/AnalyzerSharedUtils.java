package com.amazon.adep.analyzers;

// Common code reused by multiple analyzers
public final class AnalyzerSharedUtils {
    static boolean isPropReady = false;
    static String propValueProd = "UNKNOWN";

    // prop indicating unlocked kernel
    static String propValueUnlockedKernel = "UNKNOWN";

    private AnalyzerSharedUtils() {

    }

    // A prop value of "0" marks a non-prod device
    static boolean isNonProdDevice() {
        return (isPropReady && propValueProd.equalsIgnoreCase("0"));
    }

    // Checks for unlocked kernel device
    static boolean isUnlockedDevice() {
        return isPropReady && propValueUnlockedKernel.equalsIgnoreCase("true");

    }
}
