package com.amazon.adep.nimh.device.management.userInteraction.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.amazon.adep.R;
import com.amazon.adep.nimh.device.management.userInteraction.notification.configuration.NotificationConfiguration;

/**
 * Manages the display of local alerts to the user, via notifications.
 */
public final class NotificationAlertManager {
    /**
     * Android keys a channel and its user-chosen settings by this ID, so changing it creates a
     * separate channel.
     */
    public static final String CHANNEL_ID =
            "com.amazon.adep.notification.ADEP_CHANNEL_ID";

    private static int lastNotificationId;

    private NotificationAlertManager() {
    }

    /**
     * Cancels existing display of a notification by its Id, and the group summary when few
     * notifications of its group remain. Notification ID can be obtained by
     * {@link #getNotificationId()}.
     *
     * @param context application context
     * @param notificationId Id referencing the target notification
     */
    public static void cancel(Context context, int notificationId) {
        // Active notifications can only be listed from API 23; on older versions this method
        // cancels nothing, not even the target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);

            StatusBarNotification[] statusBarNotifications =
                    notificationManager.getActiveNotifications();
            // Stays null when the ID is not currently active; the summary is then left as it is.
            String groupKey = null;
            for (StatusBarNotification notification: statusBarNotifications) {
                if (notificationId == notification.getId()) {
                    groupKey = notification.getGroupKey();
                    break;
                }
            }
            int count = 0;
            // Count active notifications sharing the target's group key, summary included.
            for (StatusBarNotification notification : statusBarNotifications) {
                if (groupKey != null && notification.getGroupKey().equals(groupKey)) {
                    count++;
                }
            }
            notificationManager.cancel(notificationId);

            // The count includes the target and the summary. Example: target plus summary gives 2,
            // so the summary goes; target, one sibling and summary gives 3, so it stays.
            if(groupKey != null && count <= 2){
                notificationManager.cancel(NotificationHistory.SUMMARY_ID);
            }
        }
    }

    /**
     * Creates and registers a channel for ADEP notifications.
     *
     * @param context application context
     */
    public static void createNotificationChannel(Context context) {
        // NotificationChannel exists only from API 26. Re-registering an existing ID is allowed,
        // so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.adepChannelName);
            String description = context.getString(R.string.adepChannelDescription);
            final NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);
            final NotificationManager notificationManager =
                    context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Gets an ID to associate with a local notification request, derived from the
     * non-sleep uptime in milliseconds, and above the last ID given.
     *
     * @return notification ID
     */
    public static synchronized int getNotificationId() {
        // The cast keeps the low 32 bits of uptime. Past 2,147,483,647 ms (about 24.8 days) that
        // turns negative; for example, 3,000,000,000 ms becomes -1,294,967,296. A call in the same
        // millisecond as the last one, or with a lower uptime, gets the last ID plus one.
        lastNotificationId = Math.max(lastNotificationId + 1, (int) SystemClock.uptimeMillis());
        return lastNotificationId;
    }

    /**
     * Displays a notification local to the device per the input configuration
     *
     * @param notificationConfiguration specification of how notification should appear
     */
    public static void notify(NotificationConfiguration notificationConfiguration) {

        // Invalid configurations are dropped silently, with no notification posted and no history
        // entry added.
        if(!notificationConfiguration.isValid()) {
            return;
        }
        String summaryTitle = notificationConfiguration.getContext()
                .getString(R.string.security_warning);
        // A fresh ID on each call posts a separate notification instead of replacing the previous
        // one.
        final int notificationId = getNotificationId();

        final NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(
                        notificationConfiguration.getContext(), CHANNEL_ID);

        String text = notificationConfiguration.getText();

        notificationBuilder.setSmallIcon(
                notificationConfiguration.getSmallIcon());

        notificationBuilder.setContentTitle(notificationConfiguration.getContentTitle());

        notificationBuilder.setPriority(notificationConfiguration.getPriority());

        notificationBuilder.setAutoCancel(true);

        notificationBuilder.setContentText(text);

        final Bitmap largeIcon = notificationConfiguration.getLargeIcon();
        if (largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }

        String groupKey = notificationConfiguration.getGroupKey();
        // A group key is applied only when one is configured.
        if(groupKey != null) {
            notificationBuilder.setGroup(groupKey);
        }

        PendingIntent pendingIntent = notificationConfiguration.getContentIntent();

        if (pendingIntent != null) {
            notificationBuilder.setContentIntent(pendingIntent);
        }

        // Text must be non-null at this point. Only text containing a line break gets the extra
        // style built here.
        if (text.contains("\n")){
            final NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(text);
            notificationBuilder.setStyle(bigText);
        }

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(notificationConfiguration.getContext());

        notificationManager.notify(notificationId, notificationBuilder.build());

        // Recorded after posting so the summary built below already includes this notification's
        // text.
        NotificationHistory.getInstance().addHistory(new NotificationHistory.NotificationInfo(notificationConfiguration.getText()));

        final NotificationCompat.Builder summaryBuilder =
                new NotificationCompat.Builder(
                        notificationConfiguration.getContext(), CHANNEL_ID);
        summaryBuilder.setContentTitle(summaryTitle);
        summaryBuilder.setContentText(summaryTitle);

        summaryBuilder.setGroup(notificationConfiguration.getGroupKey());
        summaryBuilder.setSmallIcon(notificationConfiguration.getSmallIcon());
        summaryBuilder.setAutoCancel(true);
        summaryBuilder.setGroupSummary(true);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        for(String notificationSummaryText :
                NotificationHistory.getInstance().getNotificationInfo(2)) {
            inboxStyle = inboxStyle.addLine(notificationSummaryText);
        }
        inboxStyle = inboxStyle.setSummaryText(summaryTitle);
        summaryBuilder.setStyle(inboxStyle);

        // The fixed SUMMARY_ID makes each call replace the single summary rather than add another.
        notificationManager.notify(NotificationHistory.SUMMARY_ID, summaryBuilder.build());
    }
}
