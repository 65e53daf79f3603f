package com.amazon.adep.nimh.device.management.metrics;

/**
 * Simple definition of the public API of the MetricsLogger.
 */
public interface MetricsLogger {
  /**
   * No overload returns a status, so callers cannot tell whether a metric was stored.
   */
  void recordMetric(String metricName);
  void recordMetric(String metricName, int count);
  void recordMetric(String metricName, String packageName);
}
