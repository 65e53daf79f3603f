package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import android.os.SystemClock;

/**
 * A backoff and retry policy to determine when to perform the next attempt of a request based on the number and
 * type of failures encountered.
 */
public class a_2 {

    /** The number of failures recorded to this point. */
    private int b;

    /** The millisecond time after which we should retry. */
    private long a = 0L;

    /** The state of the policy: 0 normal, 10 throttled, 20 degraded, 30 delayed by the server. */
    private int c = 0;

    /**
     * Computes the backoff ceiling for the next failure: 1 second doubled per failure, capped at 15 minutes.
     *
     * @return the exponential backoff.
     */
    private long f() {
        // Ceiling in milliseconds for b failures: b=0 gives 2000, b=8 gives 512000, and b=9 gives
        // 1024000, which is capped to 900000. d() stops incrementing b at 9, so the shift stays
        // small.
        final long potentialBackoffCeiling = 1000L << (b + 1);
        // The non-positive check catches a shift that wraps into the sign bit.
        if ( potentialBackoffCeiling <= 0 || potentialBackoffCeiling > 900000L ) {
            return 900000L;
        }
        return potentialBackoffCeiling;
    }

    /**
     * Computes a random amount of jitter.
     *
     * @return a value between 0 and 5 seconds.
     */
    private long g() {
        return (long) (Math.random() * 5000.0);
    }

    /**
     * Computes a random backoff bound the next attempt.
     *
     * @return a value between 0 and f().
     */
    private long h() {
        return (long) (Math.random() * f());
    }

    /**
     * Configures the policy to apply the server delay.  When the policy is in the applied state, c() will remain
     * false until the delay has elapsed.
     *
     * @param serverDelayMillis the time to defer the next request to the server.
     */
    public void a(final long serverDelayMillis) {

        // A non-positive server delay means the full 15 minutes. Longer delays are clamped to 15
        // minutes, and up to 5 seconds of jitter is added.
        final long delay = serverDelayMillis <= 0 ? 900000L : serverDelayMillis;

        // Resetting the failure count makes the next failure's backoff start from the smallest
        // ceiling.
        b = 0;
        // elapsedRealtime is monotonic and unaffected by wall-clock changes, so stored deadlines
        // stay comparable.
        a = SystemClock.elapsedRealtime() + Math.min(delay, 900000L) + g();
        c = 30;
    }

    /**
     * Returns the amount of time until the next retry is expected.
     */
    public long b() {
        // Clamped at 0, so a deadline in the past reads as no wait and c() becomes true.
        return Math.max(0, a - SystemClock.elapsedRealtime());
    }

    /**
     * Tests if the request may be attempted based on the current state of the policy.
     *
     * @return true if the backoff allows the request to be made, false otherwise.
     */
    public boolean c() {
        return b() == 0;
    }

    /**
     * Records a failure for determining the next retry attempt.
     */
    public void d() {
        // We want to progressively degrade service until we hit our maximum backoff period.
        if ( f() < 900000L ) {
            ++b;
        }
        // The wait is drawn after b is incremented. A first failure waits up to 4000 ms, and once
        // capped the wait is up to 900000 ms.
        a = SystemClock.elapsedRealtime() + h();
        c = 20;
    }


    /**
     * Records a throttle for determining the next retry attempt.  This puts the backoff policy into an
     * extreme backoff state - requests should be deferred as long as possible until service resumes.
     */
    public void e() {
        b = 0;
        // A throttle always waits the full 15 minutes, with no jitter.
        a = SystemClock.elapsedRealtime() + 900000L;
        c = 10;
    }

    /**
     * Returns the state of the backoff policy.
     *
     * @return 0 if no restricted state is in effect, 20 if degraded due to failures, 10 because of a throttle
     *      or 30 because of a server delay
     */
    public int a() {
        return c;
    }
}
