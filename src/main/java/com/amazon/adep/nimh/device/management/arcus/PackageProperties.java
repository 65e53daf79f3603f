/*
 * Deserializes one package's policy entry from JSON: package name, a retroactive-apply flag,
 * allowances and dimension configuration objects. Absent lists become empty lists, so callers can
 * iterate without null checks. RemoteSettings keys these entries by package name. The getters
 * carry the same JSON names as the constructor parameters, so an entry serializes back under the
 * keys it was read from.
 */
package com.amazon.adep.nimh.device.management.arcus;

import com.amazon.adep.nimh.device.management.allowance.Allowance;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Contains information about a specific package like allowances and dimension configuration.
 */
public class PackageProperties {

    private final String mPackageName;
    private final boolean mShouldApplyPolicyRetroactively;
    private final List<Allowance> mAllowances;
    private List<JSONObject> dimensionConfigList;

    @JsonCreator
    public PackageProperties(@JsonProperty("packageName") String packageName,
                             @JsonProperty("applyPolicyRetroactively") boolean applyPolicyRetroactively,
                             @JsonProperty("allowances") List<Allowance> allowancesList,
                             @JsonProperty("dimensionConfig") List<JSONObject> dimensionConfigList) {
        mPackageName = packageName;
        mShouldApplyPolicyRetroactively = applyPolicyRetroactively;
        // A missing allowances array gives an empty list. Otherwise a Guava ImmutableList copy is
        // kept, so later changes to the caller's list do not show here. ImmutableList.copyOf
        // throws if the list holds a null element.
        if (allowancesList == null) {
            mAllowances = Collections.emptyList();
        } else {
            mAllowances = ImmutableList.copyOf(allowancesList);
        }
        // The dimension list is stored as given, not copied, so it is shared with whoever passed
        // it in.
        if (dimensionConfigList == null) {
            this.dimensionConfigList = Collections.emptyList();
        } else {
            this.dimensionConfigList = dimensionConfigList;
        }
    }

    /**
     * Compares package name, retroactive flag and dimension list, the same three fields hashCode
     * uses, so equal objects always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class rather than instanceof, so an instance of a subclass is never
        // equal to a PackageProperties.
        if (o == null || PackageProperties.class != o.getClass()) {
            return false;
        }
        PackageProperties other = (PackageProperties) o;
        return Objects.equal(mPackageName, other.mPackageName) &&
                Objects.equal(mShouldApplyPolicyRetroactively, other.mShouldApplyPolicyRetroactively) &&
                Objects.equal(dimensionConfigList, other.dimensionConfigList);
    }

    @JsonProperty("allowances")
    public List<Allowance> getAllowances() {
        return mAllowances;
    }

    @JsonProperty("dimensionConfig")
    public List<JSONObject> getDimensionConfigList() {
        return dimensionConfigList;
    }

    @JsonProperty("packageName")
    public String getPackageName() {
        return mPackageName;
    }

    @JsonProperty("applyPolicyRetroactively")
    public boolean getPolicyShouldBeAppliedRetroactively() {
        return mShouldApplyPolicyRetroactively;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mPackageName, mShouldApplyPolicyRetroactively, this.dimensionConfigList);
    }
}
