/*
 * Sends NIMH metrics to the Minerva client as events built on a single background thread. Each
 * recordMetric overload leads to recordMetricInternal, which queues a task that creates an event,
 * adds the predefined build type, marketplace and platform columns, then the metric name, optional
 * package name and count, and records it. Callers return at once, and tasks run one at a time in
 * submission order.
 */
package com.amazon.adep.nimh.device.management.metrics;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.adep.nimh.device.management.helper.LogHelper;
import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.MetricEvent;
import com.amazon.minerva.client.api.Predefined;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** MetricsLogger implementation for NIMH metrics.  */
public class MinervaLogger extends AbstractMetricsLogger {

  private static final String MINERVA_REGION_US_EAST_1 = "us-east-1";
  private static final String EMPTY = "";

  // Metrics streams are unique identifiers for event streams
  private static final String METRIC_GROUP_ID = "<metric-group-id>";
  private static final String METRICS_SCHEMA_ID = "<metrics-schema-id>";

  // Column names
  private static final String COLUMN_METRIC_COUNT = "metric_value";
  private static final String COLUMN_METRIC_NAME = "metric_name";
  private static final String COLUMN_PACKAGE_NAME = "package_name";

  /**
   * Count recorded for package-name metrics, which carry no count of their own.
   */
  private static final int DEFAULT_COUNT = 1;

  private static final String TAG = LogHelper.getTag(MinervaLogger.class);

  private final Executor executor;
  private final AmazonMinerva minervaClient;

  public MinervaLogger(final Context context) {
    minervaClient = AmazonMinervaClientBuilder.standard(context)
            .withRegion(MINERVA_REGION_US_EAST_1).build();

    // A single thread keeps events recorded in the order they were submitted and off the caller's
    // thread.
    executor = Executors.newSingleThreadExecutor();
  }

  private void addMetricDetails(MetricEvent metricEvent,
                                final String metricName,
                                final String packageName,
                                final int count) {
    metricEvent.addString(COLUMN_METRIC_NAME, metricName);

    // The package column is added only when a name is given, so the empty string passed by the
    // count-only overloads leaves it out.
    if (!TextUtils.isEmpty(packageName)) {
      metricEvent.addString(COLUMN_PACKAGE_NAME, packageName);
    }
    // The int count is widened to long for this column.
    metricEvent.addLong(COLUMN_METRIC_COUNT, count);
  }

  private void addPreDefinedColumns(MetricEvent metricEvent) {
    metricEvent.addPredefined(Predefined.BUILD_TYPE);
    metricEvent.addPredefined(Predefined.MARKETPLACE_ID);
    metricEvent.addPredefined(Predefined.PLATFORM);
  }

  /**
   * Function to get instance of MetricEvent.
   *
   * @return metricEvent
   */
  private MetricEvent getMetricEvent() {
    return new MetricEvent(METRIC_GROUP_ID, METRICS_SCHEMA_ID);
  }

  private void recordMetricInternal(final String metricName,
                                    final String packageName,
                                    final int count) {
    // Building and recording the event both happen on the executor, so a slow client call does not
    // hold up the caller.
    executor.execute(new Runnable() {
      @Override
      public void run() {
        final MetricEvent metricEvent = getMetricEvent();
        addPreDefinedColumns(metricEvent);
        addMetricDetails(metricEvent, metricName, packageName, count);
        minervaClient.record(metricEvent);
      }
    });
  }

  @Override
  public void recordMetric(final String metricName) {
    // Passes an empty package name to the package overload, so the event gets a count of 1 and no
    // package column.
    recordMetric(metricName, EMPTY);
  }

  @Override
  public void recordMetric(final String metricName, final int count) {
    recordMetricInternal(metricName, EMPTY, count);
  }

  @Override
  public void recordMetric(final String metricName, final String packageName) {
    recordMetricInternal(metricName, packageName, DEFAULT_COUNT);
  }
}
