/*
 * Holds CtaType, whose three constants each carry a fixed metric-name prefix that getMetricPrefix
 * returns; the private constructor keeps the outer holder from being instantiated.
 */
package com.amazon.adep.nimh.device.management.metrics;

public final class MetricsConstant {
  private MetricsConstant() {
  }

  /**
   * Metric type.
   *
   */
  public enum CtaType {
    POSITIVE("Positive"),
    NEGATIVE("Negative"),
    NEUTRAL("Neutral");

    /**
     * Fixed per constant. The prefix is the constant name with only its first letter capitalised.
     */
    private final String mMetricPrefix;

    CtaType(String metricPrefix) {
      mMetricPrefix = metricPrefix;
    }

    public String getMetricPrefix() {
      return mMetricPrefix;
    }
  }
}
