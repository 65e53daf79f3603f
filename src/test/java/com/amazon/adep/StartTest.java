/*
 * Checks what the app sets up at start and how the sync receiver reacts: the notification channel,
 * the default analyzer interval, one entry each for the analyzer and management work, the runtime
 * receivers, and the replacement of sync work on periodic-sync and boot broadcasts. It also checks
 * the FIREOS version fallback and the receivers declared in the manifest.
 */
package com.amazon.adep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.WorkInfo;

import com.amazon.adep.analyzers.PackageEventReceiver;
import com.amazon.adep.common.platform.AnalyzersConfigurationReceiver;
import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.PackageChangedReceiver;
import com.amazon.adep.nimh.device.management.PackageInstalledReceiver;
import com.amazon.adep.nimh.device.management.arcus.ArcusAppConfigChangeReceiver;
import com.amazon.adep.nimh.device.management.arcus.ArcusConfig;
import com.amazon.adep.nimh.device.management.scheduler.NIMHManagementService;
import com.amazon.adep.nimh.device.management.scheduler.SyncScheduleReceiver;
import com.amazon.adep.nimh.device.management.userInteraction.notification.NotificationAlertManager;

import java.util.Collections;

import org.junit.Test;

public class StartTest extends AppTestCase {
    /**
     * The unique work name under which the sync receiver enqueues its management run.
     */
    private static final String SYNC_WORK = "DebugSyncScheduleService";

    private boolean registered(Class<? extends BroadcastReceiver> type) {
        // Looks only at receivers registered at runtime with the application, matching by instance
        // type so a subclass also counts.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> type.isInstance(wrapper.broadcastReceiver));
    }

    @Test
    public void start_createsChannelInitializesModuleSchedulesWorkAndRegistersReceivers() {
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(NotificationAlertManager.CHANNEL_ID));
        assertEquals(ArcusConfig.DEFAULT_ANALYZER_REPEAT_INTERVAL_MILLIS,
                DMComponent.getInstance().syncScheduleConfig().getAnalyzerRepeatInterval());
        assertEquals(1, Device.uniqueWork("AnalyzerJobService").size());
        assertEquals(1, Device.uniqueWork("NIMHManagementService").size());
        assertTrue(registered(PackageEventReceiver.class));
        assertTrue(registered(PackageChangedReceiver.class));
        assertTrue(registered(PackageInstalledReceiver.class));
        // This receiver is awaited rather than asserted, as its registration may land only after
        // queued main-thread work has run.
        Device.await("SyncScheduleReceiver registered", () -> registered(SyncScheduleReceiver.class));
    }

    @Test
    public void syncBroadcasts_bootAndPeriodicSyncEnqueueTheManagementServiceOthersAreIgnored() {
        Device.await("SyncScheduleReceiver registered", () -> registered(SyncScheduleReceiver.class));
        app.sendBroadcast(new Intent("com.amazon.adep.nimh.arcus.action.ACTION_PERIODIC_SYNC"));
        // The broadcast reaches the registered receiver, which enqueues the unique sync work; its
        // entry is tagged with the management service's class name.
        Device.await("sync work", () -> Device.uniqueWork(SYNC_WORK).size() == 1);
        WorkInfo first = Device.uniqueWork(SYNC_WORK).get(0);
        assertTrue(first.getTags().contains(NIMHManagementService.class.getName()));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast replaces the entry rather than adding one, so the wait ends once the
        // first entry is gone from the list.
        Device.await("replaced sync work", () -> !Device.uniqueWork(SYNC_WORK).contains(first));
        WorkInfo second = Device.uniqueWork(SYNC_WORK).get(0);

        // An unknown action given straight to onReceive must leave the single entry as it was.
        new SyncScheduleReceiver().onReceive(app, new Intent("com.example.OTHER"));
        assertEquals(Collections.singletonList(second), Device.uniqueWork(SYNC_WORK));
    }

    @Test
    public void storage_aFireOsVersionWithoutADotGivesMajorVersionZero() {
        String version = amazon.os.Build.VERSION.FIREOS;
        // "8" has no dot, so the major version comes out as 0 and the storage context is the app
        // itself; the finally block restores the static for the other tests.
        amazon.os.Build.VERSION.FIREOS = "8";
        try {
            assertEquals(0, FOSUtils.getFOSVersionInt());
            assertSame(app, FOSUtils.getStorageContextWithMove(app, "prefs"));
        } finally {
            amazon.os.Build.VERSION.FIREOS = version;
        }
    }

    @Test
    public void configurationReceivers_areDeclared() throws PackageManager.NameNotFoundException {
        // Looked up through the package manager, so these are receivers declared in the manifest,
        // not ones registered at runtime.
        assertNotNull(pm.getReceiverInfo(new ComponentName(app, AnalyzersConfigurationReceiver.class), 0));
        assertNotNull(pm.getReceiverInfo(new ComponentName(app, ArcusAppConfigChangeReceiver.class), 0));
    }
}
