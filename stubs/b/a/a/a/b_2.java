/*
 * Stand-in for the remote configuration client's configuration (implemented by
 * com.amazonaws.mobileconnectors.remoteconfiguration.internal.e): its JSON text, the parsed JSON
 * and when it was fetched.
 */
package b.a.a.a;

import java.util.Date;

import org.json.JSONObject;

public interface b_2 {
    String a();

    JSONObject b();

    Date c();
}
