package com.amazon.adep.nimh.device.management.metrics;

/**
 * Metric type.
 *
 */
public enum MetricsConstant$CtaType {
  POSITIVE("Positive"),
  NEGATIVE("Negative"),
  NEUTRAL("Neutral");

  /**
   * Fixed per constant. The prefix is the constant name with only its first letter capitalised.
   */
  private final String mMetricPrefix;

  MetricsConstant$CtaType(String metricPrefix) {
    mMetricPrefix = metricPrefix;
  }

  public String getMetricPrefix() {
    return mMetricPrefix;
  }
}
