/*
 * Base for the app tests: each test gets the running Application and its package manager, and
 * helpers install fake packages, block-list hashes in the app's database, read notifications and
 * log lines, and serve a remote configuration from a local file. Database calls go through
 * Device.get to stay off the main thread, and waits go through Device.await. After each test
 * Device.reset clears the singletons and system properties these helpers touch.
 */
package com.amazon.adep;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.database.AppBlockListSHA256Hashes;
import com.amazon.adep.nimh.device.management.database.HashInfoDatabase;
import com.amazon.adep.nimh.device.management.scheduler.RemoteConfigSyncCallback;
import com.amazon.adep.nimh.device.management.scheduler.SyncScheduleConfig;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs a test in the app as its host starts it, and clears the app's static state after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final PackageManager pm = app.getPackageManager();

    @After
    public void clearAppState() throws Exception {
        // Runs after every test, pass or fail, so the next test rebuilds the database, WorkManager
        // and module singletons rather than reusing this test's.
        Device.reset();
    }

    /** Installs a third-party package whose APK is a file holding the given bytes. */
    protected PackageInfo installApp(String packageName, byte[] apk) throws IOException {
        // The APK lives in the cache directory under the package's name, so installing the same
        // package again overwrites its bytes; the hash the tests check is of exactly these bytes.
        File file = new File(app.getCacheDir(), packageName + ".apk");
        Files.write(file.toPath(), apk);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        // Fixed times; lastUpdateTime 2000 matches the "2000" rows that tests store as scanned and
        // not updated since.
        info.firstInstallTime = 1000;
        info.lastUpdateTime = 2000;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = file.getPath();
        info.applicationInfo.publicSourceDir = file.getPath();
        info.applicationInfo.enabled = true;
        shadowOf(pm).installPackage(info);
        return info;
    }

    protected static String sha256(byte[] bytes) {
        // Returns the digest as 64 upper-case hex characters, the form the tests compare with the
        // hash the app stores.
        return BaseEncoding.base16().encode(Hashing.sha256().hashBytes(bytes).asBytes());
    }

    protected HashInfoDatabase database() {
        return HashInfoDatabase.getInstance(app);
    }

    protected void blockSha256(String hash, String packageName) {
        AppBlockListSHA256Hashes entry = new AppBlockListSHA256Hashes();
        entry.setSha256(hash);
        entry.setPackageName(packageName);
        entry.setBlockListVersion("V1");
        Device.get(() -> {
            database().hashInfoDao().insert(entry);
            return null;
        });
    }

    protected boolean isDisabled(String packageName) {
        // Only an explicit disabled setting counts; a package left in the default state reads as
        // not disabled.
        return pm.getApplicationEnabledSetting(packageName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    protected List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Waits until the metrics logger has written the named metric to the log. */
    protected void awaitMetric(String metricName) {
        // The trailing comma keeps a shorter name from matching a longer metric: awaiting
        // "PackageDisabled" would not match a line with
        // "metric_name=PackageDisabledSuccessfully,".
        Device.await("metric " + metricName, () -> Device.logged("Minerva", "metric_name=" + metricName + ","));
    }

    protected File writeFile(String name, byte[] content) throws IOException {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    /** Points the remote configuration endpoint at a file holding the given configuration. */
    protected void serveConfig(JSONObject config) throws IOException {
        File file = writeFile("configuration.json", config.toString().getBytes(StandardCharsets.UTF_8));
        // The file URI goes in a system property, which Device.reset clears after the test.
        System.setProperty("adep.arcus.endpoint", file.toURI().toString());
    }

    /** Serves the configuration and syncs it through the app's remote configuration sync. */
    protected void syncConfig(JSONObject config) throws IOException {
        serveConfig(config);
        // Stays null until a callback runs; then holds "success" or the failure message, which the
        // check below turns into an AssertionError.
        AtomicReference<String> outcome = new AtomicReference<>();
        DMComponent.getInstance().arcusConfigSync().syncRemoteConfig(new RemoteConfigSyncCallback() {
            @Override
            public void onSuccess(boolean remoteConfigUpdated, SyncScheduleConfig syncConfig) {
                outcome.set("success");
            }

            @Override
            public void onFailure(String message) {
                outcome.set(message);
            }
        });
        Device.await("the configuration sync", () -> outcome.get() != null);
        if (!"success".equals(outcome.get())) {
            throw new AssertionError("sync failed: " + outcome.get());
        }
    }
}
