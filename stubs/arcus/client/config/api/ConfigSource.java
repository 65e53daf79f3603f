/*
 * Stand-in for the remote configuration client's configuration source (see ConfigLoader).
 */
package arcus.client.config.api;

import org.json.JSONObject;

public interface ConfigSource {
    JSONObject getConfig();
}
