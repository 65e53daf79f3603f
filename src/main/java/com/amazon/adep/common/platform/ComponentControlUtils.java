/*
 * Holds process-wide on/off flags for five analyzer components, plus a config-ready flag, in
 * static fields. Components start enabled and the ready flag starts false. AnalyzersUtils.setValue
 * writes the component flags from remote configuration, and resetStatus restores every default in
 * one synchronized call.
 */
package com.amazon.adep.common.platform;

public final class ComponentControlUtils {

    private static boolean isPredefinedAnalyzerEnabled = true;

    private static boolean isSysPropAnalyzerEnabled = true;

    private static boolean isSUAnalyzerEnabled = true;

    private static boolean isOTAAnalyzerEnabled = true;

    private static boolean isNIMHEnabled = true;

    /**
     * Stays false until setComponentSyncStatus(true) is called, and resetStatus clears it again.
     */
    private static boolean isAnalyzersConfigReady = false;

    private ComponentControlUtils() {
    }

    public static boolean getComponentSyncStatus() {
        return isAnalyzersConfigReady;
    }

    public static boolean getNIMHStatus() {
        return isNIMHEnabled;
    }

    public static boolean getOTAAnalyzerStatus() {
        return isOTAAnalyzerEnabled;
    }

    public static boolean getPredefinedAnalyzerStatus() {
        return isPredefinedAnalyzerEnabled;
    }

    public static boolean getSUAnalyzerStatus() {
        return isSUAnalyzerEnabled;
    }

    public static boolean getSysPropAnalyzerStatus() {
        return isSysPropAnalyzerEnabled;
    }

    /**
     * Restores the initial state: every component enabled and the configuration marked not ready.
     */
    public static synchronized void resetStatus() {
        isSysPropAnalyzerEnabled = true;
        isOTAAnalyzerEnabled = true;
        isSUAnalyzerEnabled = true;
        isPredefinedAnalyzerEnabled = true;
        isNIMHEnabled = true;
        isAnalyzersConfigReady = false;
    }

    public static void setComponentSyncStatus(boolean isEnabled) {
        isAnalyzersConfigReady = isEnabled;
    }

    public static void setNIMHStatus(boolean isEnabled) {
        isNIMHEnabled = isEnabled;
    }

    public static void setOTAAnalyzerStatus(boolean isEnabled) {
        isOTAAnalyzerEnabled = isEnabled;
    }

    public static void setPredefinedAnalyzerStatus(boolean isEnabled) {
        isPredefinedAnalyzerEnabled = isEnabled;
    }

    public static void setSUAnalyzerStatus(boolean isEnabled) {
        isSUAnalyzerEnabled = isEnabled;
    }

    public static void setSysPropAnalyzerStatus(boolean isEnabled) {
        isSysPropAnalyzerEnabled = isEnabled;
    }
}
