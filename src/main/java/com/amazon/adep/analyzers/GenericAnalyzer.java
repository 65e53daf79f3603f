package com.amazon.adep.analyzers;

import android.content.Context;

import com.amazon.adep.common.constants.AnalyzerTriggerType;
import com.amazon.minerva.client.api.MetricEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic Analyzer
 */

public abstract class GenericAnalyzer {

    private AnalyzerTriggerType mTriggerType = AnalyzerTriggerType.REGORDEMAND;
    private List<GenericInference> mList = new ArrayList<GenericInference>();
    private String mVersion = "";
    private Context mContext;

    /**
     * Add Inference to List
     */
    protected void addInference(GenericInference inf) {
        if ( null != mList) {
            mList.add(inf);
        }
    }

    /**
     * Get App Context
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Get all Inferences for the Analyzer
     */
    protected List<GenericInference> getInferenceList() {
        return mList;
    }

    /**
     * Get Trigger Type
     */
    protected AnalyzerTriggerType getTriggerType() {
        return mTriggerType;
    }

    /**
     * Get Version
     */
    protected String getVersion() {
        return mVersion;
    }

    /**
     * Set App Context
     */
    protected void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Set all Inferences for the Analyzer
     */
    protected void setInferenceList(List<GenericInference> list) {
        this.mList = list;
    }

    /**
     * Set Trigger Type
     */
    protected void setTriggerType(AnalyzerTriggerType triggerType) {
        this.mTriggerType = triggerType;
    }

    /**
     * Set Version
     */
    protected void setVersion(String version) {
        this.mVersion = version;
    }

    /**
     * Empty constructor
     */
    public GenericAnalyzer() {
        this.mTriggerType = AnalyzerTriggerType.REGORDEMAND;

        this.mList = new ArrayList<GenericInference>();
        this.mVersion = "";

    }

    public GenericAnalyzer(Context context) {
            this.mContext = context;
    }

    public GenericAnalyzer(AnalyzerTriggerType triggerType, Context context) {
        this.mTriggerType = triggerType;
        this.mContext = context;
    }

    /**
     * GenericAnalyzer Constructor
     */
    public GenericAnalyzer(AnalyzerTriggerType triggerType, List<GenericInference> inferenceList,
                           String version, Context context) {
        this.mTriggerType = triggerType;
        this.mList = inferenceList;
        this.mVersion = version;
        this.mContext = context;
    }

    /**
     *
     * @param metricEvent MetricEvent to which metrics are going to be given
     * @return  MetricEvent populated with metrics
     *
     */
    public abstract MetricEvent provideMetrics(MetricEvent metricEvent);
}
