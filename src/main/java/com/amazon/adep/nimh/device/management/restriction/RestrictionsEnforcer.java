package com.amazon.adep.nimh.device.management.restriction;

import android.util.Log;

import com.amazon.adep.nimh.device.management.helper.LogHelper;

import java.util.List;

public class RestrictionsEnforcer{

    private static final String TAG = LogHelper.getTag(RestrictionsEnforcer.class);

    /**
     * Apply a set of restrictions on a package.
     *
     * @param packageName  package to restrict
     * @param restrictions names of the restrictions to apply
     * @return true if every restriction was applied, false otherwise
     */
    public boolean applyRestrictions(final String packageName,
                                     final List<String> restrictions) {
        boolean allRestrictionsApplied = true;

        // All restriction will applied only if
        // all values of restrictions are valid restriction.
        if (restrictions.isEmpty()) {
            return false;
        }

        for (final String restrictionName : restrictions) {

            // An unknown name makes getRestriction throw IllegalArgumentException. That exception
            // leaves this method instead of turning into a false result.
            final Restriction restriction = RestrictionsManager.getInstance().getRestriction(restrictionName);
            allRestrictionsApplied &= restriction.enforceRestriction(packageName);

            // Stops at the first restriction that returns false, so later names in the list are
            // never tried.
            if (!allRestrictionsApplied) {
                Log.w(TAG, "Failed to apply restriction: " + restrictionName);
                break;
            }
        }

        return allRestrictionsApplied;
    }

    /**
     * Apply the restriction provided by the restrictions manager for a package.
     *
     * @param packageName package to restrict
     * @return true if the restriction was applied, false otherwise
     */
    public boolean applyRestrictionsFromDB(final String packageName) {
        // There is only one restriction, so the result is exactly that restriction's return value.
        final Restriction restriction = RestrictionsManager.getInstance().getRestrictionFromDB();
        return restriction.enforceRestriction(packageName);
    }
}
