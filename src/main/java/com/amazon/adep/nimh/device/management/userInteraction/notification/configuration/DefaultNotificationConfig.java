/*
 * Builds the content of a device-management notification from the Intent that started it. The
 * constructor reads a package name and a JSON dialog configuration from the Intent's extras,
 * deserializes the JSON into a DialogConfiguration, looks up the named installed app and wraps the
 * starting Intent in a PendingIntent. If an extra is missing or the JSON fails to parse, the
 * constructor returns early, records a metric and leaves isValid false. In that case the title,
 * text and content intent stay null, so callers should check isValid first. The group key,
 * priority and small icon are fixed for every instance.
 */
package com.amazon.adep.nimh.device.management.userInteraction.notification.configuration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.amazon.adep.R;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.metrics.MetricsLogger;
import com.amazon.adep.nimh.device.management.userInteraction.DeviceManagementNotificationActivity;
import com.amazon.adep.nimh.device.management.userInteraction.AlertDialog.DialogConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class DefaultNotificationConfig extends NotificationConfiguration {
    private static final String TAG = DefaultNotificationConfig.class.getSimpleName();
    /**
     * Both field initializers read the DMComponent singleton when the object is created, before
     * the constructor body runs, so it must be set up by then.
     */
    private final MetricsLogger metricsLogger = DMComponent.getInstance().metricsLogger();
    private final ObjectMapper mObjectMapper = DMComponent.getInstance().getObjectMapper();
    private DialogConfiguration configuration = null;

    /**
     * Set to true only as the constructor's last step, after both extras were found and the JSON
     * parsed.
     */
    private boolean valid = false;

    private PendingIntent intent;
    private CharSequence contentTitle;
    private String text;
    private ApplicationInfo appInfo;
    private int largeIcon = 0;
    private String appTitle = "";

    public DefaultNotificationConfig(final Context context, final Intent startingIntent) {
        super(context);

        final String appPackageName = startingIntent.getStringExtra(
            DeviceManagementNotificationActivity.EXTRA_PACKAGE_NAME);
        // TextUtils.isEmpty treats both a missing extra (null) and an empty string as absent.
        if (TextUtils.isEmpty(appPackageName)) {
            Log.e(TAG, "Started without the required parameters");
            metricsLogger.recordMetric("StartedWithIncorrectParameters");
            return;
        }

        final String jsonConfiguration = startingIntent.getStringExtra(
            DeviceManagementNotificationActivity.EXTRA_DIALOG_CONFIGURATION_JSON);
        if (TextUtils.isEmpty(jsonConfiguration)) {
            Log.e(TAG, "Started without the required parameters");
            metricsLogger.recordMetric("StartedWithIncorrectParameters");
            return;
        }

        // Jackson reports malformed or mismatched JSON as IOException subclasses, so this catch
        // covers parse failures; configuration then stays null and valid stays false.
        try {
            configuration = mObjectMapper.readValue(jsonConfiguration, DialogConfiguration.class);
        } catch (final IOException ioe) {
            Log.e(TAG, "Caught IOException while parsing parameters " + ioe.getMessage());
            metricsLogger.recordMetric("IoExceptionDeserializing" + DefaultNotificationConfig.class.getSimpleName());
            return;
        }

        // This is a linear scan with flags 0 that keeps the first match. If the package is not
        // installed, appInfo stays null but the configuration is still marked valid, and only the
        // large icon is lost.
        final List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(0);
        for (final ApplicationInfo applicationInfo : installedApps) {
            if (applicationInfo.packageName.equals(appPackageName)) {
                appInfo = applicationInfo;
                break;
            }
        }

        this.text = configuration.getBody();
        this.contentTitle = configuration.getTitle();
        // The request code comes from the package name: intents that differ only in extras would
        // otherwise match one PendingIntent and keep the first app's extras.
        this.intent = PendingIntent.getActivity(getContext(), appPackageName.hashCode(), startingIntent, PendingIntent.FLAG_IMMUTABLE);
        valid = true;
    }

    @Override
    public PendingIntent getContentIntent() {
        return intent;
    }

    @Override
    public CharSequence getContentTitle() {
        return contentTitle;
    }

    @Override
    public Bitmap getLargeIcon() {
        // appInfo is null when the package was not found among installed apps, so the notification
        // then has no large icon.
        if (appInfo == null) {
            return null;
        }
        // The icon is loaded again on every call; nothing caches it.
        final Drawable drawable = appInfo.loadIcon(getContext().getPackageManager());

        // A BitmapDrawable already holds a bitmap. Any other drawable type is drawn onto a new
        // ARGB_8888 bitmap of its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Without these bounds the drawable would draw with its current bounds, which may not
        // cover the canvas.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public String getGroupKey() {
        // Every instance returns the same key, so all of these notifications fall into one group.
        return  "ADEP_NIMH_NOTIFY";
    }

    @Override
    public int getPriority() {
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    @Override
    public int getSmallIcon() {
        return R.drawable.ic_notification_adep;
    }
}
