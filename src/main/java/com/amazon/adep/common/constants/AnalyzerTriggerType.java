/*
 * Names three trigger kinds, REGULAR, ONDEMAND and REGORDEMAND, with no behavior attached here.
 */
package com.amazon.adep.common.constants;

public enum AnalyzerTriggerType {
    REGULAR,
    ONDEMAND,
    REGORDEMAND,
}
