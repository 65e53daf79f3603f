/*
 * Stand-in for the remote configuration client's configuration loader: it gives the configuration
 * that the remote configuration client (b.a.a.a.d) holds for a configuration ID.
 */
package arcus.client.config.api;

import b.a.a.a.d;

import org.json.JSONObject;

public final class ConfigLoader {
    private final String mConfigurationId;

    private ConfigLoader(String configurationId) {
        mConfigurationId = configurationId;
    }

    public static ConfigLoader create(String configurationId) {
        return new ConfigLoader(configurationId);
    }

    /** Throws IllegalStateException when the client holds no configuration for the ID. */
    public ConfigSource load() {
        final d manager = d.b(mConfigurationId);
        if (manager == null) {
            throw new IllegalStateException("No configuration for " + mConfigurationId);
        }
        final JSONObject config = manager.b().b();
        return () -> config;
    }
}
