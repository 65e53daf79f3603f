package com.amazon.adep.nimh.device.management.allowance;

import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

/**
 * Collection to store one or more Allowances, along with the class type that is required to
 * instantiate them.
 *
 */
public class AllowanceManager {
    /**
     * Maps an allowance name to its class. It is immutable, so every change produces a new
     * manager, and Guava rejects null names and classes.
     */
    private final ImmutableMap<String, Class<? extends Allowance>> mAllowances;

    /**
     * Constructor with an initial set of allowances, as well as their respective class types.
     * @param allowances set of allowances, as well as their respective class types
     */
    protected <T extends Allowance> AllowanceManager(Map<String, Class<T>> allowances) {
        // copyOf keeps the caller's iteration order. It throws NullPointerException on a null key
        // or value, for example from of(null, ...).
        this(ImmutableMap.<String, Class<? extends Allowance>>copyOf(allowances));
    }

    /**
     * Constructor with an initial set of allowances, as well as their respective class types.
     * @param allowances set of allowances, as well as their respective class types
     */
    protected AllowanceManager(ImmutableMap<String, Class<? extends Allowance>> allowances) {
        mAllowances = allowances;
    }

    /**
     * Returns a {@link AllowanceManager} that is empty of all allowances.
     * @return An empty {@link AllowanceManager}
     */
    public static AllowanceManager none() {
        // The explicit type arguments let the empty map fit the generic constructor.
        return new AllowanceManager(Collections.<String, Class<Allowance>>emptyMap());
    }

    /**
     * Convenience method to create a {@link AllowanceManager} which contains the provided
     * allowance.
     * @param name name of the allowance
     * @param allowanceClass the actual allowance object class
     * @param <T> type of the allowance object
     * @return an {@link AllowanceManager} which only contains the provided allowance
     */
    public static <T extends Allowance> AllowanceManager of(String name,
                                                            Class<T> allowanceClass) {
        return new AllowanceManager(Collections.singletonMap(name, allowanceClass));
    }

    /**
     * Returns a new {@link AllowanceManager} which contains all of the same allowances with the
     * addition of the new allowance. If this new allowance replaces an existing allowance with the
     * same name, the existing entry will be removed and the new one will be added.
     * @param name name of the allowance
     * @param allowanceClass the actual allowance object class
     * @param <T> type of the allowance object
     * @return an {@link AllowanceManager} which contains the existing allowances and the
     *          provided allowance
     */
    public <T extends Allowance> AllowanceManager and(String name,
                                                      Class<T> allowanceClass) {
        ImmutableMap.Builder<String, Class<? extends Allowance>> allowances = ImmutableMap.builder();

        for (Map.Entry<String, Class<? extends Allowance>> allowanceEntry
                : mAllowances.entrySet()) {
            String allowanceName = allowanceEntry.getKey();

            // Guava's builder throws at build() on a duplicate key. An existing entry with the
            // same name is therefore skipped rather than overwritten.
            if (allowanceName.equals(name)) {
                continue;
            }

            allowances.put(allowanceName, allowanceEntry.getValue());
        }

        // The replacing entry goes last, so a replaced name moves to the end of the iteration
        // order.
        allowances.put(name, allowanceClass);
        return new AllowanceManager(allowances.build());
    }

    /**
     * Returns the type associated with the {@link Allowance} object, or null if none.
     * @param name name of the allowance
     * @return type associated with the {@link Allowance} object
     */
    public Class<? extends Allowance> getAllowanceType(String name) {
        // Unknown names give null, and callers must check before instantiating.
        return mAllowances.get(name);
    }
}
