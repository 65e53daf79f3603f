package com.amazon.adep.nimh.device.management.allowance;

/**
 * Enumerated object which dictates how an application is to be treated based on which
 * {@link Allowance} has been denied.
 *
 * @see Allowance
 */
public enum AllowanceState {
    ALLOW("allow"),
    BLOCK("block"),
    DEFERRED("deferred");

    private final String mTitle;

    AllowanceState(String title) {
        mTitle = title;
    }

    /**
     * Returns the corresponding {@link AllowanceState} associated with a title. If no state
     * (null-case) is associated with the provided title, ALLOW will be returned.
     * @param title name of the state
     * @return an enumerated value associated with the title of a state
     */
    public static AllowanceState fromString(String title) {
        for (AllowanceState state : AllowanceState.values()) {
            // Matching is exact and case-sensitive, so "Block" or a null title matches nothing.
            if (state.mTitle.equals(title)) {
                return state;
            }
        }

        // Unknown or missing titles fall back to ALLOW. A mistyped absentBehavior makes an
        // allowance permissive when it cannot be computed.
        return ALLOW;
    }

    /**
     * Returns the name associated with the allowance state.
     * @return the name associated with the allowance state
     */
    public String getTitle() {
        return mTitle;
    }
}
