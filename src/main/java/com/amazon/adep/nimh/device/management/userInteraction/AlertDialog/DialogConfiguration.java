/*
 * Holds the content of one alert dialog: title, body, owning package name and up to three calls to
 * action, all final and set once in the constructor. Jackson writes it through the annotated
 * getters and rebuilds it through the annotated constructor, using the same six keys both ways.
 * The equals and hashCode methods read the same six fields, which keeps them consistent for
 * hash-based collections.
 */
package com.amazon.adep.nimh.device.management.userInteraction.AlertDialog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * Represents the configuration of an Alert Dialog, which can be show as a user interaction request.
 */
public class DialogConfiguration {

    // Fields
    private final String mBody;
    private final DialogCallToAction mNegativeCallToAction;
    private final DialogCallToAction mNeutralCallToAction;
    private final String mPackageName;
    private final DialogCallToAction mPositiveCallToAction;
    private final String mTitle;

    /**
     * No argument is checked, so any field may be null; the default dialog sets only the positive
     * action and leaves the negative and neutral actions null.
     */
    @JsonCreator
    public DialogConfiguration(@JsonProperty("title") final String title,
                               @JsonProperty("body") final String body,
                               @JsonProperty("packageName") final String packageName,
                               @JsonProperty("positiveCallToAction")
                                          final DialogCallToAction positiveCallToAction,
                               @JsonProperty("negativeCallToAction")
                                          final DialogCallToAction negativeCallToAction,
                               @JsonProperty("neutralCallToAction")
                                          final DialogCallToAction neutralCallToAction) {
        mTitle = title;
        mBody = body;
        mPackageName = packageName;
        mPositiveCallToAction = positiveCallToAction;
        mNegativeCallToAction = negativeCallToAction;
        mNeutralCallToAction = neutralCallToAction;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || DialogConfiguration.class != obj.getClass()) {
            return false;
        } else {
            final DialogConfiguration other = (DialogConfiguration) obj;
            // Guava's Objects.equal treats two nulls as equal, so configurations that both lack
            // the same actions still match; the first differing field ends the comparison.
            if (!Objects.equal(mTitle, other.mTitle)
                    || !Objects.equal(mBody, other.mBody)
                    || !Objects.equal(mPackageName, other.mPackageName)
                    || !Objects.equal(mPositiveCallToAction, other.mPositiveCallToAction)
                    || !Objects.equal(mNegativeCallToAction, other.mNegativeCallToAction)
                    || !Objects.equal(mNeutralCallToAction, other.mNeutralCallToAction)) {
                return false;
            }
            return true;
        }
    }

    @JsonProperty("body")
    public String getBody() {
        return mBody;
    }

    @JsonProperty("negativeCallToAction")
    public DialogCallToAction getNegativeCallToAction() {
        return mNegativeCallToAction;
    }

    @JsonProperty("neutralCallToAction")
    public DialogCallToAction getNeutralCallToAction() {
        return mNeutralCallToAction;
    }

    @JsonProperty("packageName")
    public String getPackageName() {
        return mPackageName;
    }

    @JsonProperty("positiveCallToAction")
    public DialogCallToAction getPositiveCallToAction() {
        return mPositiveCallToAction;
    }

    @JsonProperty("title")
    public String getTitle() {

        return mTitle;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, in a fixed order, so equal
        // configurations give equal hash codes; null fields are allowed.
        return Objects.hashCode(mTitle, mBody,
                mPackageName, mPositiveCallToAction, mNegativeCallToAction, mNeutralCallToAction);
    }

    @Override
    public String toString() {
        // These labels are only for log output; the three action labels differ from the JSON
        // property names.
        final MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(this);
        helper.add("title", mTitle);
        helper.add("body", mBody);
        helper.add("packageName", mPackageName);
        helper.add("postitveAction", mPositiveCallToAction);
        helper.add("negativeAction", mNegativeCallToAction);
        helper.add("neutralAction", mNeutralCallToAction);
        return helper.toString();
    }
}
