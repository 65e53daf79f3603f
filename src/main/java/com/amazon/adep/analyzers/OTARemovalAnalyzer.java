/*
 * Keeps the OTA package's state across runs as a small state machine in shared preferences and
 * reports it as one inference. provideMetrics calls getAllInferences, which calls getInference;
 * that reads the stored previous and current values, gets the package's installed and enabled
 * flags, derives the next state in getOTACode and saves it only on change. PackageEventReceiver
 * writes the same keys on removal, so both feed one history.
 */
package com.amazon.adep.analyzers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.adep.common.metrics.MetricUtility;
import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.minerva.client.api.MetricEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OTARemovalAnalyzer extends GenericAnalyzer {
    private static final String TAG = OTARemovalAnalyzer.class.getCanonicalName();

    private GenericInference getInference() throws JSONException {
        GenericInference inference = new GenericInference("OTAInference");
        JSONObject metadata = new JSONObject();
        Context context = getContext();
        Context storageContext = FOSUtils.getStorageContextWithMove(context, OTARemovalAnalyzerUtils.SHARED_PREF_OTA);
        SharedPreferences prefs = storageContext.getSharedPreferences(OTARemovalAnalyzerUtils.SHARED_PREF_OTA, Context.MODE_PRIVATE);
        // Both default to INIT (-1), so the first run derives INSTALLED, DISABLED or UNINSTALLED
        // from the package's present flags.
        int prevStatus = prefs.getInt(OTARemovalAnalyzerUtils.PREV_OTA_STATUS, OTAState.INIT.getValue());
        int currStatus = prefs.getInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, OTAState.INIT.getValue());
        OTAState state = OTAState.valueOf(currStatus);
        PackageStatus packageStatus = OTARemovalAnalyzerUtils.getPackageStatus(context, OTARemovalAnalyzerUtils.OTA_PACKAGE_NAME);
        int newStatus = getOTACode(state, packageStatus, currStatus);
        // History shifts only on a change, e.g. stored current 1 with the package now disabled
        // writes previous 1 and current 3.
        if (newStatus != currStatus) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(OTARemovalAnalyzerUtils.PREV_OTA_STATUS, currStatus);
            editor.putInt(OTARemovalAnalyzerUtils.CURR_OTA_STATUS, newStatus);
            editor.apply();
            prevStatus = currStatus;
            currStatus = newStatus;
        }
        String code = "";
        // Stores previous and current values joined as text, e.g. 1 and 3 give "13".
        metadata.put(code,String.valueOf(prevStatus) + String.valueOf(currStatus));
        if (currStatus == OTAState.REENABLED.getValue() || currStatus == OTAState.INSTALLED.getValue()) {
            metadata.put("OTAStatus", "");
        } else {
            metadata.put("OTAStatus", "");
            // TAMPERED, INSTALLED and REENABLED leave the code unchanged; every other state, such
            // as UNINSTALLED or DISABLED, gets OTA_AGENT_MISSING.
            code = (currStatus == OTAState.TAMPERED.getValue()) ? "" : "OTA_AGENT_MISSING";
        }
        inference.setInferenceCode(code);
        inference.setMetadata(metadata);
        return inference;
    }

    private int getOTACode(OTAState lastKnownState, PackageStatus packageStatus, int savedOTAState) {
        OTAState OTACurrState = OTAState.UNKNOWN;
        // A missing package becomes UNINSTALLED from any state but TAMPERED; a tampered package
        // that disappears falls through to case 2 and stays TAMPERED.
        if (!packageStatus.isInstalled() && lastKnownState != OTAState.TAMPERED) {
            OTACurrState = OTAState.UNINSTALLED;
            return OTACurrState.getValue();
        }
        switch (savedOTAState) {
            case -1:
                OTACurrState = packageStatus.isEnabled() ? OTAState.INSTALLED : OTAState.DISABLED;
                break;
            case 0:
                // A saved UNINSTALLED state with the package present again means it came back
                // after removal, which is classed as TAMPERED (0 becomes 2).
                OTACurrState = packageStatus.isInstalled() ? OTAState.TAMPERED : OTAState.UNINSTALLED;
                break;
            case 1:
                OTACurrState = packageStatus.isEnabled() ? OTAState.INSTALLED : OTAState.DISABLED;
                break;
            case 2:
                OTACurrState = OTAState.TAMPERED;
                break;
            case 3:
                // After DISABLED (3), enabling gives REENABLED (4) rather than INSTALLED;
                // REENABLED keeps following the enabled flag the same way.
                OTACurrState = packageStatus.isEnabled() ? OTAState.REENABLED : OTAState.DISABLED;
                break;
            case 4:
                OTACurrState = packageStatus.isEnabled() ? OTAState.REENABLED : OTAState.DISABLED;
                break;
        }
        // Saved values no case matches, such as UNKNOWN (-2), yield UNKNOWN.
        return OTACurrState.getValue();
    }

    public List<GenericInference> getAllInferences() {
        List<GenericInference> infList = new ArrayList<GenericInference>();
        try {
            GenericInference inference = getInference();
            infList.add(inference);
        } catch (Exception e) {
            Log.e(TAG, "Error detected while trying to get inferences.", e);
        }

        return infList;
    }

    @Override
    public MetricEvent provideMetrics(MetricEvent metricEvent) {

        try {
            metricEvent = MetricUtility.recordEvent(metricEvent, getAllInferences());
        } catch (Exception e) {
            Log.e(TAG, "Error detected while trying to record metrics.");
        }
        return metricEvent;
    }

    public OTARemovalAnalyzer() {
    }

    public OTARemovalAnalyzer(Context context) {
        super(context);
    }
}
