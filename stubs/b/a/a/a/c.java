/*
 * Stand-in for the remote configuration client's sync callback (see d.a(c)).
 */
package b.a.a.a;

public interface c {
    void onConfigurationModified(b_2 configuration);

    void onConfigurationUnmodified(b_2 configuration);

    void onFailure(Exception exception);

    void onThrottle(long waitMillis);
}
