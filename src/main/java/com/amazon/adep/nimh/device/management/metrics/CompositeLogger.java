/*
 * Sends each metric call to every logger in a list, in list order and with the same arguments, so
 * several backends can be fed through one MetricsLogger.
 */
package com.amazon.adep.nimh.device.management.metrics;

import java.util.List;

/** Composite implementation of the MetricsLogger interface.  */
public class CompositeLogger implements MetricsLogger {
  private List<MetricsLogger> loggers;

  public CompositeLogger(List<MetricsLogger> loggers) {
    // The list is stored by reference, not copied, so later changes to it change who receives
    // metrics; a null list makes every call throw.
    this.loggers = loggers;
  }

  @Override
  public void recordMetric(String metricName) {
    for (MetricsLogger logger : loggers) {
      logger.recordMetric(metricName);
    }
  }

  @Override
  public void recordMetric(String metricName, int count) {
    for (MetricsLogger logger : loggers) {
      logger.recordMetric(metricName, count);
    }
  }

  @Override
  public void recordMetric(String metricName, String packageName) {
    for (MetricsLogger logger : loggers) {
      logger.recordMetric(metricName, packageName);
    }
  }
}
