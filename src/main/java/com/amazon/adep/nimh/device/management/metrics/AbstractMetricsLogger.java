/*
 * Gives each MetricsLogger overload an empty body, so subclasses override only what they need and
 * the rest drop metrics.
 */
package com.amazon.adep.nimh.device.management.metrics;

public abstract class AbstractMetricsLogger implements MetricsLogger {
  @Override
  public void recordMetric(String metricName) {}

  @Override
  public void recordMetric(String metricName, int count) {}

  @Override
  public void recordMetric(String metricName, String packageName) {}
}
