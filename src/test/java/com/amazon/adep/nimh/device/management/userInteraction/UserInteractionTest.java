/*
 * Tests the restricted-app user interaction. DefaultNotificationConfig wraps an Intent for
 * DeviceManagementNotificationActivity that carries a package name and a dialog configuration as
 * JSON. NotificationAlertManager posts it together with a group summary whose lines come from the
 * shared NotificationHistory. Opening a notification starts the activity, which shows an
 * AlertDialog built from that JSON. A button click records metrics and starts the button's intent,
 * while missing or unparsable extras make the activity finish at once with a metric.
 */
package com.amazon.adep.nimh.device.management.userInteraction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;

import com.amazon.adep.AppTestCase;
import com.amazon.adep.Device;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.userInteraction.AlertDialog.DialogCallToAction;
import com.amazon.adep.nimh.device.management.userInteraction.AlertDialog.DialogConfiguration;
import com.amazon.adep.nimh.device.management.userInteraction.notification.NotificationAlertManager;
import com.amazon.adep.nimh.device.management.userInteraction.notification.NotificationHistory;
import com.amazon.adep.nimh.device.management.userInteraction.notification.configuration.DefaultNotificationConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UserInteractionTest extends AppTestCase {
    private static final String PACKAGE = "com.example.bad";

    /**
     * The dialog JSON travels as an extra, so it is parsed only when the activity starts.
     */
    private Intent screen(String dialogJson) {
        return new Intent(app, DeviceManagementNotificationActivity.class)
                .putExtra(DeviceManagementNotificationActivity.EXTRA_PACKAGE_NAME, PACKAGE)
                .putExtra(DeviceManagementNotificationActivity.EXTRA_DIALOG_CONFIGURATION_JSON, dialogJson);
    }

    private String dialogJson(String body) throws Exception {
        // Serializes with the shared ObjectMapper, so the JSON has the same form the activity
        // reads back. Only the title, body, package and a positive button labelled OK are set.
        return DMComponent.getInstance().getObjectMapper().writeValueAsString(new DialogConfiguration(
                "Title", body, PACKAGE, new DialogCallToAction("OK", null), null, null));
    }

    @Test
    public void restrictedAppNotification_postsItWithAGroupSummaryAndCancels() throws Exception {
        NotificationAlertManager.notify(new DefaultNotificationConfig(app, screen(dialogJson("First\nline"))));
        NotificationAlertManager.notify(new DefaultNotificationConfig(app, screen(dialogJson("Second"))));

        // Two notifications plus one group summary make 3.
        assertEquals(3, notifications().size());
        Notification summary = shadowOf(app.getSystemService(android.app.NotificationManager.class))
                .getNotification(NotificationHistory.SUMMARY_ID);
        // The summary shows one line per body, oldest first, with newlines kept inside a line.
        assertArrayEquals(new CharSequence[] {"First\nline", "Second"},
                summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
        Notification first = notifications().stream().filter(n -> "First\nline".equals(
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
        assertEquals("Title", first.extras.getString(Notification.EXTRA_TITLE));
        // The full body is also set as big text.
        assertEquals("First\nline", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(first.contentIntent);

        for (android.service.notification.StatusBarNotification posted :
                app.getSystemService(android.app.NotificationManager.class).getActiveNotifications()) {
            // The summary is not cancelled directly. Because the list ends empty, cancelling the
            // last child must remove the summary as well.
            if (posted.getId() != NotificationHistory.SUMMARY_ID) {
                NotificationAlertManager.cancel(app, posted.getId());
            }
        }
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationHistory_keepsTheLastFourAndGivesTheNewest() {
        NotificationHistory history = NotificationHistory.getInstance();
        // Five entries go into a history that keeps four, so A is dropped.
        for (String text : new String[] {"A", "B", "C", "D", "E"}) {
            history.addHistory(new NotificationHistory.NotificationInfo(text));
        }
        // A request for 2 gives the newest two, oldest first; a request for 9 gives only the 4
        // held.
        assertArrayEquals(new String[] {"D", "E"}, history.getNotificationInfo(2));
        assertEquals(4, history.getNotificationInfo(9).length);
    }

    @Test
    public void dialogScreen_opensFromItsOwnNotificationAndAClickRecordsAndStartsTheButtonIntent() {
        String json = "{\"title\": \"Title\", \"body\": \"%s\", \"packageName\": \"%s\","
                + "\"positiveCallToAction\": {\"text\": \"Open\", \"intent\": {}},"
                + "\"negativeCallToAction\": {\"text\": \"Close\"}}";
        // Two notifications with different bodies and packages are posted. The one whose text is
        // Body is then opened through the Intent saved in its own content intent.
        NotificationAlertManager.notify(new DefaultNotificationConfig(app, screen(String.format(json, "First", "com.example.first"))
                .putExtra(DeviceManagementNotificationActivity.EXTRA_PACKAGE_NAME, "com.example.first")));
        NotificationAlertManager.notify(new DefaultNotificationConfig(app, screen(String.format(json, "Body", PACKAGE))));
        Notification second = notifications().stream().filter(n -> "Body".equals(
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))).findFirst().get();
        // setup() runs the activity through to resumed, during which it is expected to show the
        // dialog.
        DeviceManagementNotificationActivity activity = Robolectric.buildActivity(
                DeviceManagementNotificationActivity.class, shadowOf(second.contentIntent).getSavedIntent()).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Body", shadowOf(dialog).getMessage().toString());
        // The negative button takes its label from negativeCallToAction.
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive action has an empty intent object in the JSON, which the click is expected
        // to start.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The click metric names the package taken from the JSON.
        Device.await("the click metric", () -> Device.logged("Minerva",
                "metric_name=CtaClickedPositive, package_name=" + PACKAGE + ","));
        awaitMetric("CtaStartedActivityPositive");
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // The activity finishes after it starts the button's intent.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogScreen_finishesWithAMetricOnMissingOrBadExtras() {
        // The activity is started with no extras at all.
        DeviceManagementNotificationActivity activity = Robolectric.buildActivity(
                DeviceManagementNotificationActivity.class, new Intent(app, DeviceManagementNotificationActivity.class))
                .setup().get();
        assertTrue(activity.isFinishing());
        awaitMetric("StartedWithIncorrectParameters");

        // With unparsable JSON, the activity finishes without showing any dialog.
        activity = Robolectric.buildActivity(DeviceManagementNotificationActivity.class, screen("{not json"))
                .setup().get();
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        awaitMetric("IoExceptionDeserializingDeviceManagementNotificationActivity");
    }
}
