package com.amazon.adep.nimh.device.management.allowance;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Allowance is a gate to disallow activation of an application.
 *
 */
public abstract class Allowance {
    /**
     * The default is used only when a subclass returns DEFERRED. Subclasses here build it with
     * AllowanceState.fromString, which never returns null.
     */
    private final AllowanceState mDefaultState;

    /**
     * Constructor for {@link Allowance} which sets the default allowance state of the allowance, if
     * it cannot be computed. For instance, if the computation fails due to a missing or malformed
     * attribute.
     * @param defaultState the default state of the allowance
     */
    public Allowance(AllowanceState defaultState) {
        mDefaultState = defaultState;
    }

    /**
     * Returns an {@link AllowanceState} based on the provided closure. If the computation
     * results in a deferred status, the default state is returned instead. Otherwise, the
     * computed state is returned.
     * @param closure the closure with which to compute the allowance state
     * @return the allowance state after taking default status into account
     *
     * @see AllowanceState
     * @see AllowanceState#DEFERRED
     */
    public final AllowanceState allowed(AllowanceClosure closure) {
        AllowanceState allowanceState = computeAllowance(closure);
        // If the default state is itself DEFERRED, allowed() still returns DEFERRED, so callers
        // can see all three values.
        return AllowanceState.DEFERRED.equals(allowanceState) ? mDefaultState : allowanceState;
    }

    /**
     * Computes the allowance state for the provided closure.
     * @return an {@link AllowanceState} based on the provided {@link AllowanceClosure}
     */
    protected abstract AllowanceState computeAllowance(AllowanceClosure closure);

    /**
     * Returns the default allowance state of the {@link Allowance}.
     * @return default allowance state of the {@link Allowance}
     */
    @JsonProperty("absentBehavior")
    public String getAbsentBehavior() {
        // Serialized as "absentBehavior" so the subclasses' JSON creators can rebuild the default
        // through AllowanceState.fromString.
        return mDefaultState.getTitle();
    }
}
