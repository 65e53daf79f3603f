package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import b.a.a.a.b_2;

/**
 * A response object to store the json string from the config and the fetched date.
 */
public class e implements b_2 {

    /**
     * The json string representing the configuration.
     */
    private final String a;

    /**
     * The date on which the configuration was fetched.
     */
    private final Date b;

    /**
     * Constructor requiring a non-null configuration string.
     *
     * @param json the non-null json string representing the full configuration.
     * @param fetchedAt the fetched date of the response
     */
    public e(final String json, final Date fetchedAt) {
        // Null is rejected here so a() and b() never see it. fetchedAt is not checked and may be
        // null.
        if ( json == null ) {
            throw new NullPointerException("The JSON may not be null.");
        }
        this.a = json;
        this.b = fetchedAt;
    }

    @Override
    public String a() {
        return a;
    }

    @Override
    public JSONObject b() {
        try {
            // A new JSONObject is parsed on each call. Malformed JSON is not detected at
            // construction; it surfaces here as IllegalStateException.
            return new JSONObject(a);
        }
        catch ( JSONException e ) {
            throw new IllegalStateException("The configuration is invalid.", e);
        }
    }

    @Override
    public Date c() {
        return b;
    }
}
