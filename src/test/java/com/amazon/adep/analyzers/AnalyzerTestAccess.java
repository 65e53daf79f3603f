/*
 * Puts AnalyzerSharedUtils back to not ready with both property values "UNKNOWN"; Device.reset
 * calls it after every test.
 */
package com.amazon.adep.analyzers;

/** Clears the property values that the analyzers share, between tests. */
public final class AnalyzerTestAccess {
    private AnalyzerTestAccess() {
    }

    public static void reset() {
        AnalyzerSharedUtils.isPropReady = false;
        AnalyzerSharedUtils.propValueProd = "UNKNOWN";
        AnalyzerSharedUtils.propValueUnlockedKernel = "UNKNOWN";
    }
}
