/*
 * Holds one analyzer finding: a name, a result code and a JSON metadata object, with get and put
 * delegating straight to that object; analyzers fill it in and MetricUtility records lists of
 * them.
 */
package com.amazon.adep.analyzers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic Inference
 */

public class GenericInference {
    private String name;

    /**
     * Starts as an empty object so put works on instances made by the first two constructors;
     * setMetadata and the three-argument constructor replace it outright.
     */
    private JSONObject metadata = new JSONObject();

    private String inferenceCode;

    public GenericInference() {
    }

    public GenericInference(String name) {
        this.name = name;

    }

    public GenericInference(String name, JSONObject metadata, String inferenceCode) {
        this.name = name;
        this.metadata = metadata;
        this.inferenceCode = inferenceCode;
    }

    public Object get(String key) throws JSONException {
        return this.metadata.get(key);
    }

    // Setters and getters
    public String getInferenceCode() {
        return this.inferenceCode;
    }

    public String getInferenceName() {
        return name;
    }

    public JSONObject getMetadata() {
        return metadata;
    }

    public void put(String key, Object obj) throws JSONException {
        this.metadata.put(key, obj);
    }

    public void setInferenceCode(String inferenceCode) {
        this.inferenceCode = inferenceCode;
    }

    public void setInferenceName(String name) {
        this.name = name;
    }

    public void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

}
