/*
 * Enumerates the stored OTA state codes from -2 to 4 and maps a stored int back to its constant;
 * valueOf(int) returns null for an int with no constant, e.g. 5.
 */
package com.amazon.adep.analyzers;

import java.util.HashMap;
import java.util.Map;

enum OTAState {
    UNKNOWN(-2),
    INIT(-1),
    UNINSTALLED(0),
    INSTALLED(1),
    TAMPERED(2),
    DISABLED(3),
    REENABLED(4);
    private int value;
    private static Map<Integer, OTAState> map = new HashMap<>();
    static {
        for (OTAState otaState : OTAState.values()) {
            map.put(otaState.getValue(), otaState);
        }
    }
    private OTAState(int value) {
        this.value = value;
    }
    public int getValue() {
        return this.value;
    }
    public static OTAState valueOf(int OTAStateVal) {
        return map.get(OTAStateVal);
    }
}
