package com.amazon.adep.nimh.device.management.restriction;

/**
 * Singleton class that provides the restrictions. This makes it easier to keep a list of
 * restrictions in one place.
 */
public final class RestrictionsManager {
    public static final String DISABLE_COMPONENT_RESTRICTION = "DisableComponentRestriction";

    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    private static volatile RestrictionsManager sInstance;

    private RestrictionsManager() {
    }


    public static RestrictionsManager getInstance() {
        // The first check runs without the lock, keeping the common path cheap. The second check,
        // inside the lock, stops two threads that both saw null from each creating an instance.
        if (sInstance == null) {
            synchronized (RestrictionsManager.class) {
                if (sInstance == null) {
                    sInstance = new RestrictionsManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Gets a specific Restriction given the restriction name
     *
     * @param restriction name of the restriction
     * @return the matching restriction
     * @throws IllegalArgumentException if the name is not a known restriction
     */
    public Restriction getRestriction(final String restriction) {
        if (!DISABLE_COMPONENT_RESTRICTION.equals(restriction)) {
            throw new IllegalArgumentException("Invalid restriction " + restriction);
        }
        // Each call builds a new instance, which picks up DMComponent's collaborators at that
        // moment.
        return new DisableComponentRestriction();
    }

    /**
     * Gets the restriction to be applied for packages handled from the DB.
     * Currently always the disable component restriction.
     *
     * @return the restriction to apply
     */
    public Restriction getRestrictionFromDB() {
        return new DisableComponentRestriction();
    }
}
