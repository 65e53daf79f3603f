/*
 * Pairs an alert dialog button's text with an optional Intent, written and read by Jackson under
 * the keys "text" and "intent".
 */
package com.amazon.adep.nimh.device.management.userInteraction.AlertDialog;

import android.content.Intent;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 *   Represents a calls to action for an Alert Dialog.
 */
public class DialogCallToAction {

    // Fields
    private final String mText;
    private final Intent mIntent;

    /**
     * Jackson builds instances through this constructor; neither value is checked, and the default
     * dialog passes a null intent.
     */
    @JsonCreator
    public DialogCallToAction(@JsonProperty("text") final String text,
                              @JsonProperty("intent") final Intent intent) {
        mText = text;
        mIntent = intent;
    }

    @JsonProperty("intent")
    public Intent getIntent() {
        return mIntent;
    }

    @JsonProperty("text")
    public String getText() {
        return mText;
    }

}
