package com.amazon.adep.nimh.device.management.userInteraction.AlertDialog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.f;
import com.google.common.base.g;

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
     * Each constructor key must match its getter's key; renaming only one side breaks
     * deserialization of previously written JSON.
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
            // These same six fields are passed to hashCode; keep both lists aligned so equal
            // objects produce equal hashes.
            if (!g.a(mTitle, other.mTitle)
                    || !g.a(mBody, other.mBody)
                    || !g.a(mPackageName, other.mPackageName)
                    || !g.a(mPositiveCallToAction, other.mPositiveCallToAction)
                    || !g.a(mNegativeCallToAction, other.mNegativeCallToAction)
                    || !g.a(mNeutralCallToAction, other.mNeutralCallToAction)) {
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
        return g.a(mTitle, mBody,
                mPackageName, mPositiveCallToAction, mNegativeCallToAction, mNeutralCallToAction);
    }

    @Override
    public String toString() {
        final f.b_2 helper = f.a(this);
        helper.a("title", mTitle);
        helper.a("body", mBody);
        helper.a("packageName", mPackageName);
        helper.a("postitveAction", mPositiveCallToAction);
        helper.a("negativeAction", mNegativeCallToAction);
        helper.a("neutralAction", mNeutralCallToAction);
        return helper.toString();
    }
}
