/*
 * Stand-in for the remote configuration client's manager, which belongs to the device maker's
 * services and is served by no registry. One manager is kept per app configuration ID. It holds the
 * default configuration it was built with and the last configuration synced for that ID, which is
 * kept in the SharedPreferences of the context it was built with, so it outlives a restart. A sync
 * fetches the configuration from the URL in the Java system property adep.arcus.endpoint (a file:
 * URL, or an http URL on this machine, which gets the app configuration ID and the device
 * attributes as a JSON POST body). It uses the client's own backoff policy (internal.a_2) and
 * configuration response (internal.e), and calls back on its own thread.
 */
package b.a.a.a;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.mobileconnectors.remoteconfiguration.internal.e;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class d {
    private static final String ENDPOINT_PROPERTY = "adep.arcus.endpoint";
    private static final String PREFERENCES_FILE_NAME = "b.a.a.a.d";
    private static final String FETCHED_AT_SUFFIX = ".fetchedAt";
    private static final int HTTP_TOO_MANY_REQUESTS = 429;
    private static final Map<String, d> sManagers = new ConcurrentHashMap<>();

    private final String mAppConfigId;
    private final String mDefaultConfiguration;
    private final SharedPreferences mPreferences;
    private final a_2 mAttributes = new a_2();
    private final com.amazonaws.mobileconnectors.remoteconfiguration.internal.a_2 mBackoffPolicy =
            new com.amazonaws.mobileconnectors.remoteconfiguration.internal.a_2();

    private d(Context context, String appConfigId, JSONObject defaultConfiguration) {
        mAppConfigId = appConfigId;
        mDefaultConfiguration = String.valueOf(defaultConfiguration);
        mPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    public static b_2 a(Context context, String appConfigId, boolean unused) {
        return new b_2(context, appConfigId);
    }

    /** Returns the manager created for the ID, or null when there is none. */
    public static d b(String appConfigId) {
        return sManagers.get(appConfigId);
    }

    public a_2 a() {
        return mAttributes;
    }

    /** The last configuration synced for this ID, else the default one. */
    public b.a.a.a.b_2 b() {
        final String synced = mPreferences.getString(mAppConfigId, null);
        if (synced == null) {
            return new e(mDefaultConfiguration, null);
        }
        return new e(synced, new Date(mPreferences.getLong(mAppConfigId + FETCHED_AT_SUFFIX, 0)));
    }

    public void a(final c callback) {
        if (!mBackoffPolicy.c()) {
            callback.onThrottle(mBackoffPolicy.b());
            return;
        }
        new Thread(() -> sync(callback)).start();
    }

    private void sync(c callback) {
        final String configuration;
        try {
            final URLConnection connection = new URL(System.getProperty(ENDPOINT_PROPERTY)).openConnection();
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection httpConnection = (HttpURLConnection) connection;
                httpConnection.setDoOutput(true);
                httpConnection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream body = httpConnection.getOutputStream()) {
                    body.write(new JSONObject().put("appConfigId", mAppConfigId)
                            .put("attributes", new JSONObject(mAttributes.mValues)).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
                if (httpConnection.getResponseCode() == HTTP_TOO_MANY_REQUESTS) {
                    mBackoffPolicy.e();
                    callback.onThrottle(mBackoffPolicy.b());
                    return;
                }
            }
            try (InputStream answer = connection.getInputStream()) {
                configuration = new JSONObject(
                        new String(answer.readAllBytes(), StandardCharsets.UTF_8)).toString();
            }
        } catch (IOException | JSONException e) {
            mBackoffPolicy.d();
            callback.onFailure(e);
            return;
        }

        if (configuration.equals(b().a())) {
            callback.onConfigurationUnmodified(b());
            return;
        }
        mPreferences.edit()
                .putString(mAppConfigId, configuration)
                .putLong(mAppConfigId + FETCHED_AT_SUFFIX, System.currentTimeMillis())
                .commit();
        callback.onConfigurationModified(b());
    }

    /** The device attributes sent with each sync. */
    public static final class a_2 {
        private final Map<String, String> mValues = new LinkedHashMap<>();

        public synchronized void a(String name, String value) {
            mValues.put(name, value);
        }
    }

    /** Builds the manager for one app configuration ID. */
    public static final class b_2 {
        private final Context mContext;
        private final String mAppConfigId;
        private JSONObject mDefaultConfiguration;

        private b_2(Context context, String appConfigId) {
            mContext = context;
            mAppConfigId = appConfigId;
        }

        public b_2 a(JSONObject defaultConfiguration) {
            mDefaultConfiguration = defaultConfiguration;
            return this;
        }

        /** Creates the manager for the ID, replacing any earlier one. */
        public d a() {
            final d manager = new d(mContext, mAppConfigId, mDefaultConfiguration);
            sManagers.put(mAppConfigId, manager);
            return manager;
        }
    }
}
