/*
 * Drives the package jobs end to end: an install or change broadcast makes the app hash the APK
 * and store its row and, when the SHA-256 is block-listed, disable the package and post
 * notifications; a full scan enforces block-listed stored hashes for installed apps. It also
 * checks restriction names, tier configuration parsing and the default user interaction handler.
 * Stored rows are read off the main thread through Device.get.
 */
package com.amazon.adep.nimh.device.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import androidx.work.WorkInfo;

import com.amazon.adep.AppTestCase;
import com.amazon.adep.Device;
import com.amazon.adep.nimh.device.management.database.AppInfo;
import com.amazon.adep.nimh.device.management.deserializer.TierConfigurationDeserializer;
import com.amazon.adep.nimh.device.management.restriction.RestrictionsEnforcer;
import com.amazon.adep.nimh.device.management.tier.TierConfiguration;
import com.amazon.adep.nimh.device.management.userInteraction.UserInteractionManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

public class PackageJobsTest extends AppTestCase {
    private static final String BAD = "com.example.bad";
    private static final byte[] BAD_APK = "bad apk".getBytes(StandardCharsets.UTF_8);
    /**
     * The unique work name is "DeviceManagementService-" followed by the scope passed to
     * startDeviceManagementService below.
     */
    private static final String FULL_SCAN = "DeviceManagementService-nimh_all_3p_packages";

    private AppInfo storedApp(String packageName) {
        // Null until the app has written a row for the package, which is what the waits below poll
        // for.
        return Device.get(() -> database().appInfoDao().getAppInfoByPackageName(packageName));
    }

    /** Stores a scanned app's row, not updated since, whose SHA-256 hash is block-listed. */
    private void storeBlockListedApp(String packageName, String sha256) {
        AppInfo row = new AppInfo();
        row.setPackageName(packageName);
        // "2000" matches the lastUpdateTime that installApp gives every package, so such a row
        // counts as not updated since its scan; the hash is stored as given, not computed from any
        // APK.
        row.setLastUpdateTime("2000");
        row.setSha256Hash(sha256);
        Device.get(() -> {
            database().appInfoDao().insert(row);
            return null;
        });
        blockSha256(sha256, packageName);
    }

