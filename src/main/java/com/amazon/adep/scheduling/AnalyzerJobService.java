/*
 * Runs as a WorkManager Worker that passes a single metric event through each enabled analyzer and
 * then uploads it. runJob builds a metrics client and gets the event from MetricUtility. Each
 * analyzer runs only if its ComponentControlUtils flag is on, and each one adds its metrics to
 * that same shared event. The event is recorded once, after all analyzers have run, and then the
 * client and utility are shut down.
 */
package com.amazon.adep.scheduling;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.amazon.adep.analyzers.GenericInference;
import com.amazon.adep.analyzers.OTARemovalAnalyzer;
import com.amazon.adep.analyzers.PredefinedAnalyzer;
import com.amazon.adep.analyzers.SUAnalyzer;
import com.amazon.adep.analyzers.SystemPropertyAnalyzer;
import com.amazon.adep.common.metrics.MetricUtility;
import com.amazon.adep.common.platform.ComponentControlUtils;
import com.amazon.minerva.client.api.AmazonMinerva;
import com.amazon.minerva.client.api.AmazonMinervaClientBuilder;
import com.amazon.minerva.client.api.MetricEvent;

import java.util.List;

/**
 * AnalyzerJobService class allows to run all the analyzers as a job
 */
public class AnalyzerJobService extends Worker {

   private static final String TAG = AnalyzerJobService.class.getName();
   private static final String METRIC_REGION = "us-east-1";

   public AnalyzerJobService(Context appContext, WorkerParameters workerParams) {
      super(appContext, workerParams);
   }

   private void runJob() {
      // A fresh client is built on each run and shut down at its end, so no client outlives a
      // single job.
      final AmazonMinerva minerva = AmazonMinervaClientBuilder.standard(getApplicationContext()).withRegion(METRIC_REGION).build();
      MetricUtility metricUtility = new MetricUtility(minerva);
      MetricEvent metricEvent = metricUtility.getAllMetricEvent();

      // The four analyzer blocks are independent and run in this fixed order; a disabled flag
      // simply skips that analyzer's metrics.
      if(ComponentControlUtils.getSysPropAnalyzerStatus()) {
         final SystemPropertyAnalyzer systemPropertyAnalyzer = new SystemPropertyAnalyzer(getApplicationContext());
         systemPropertyAnalyzer.provideMetrics(metricEvent);
         List<GenericInference> sysPropInferences = systemPropertyAnalyzer.getAllInferences();
         printInferences(sysPropInferences);
      }

      // Unlike the others, this analyzer's inferences are never read; only its metrics reach the
      // event.
      if(ComponentControlUtils.getPredefinedAnalyzerStatus()) {
         final PredefinedAnalyzer predefinedAnalyzer = new PredefinedAnalyzer(getApplicationContext());
         predefinedAnalyzer.provideMetrics(metricEvent);
      }

      if(ComponentControlUtils.getOTAAnalyzerStatus()) {
         final OTARemovalAnalyzer otaRemovalAnalyzer = new OTARemovalAnalyzer(getApplicationContext());
         otaRemovalAnalyzer.provideMetrics(metricEvent);
         List<GenericInference> otaInferences = otaRemovalAnalyzer.getAllInferences();
         printInferences(otaInferences);
      }

      if(ComponentControlUtils.getSUAnalyzerStatus()) {
         final SUAnalyzer suAnalyzer = new SUAnalyzer(getApplicationContext());
         suAnalyzer.provideMetrics(metricEvent);
         List<GenericInference> suInferences = suAnalyzer.getAllInferences();
         printInferences(suInferences);
      }

      // Recording happens before shutdown so that the metrics from every analyzer are submitted
      // while the client is still open.
      minerva.record(metricEvent);
      minerva.shutdown();
      metricUtility.shutdown();
   }

   @Override
   @NonNull
   public Result doWork() {
      runJob();
      // Success is reported whatever the analyzers found; only an exception from runJob skips this
      // return.
      return Result.success();
   }

   private void printInferences(List<GenericInference> inferences) {
   }
}
