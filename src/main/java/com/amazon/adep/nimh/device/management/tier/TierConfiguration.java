/*
 * Holds one tier's settings as Jackson reads them from JSON: a description, whether to post a
 * notification, a user-interaction handler name and a list of restriction interface names. The
 * annotated constructor is the Jackson creator, and each getter's @JsonProperty writes the value
 * back under the same key, so a configuration round-trips through the same JSON shape.
 */
package com.amazon.adep.nimh.device.management.tier;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.List;

public class TierConfiguration {

    /**
     * Tier key strings; no code in this class reads them.
     */
    public static final String TIER_1 = "tier1";
    public static final String TIER_2 = "tier2";
    public static final String TIER_3 = "tier3";

    public static final String DEFAULT_TIER = "defaultTier";

    private String tierDescription;
    private boolean shouldPostNotificationToUser;
    private String userInteractionHandler;
    /**
     * Read from and written to the JSON key "restrictionsMapper" rather than the field name, so
     * the constructor and getter annotations must change together to keep existing JSON readable.
     */
    private List<String> restrictionInterfaceList;

    @JsonCreator
    public TierConfiguration(@JsonProperty("tierDescription") String tierDescription,
                             @JsonProperty("shouldPostNotificationToUser") boolean shouldPostNotification,
                             @JsonProperty("userInteractionHandler") String userInteractionHandler,
                             @JsonProperty("restrictionsMapper") List<String> restrictionInterfaceList) {
        this.tierDescription = tierDescription;
        this.shouldPostNotificationToUser = shouldPostNotification;
        // The list is stored as passed, so the caller and this object share the same list
        // instance.
        this.restrictionInterfaceList = restrictionInterfaceList;
        this.userInteractionHandler = userInteractionHandler;
    }

    @JsonProperty("restrictionsMapper")
    public List<String> getRestrictionInterfaceList() {
        return restrictionInterfaceList;
    }


    @JsonProperty("tierDescription")
    public String getTierDescription() {
        return tierDescription;
    }


    @JsonProperty("userInteractionHandler")
    public String getUserInteractionHandler() {
        return userInteractionHandler;
    }

    @JsonProperty("shouldPostNotificationToUser")
    public boolean shouldPostNotificationToUser() {
        return shouldPostNotificationToUser;
    }

    @Override
    public String toString() {

        // The description is left out, and the labels carry their own ": ", giving output like
        // TierConfiguration{shouldPostNotificationToUser: =true, userInteractionHandler: =...,
        // restrictionsMapper: =[...]}.
        return MoreObjects.toStringHelper(this)
                .add("shouldPostNotificationToUser: ", shouldPostNotificationToUser)
                .add("userInteractionHandler: ", userInteractionHandler)
                .add("restrictionsMapper: ", restrictionInterfaceList)
                .toString();
    }
}