    @Test
    public void packageInstalled_blockListedApkIsDisabledNotifiedAndStored() throws Exception {
        installApp(BAD, BAD_APK);
        // Block-listing comes before the broadcast so the scan finds the hash already listed.
        blockSha256(sha256(BAD_APK), BAD);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BAD)));

        Device.await("the app's row", () -> storedApp(BAD) != null);
        AppInfo row = storedApp(BAD);
        assertEquals(sha256(BAD_APK), row.getSha256Hash());
        // Besides SHA-256, the row holds SHA-1 and MD5 as hex: 160 bits give 40 characters and 128
        // bits give 32.
        assertEquals(40, row.getSha1Hash().length());
        assertEquals(32, row.getMd5Hash().length());
        assertEquals("2000", row.getLastUpdateTime());
        assertTrue(isDisabled(BAD));
        // Two notifications are expected for the one disabled package.
        assertEquals(2, notifications().size());
        awaitMetric("PackageDisabledSuccessfully");
    }

    @Test
    public void packageReEnabled_isScannedAndAnAllowedApkIsStoredButLeftEnabled() throws Exception {
        installApp("com.example.good", "good apk".getBytes(StandardCharsets.UTF_8));
        blockSha256(sha256(BAD_APK), BAD);
        // A change broadcast also scans the package; only BAD_APK's hash is listed, so the row is
        // stored but the package stays enabled with nothing posted.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.example.good")));

        Device.await("the app's row", () -> storedApp("com.example.good") != null);
        assertFalse(isDisabled("com.example.good"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void fullScan_rescansNewAppsAndEnforcesEveryInstalledBlockListedStoredHash() throws Exception {
        installApp(BAD, BAD_APK);
        blockSha256(sha256(BAD_APK), BAD);
        // Already scanned and not updated since: not hashed again, but its stored hash is block-listed.
        installApp("com.example.known", "changed apk".getBytes(StandardCharsets.UTF_8));
        // Stored hash "KNOWN" differs from the hash of the installed bytes; the package is
        // disabled below and "KNOWN" stays stored, showing the stored hash was used, not a fresh
        // one.
        storeBlockListedApp("com.example.known", "KNOWN");
        // Blocked earlier, then uninstalled: its row stays and it is skipped.
        storeBlockListedApp("com.example.gone", "GONE");

        // Enqueues the full scan as unique work without running it; it runs only through
        // Device.runWork below.
        DMComponent.getInstance().serviceHelper().startDeviceManagementService("nimh_all_3p_packages");
        // An install while the full scan waits is scanned, and the full scan stays.
        installApp("com.example.new", "new apk".getBytes(StandardCharsets.UTF_8));
        // This install is scanned by its own broadcast while the full scan waits, and the
        // full-scan entry is still there to run afterwards.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        Device.await("the new app's row", () -> storedApp("com.example.new") != null);
        Device.runWork(Device.uniqueWork(FULL_SCAN).get(0).getId());

        // SUCCEEDED despite com.example.gone, whose row and block-list entry remain although it is
        // not installed.
        assertEquals(WorkInfo.State.SUCCEEDED, Device.uniqueWork(FULL_SCAN).get(0).getState());
        assertTrue(isDisabled(BAD));
        assertTrue(isDisabled("com.example.known"));
        assertEquals(sha256(BAD_APK), storedApp(BAD).getSha256Hash());
        assertEquals("KNOWN", storedApp("com.example.known").getSha256Hash());
    }

    @Test
    public void restrictionsByName_disableOnceAndRejectUnknownNames() throws Exception {
        installApp(BAD, BAD_APK);
        RestrictionsEnforcer enforcer = new RestrictionsEnforcer();
        // An empty list changes nothing and returns false; the second disable returns false as
        // well, since the package is already disabled.
        assertFalse(enforcer.applyRestrictions(BAD, Collections.emptyList()));
        assertTrue(enforcer.applyRestrictions(BAD, Collections.singletonList("DisableComponentRestriction")));
        assertTrue(isDisabled(BAD));
        assertFalse(enforcer.applyRestrictions(BAD, Collections.singletonList("DisableComponentRestriction")));
        try {
            enforcer.applyRestrictions(BAD, Collections.singletonList("Uninstall"));
            fail("an unknown restriction was accepted");
        } catch (IllegalArgumentException expected) {
            // the name is not a known restriction
        }
        awaitMetric("PackageDisabledAttempt");
    }

    @Test
    public void tierConfiguration_isReadAndItsHandlerNotifiesTheUser() throws Exception {
        SpannableString label = new SpannableString("Bad App");
        // Bold covers the label's first three characters; the expected title is plain text built
        // from the label.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        installApp(BAD, BAD_APK).applicationInfo.nonLocalizedLabel = label;
        TierConfigurationDeserializer deserializer = new TierConfigurationDeserializer(
                DMComponent.getInstance().getObjectMapper(), DMComponent.getInstance().metricsLogger());
        TierConfiguration tier = deserializer.deserialize("{\"tierDescription\": \"tier1\","
                + "\"shouldPostNotificationToUser\": true,"
                + "\"userInteractionHandler\": \"DefaultUserInteractionHandler\","
                + "\"restrictionsMapper\": [\"DisableComponentRestriction\"]}");
        assertEquals(Collections.singletonList("DisableComponentRestriction"), tier.getRestrictionInterfaceList());
        assertTrue(tier.shouldPostNotificationToUser());

        new UserInteractionManager().handleUserInteraction(BAD, tier);
        assertTrue(notifications().stream().anyMatch(posted ->
                "Bad App has been disabled".equals(posted.extras.getString(Notification.EXTRA_TITLE))));

        // A string where a boolean belongs makes deserialize return null and log the metric
        // awaited below.
        assertNull(deserializer.deserialize("{\"shouldPostNotificationToUser\": \"maybe\"}"));
        awaitMetric("IoExceptionDeserializingTierConfigurationDeserializer");
        try {
            // A configuration naming a handler other than the default makes handleUserInteraction
            // throw IllegalArgumentException.
            new UserInteractionManager().handleUserInteraction(BAD, deserializer.deserialize(
                    "{\"userInteractionHandler\": \"Other\"}"));
            fail("an unknown handler was accepted");
        } catch (IllegalArgumentException expected) {
            // only the default handler is known
        }
    }
}
