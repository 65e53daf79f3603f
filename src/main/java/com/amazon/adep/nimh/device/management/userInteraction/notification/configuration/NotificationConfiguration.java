/*
 * Abstract base for notification content: it keeps the Context passed at construction, and each
 * subclass supplies the intent, title, text, icons, priority, group key and a validity flag. The
 * flag tells callers whether the other values can be used.
 */
package com.amazon.adep.nimh.device.management.userInteraction.notification.configuration;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public abstract class NotificationConfiguration {

    private final Context context;

    public NotificationConfiguration(final Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public abstract PendingIntent getContentIntent();

    public abstract CharSequence getContentTitle();

    public abstract Bitmap getLargeIcon();

    public abstract String getText();

    public abstract boolean isValid();

    public abstract String getGroupKey();

    public abstract int getPriority();

    public abstract int getSmallIcon();
}
