/*
 * Drives the scheduled sync work under WorkManager. The periodic NIMHManagementService work
 * enqueues a unique chain named ArcusSyncService: config sync, then block-list sync
 * (S3SyncService), then a DeviceManagementService scan. The remote configuration endpoint and the
 * block-list download folder are redirected through the adep.arcus.endpoint and
 * adep.blocklist.base system properties. Sync timestamps and the applied block-list version are
 * read back from SharedPreferences, which, with the unique work queues, hold the state shared
 * between steps. Workers are also run directly with a chosen runAttemptCount: the tests expect
 * retry below attempt 3 and failure at attempt 3.
 */
package com.amazon.adep.nimh.device.management.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;

import com.amazon.adep.AppTestCase;
import com.amazon.adep.Device;
import com.amazon.adep.common.platform.FOSUtils;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.arcus.ArcusConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SyncJobsTest extends AppTestCase {
    /**
     * These are the preference file and keys the scheduler reads and writes. LIST is the
     * block-list file prefix; a version number and an extension follow it.
     */
    private static final String SCHEDULE = "com.amazon.adep.nimh.device.management.Schedule";
    private static final String LAST_ATTEMPT = "com.amazon.adep.nimh.arcus.pref.LAST_SYNC_ATTEMPT";
    private static final String LAST_SUCCESS = "com.amazon.adep.nimh.arcus.pref.LAST_SUCCESSFUL_SYNC";
    private static final String LIST = "com.amazon.adep.nimh.appBlockList_V";

    /**
     * Opens the preference file through the same FOSUtils storage context call, so values written
     * here reach the scheduler.
     */
    private SharedPreferences preferences(String name) {
        return FOSUtils.getStorageContextWithMove(app, name).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Only runAttemptCount varies between calls; it is the value that moves a worker from retry to
     * failure.
     */
    private static WorkerParameters params(int runAttemptCount) {
        return new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), runAttemptCount, null, null, null, null, null);
    }

    private Result arcusSync(int runAttemptCount) {
        // Calls doWork directly instead of through WorkManager, so the returned Result can be
        // compared.
        return Device.get(() -> new ArcusSyncService(app, params(runAttemptCount)).doWork());
    }

    private Result blockListSync(int runAttemptCount) {
        return Device.get(() -> new S3SyncService(app, params(runAttemptCount)).doWork());
    }

    private static WorkInfo withTag(List<WorkInfo> work, Class<?> worker) {
        // get() throws when no entry carries the worker's class name as a tag, which fails the
        // test.
        return work.stream().filter(info -> info.getTags().contains(worker.getName())).findFirst().get();
    }

    /** Runs the periodic config-sync work and returns the chain it enqueued. */
    private List<WorkInfo> runPeriodicSync() {
        // Running the single periodic entry performs the due check and, when a sync is due,
        // enqueues the chain read back on the next line.
        Device.runWork(Device.uniqueWork("NIMHManagementService").get(0).getId());
        return Device.uniqueWork("ArcusSyncService");
    }

    private static JSONObject schedule(int analyzerHours, int maxDurationMinutes) throws Exception {
        // The first, retry and repeat intervals are fixed. Only the analyzer interval and the
        // maximum sync duration vary; a 0-minute maximum makes any request overrun.
        return new JSONObject().put("analyzerRepeatIntervalHours", analyzerHours)
                .put("configSyncFirstIntervalMinutes", 15).put("configSyncRetryIntervalMinutes", 5)
                .put("configSyncRepeatIntervalHours", 24).put("syncMaxDurationMinutes", maxDurationMinutes)
                .put("configSyncRetryAttemptLimit", 3);
    }

    @Test
    public void periodicConfigSync_whenDueChainsConfigSyncBlockListSyncAndFullScan() {
        List<WorkInfo> chain = runPeriodicSync();
        // The chain has three entries: config sync is ready to run, block-list sync stays BLOCKED
        // until config sync finishes, and the scan is tagged DeviceManagementService.
        assertEquals(3, chain.size());
        assertEquals(WorkInfo.State.ENQUEUED, withTag(chain, ArcusSyncService.class).getState());
        assertEquals(WorkInfo.State.BLOCKED, withTag(chain, S3SyncService.class).getState());
        assertTrue(chain.stream().anyMatch(info -> info.getTags().contains(
                "com.amazon.adep.nimh.device.management.DeviceManagementService")));
    }

    @Test
    public void syncDueRules_followTheLastAttemptAndTheLastSuccess() {
        SyncScheduler scheduler = DMComponent.getInstance().syncScheduler();
        // With no attempt recorded, a sync is due.
        assertTrue(scheduler.canRemoteConfigSync());
        // Recording an attempt that is not a success holds further syncs back for a while.
        scheduler.registerLastSyncTime(false);
        assertFalse(scheduler.canRemoteConfigSync());
        long now = System.currentTimeMillis();
        // An attempt 6 minutes old (360,000 ms) no longer holds a sync back.
        preferences(SCHEDULE).edit().putLong(LAST_ATTEMPT, now - 6 * 60_000).commit();
        assertTrue(scheduler.canRemoteConfigSync());
        // A success 23 hours old (82,800,000 ms) is too recent, while one 25 hours old is not. The
        // repeat boundary therefore lies between the two.
        preferences(SCHEDULE).edit().putLong(LAST_SUCCESS, now - 23 * 3600_000L).commit();
        assertFalse(scheduler.canRemoteConfigSync());
        // When no sync is due, the periodic work enqueues no chain at all.
        assertTrue(runPeriodicSync().isEmpty());
        preferences(SCHEDULE).edit().putLong(LAST_SUCCESS, now - 25 * 3600_000L).commit();
        assertTrue(scheduler.canRemoteConfigSync());
    }

    @Test
    public void remoteConfigSync_storesAModifiedConfigurationAndReplacesChangedSchedules() throws Exception {
        // The served schedule (24-hour analyzer, 1-minute maximum) differs from the current one,
        // so the sync sees a modified configuration.
        serveConfig(ArcusConfig.getDefaultJSONConfig(app).put("syncScheduleConfig", schedule(24, 1)));
        // The IDs are captured before the sync so that the replacement of these entries can be
        // detected.
        WorkInfo analyzer = Device.uniqueWork("AnalyzerJobService").get(0);
        WorkInfo periodicSync = Device.uniqueWork("NIMHManagementService").get(0);

        UUID sync = withTag(runPeriodicSync(), ArcusSyncService.class).getId();
        Device.runWork(sync);

        assertEquals(WorkInfo.State.SUCCEEDED, withTag(Device.uniqueWork("ArcusSyncService"),
                ArcusSyncService.class).getState());
        // The 24-hour interval is stored in milliseconds: 24 × 3,600,000 = 86,400,000.
        assertEquals(24 * 3600_000L, DMComponent.getInstance().syncScheduleConfig().getAnalyzerRepeatInterval());
        // The old entries leave their unique queues some time after the worker succeeds, so the
        // test polls for that.
        Device.await("replaced schedules", () -> !Device.uniqueWork("AnalyzerJobService").contains(analyzer)
                && !Device.uniqueWork("NIMHManagementService").contains(periodicSync));
        assertTrue(preferences(SCHEDULE).getLong(LAST_SUCCESS, 0) > 0);
    }

    @Test
    public void remoteConfigSync_unmodifiedSucceedsFailuresRetryUntilTheLimit() throws Exception {
        serveConfig(ArcusConfig.getDefaultJSONConfig(app));
        WorkInfo periodicSync = Device.uniqueWork("NIMHManagementService").get(0);
        // An unmodified configuration still succeeds, and the periodic work is kept rather than
        // replaced.
        assertEquals(Result.success(), arcusSync(0));
        assertTrue(Device.uniqueWork("NIMHManagementService").contains(periodicSync));

        // Without the endpoint property, the next request fails and the worker asks for a retry.
        System.clearProperty("adep.arcus.endpoint");
        assertEquals(Result.retry(), arcusSync(0));
        awaitMetric("RemoteConfigSyncFailureException");
        // The failure holds further requests back, so this one is throttled, at the retry limit.
        assertEquals(Result.failure(), arcusSync(3));
        awaitMetric("RemoteConfigSyncFailureThrottle");
        // The failed attempts come after the earlier success, so the last attempt is later than
        // the last success.
        assertTrue(preferences(SCHEDULE).getLong(LAST_ATTEMPT, 0) > preferences(SCHEDULE).getLong(LAST_SUCCESS, 0));
    }

    /** Points the remote configuration endpoint at a server on this machine. */
    private static HttpServer serveConfigOnLoopback(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which is read back to build the endpoint URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        // The caller must stop the returned server, or it keeps listening after the test.
        System.setProperty("adep.arcus.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    @Test
    public void remoteConfigSync_serverThrottleRetriesAndTheRequestNamesTheApp() throws Exception {
        AtomicReference<String> request = new AtomicReference<>();
        HttpServer server = serveConfigOnLoopback(exchange -> {
            // The request body is kept so the test can check what the client sent.
            request.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // HTTP 429 with no body (length -1) is reported as a throttle, and the worker returns
            // retry.
            exchange.sendResponseHeaders(429, -1);
            exchange.close();
        });
        try {
            assertEquals(Result.retry(), arcusSync(0));
            awaitMetric("RemoteConfigSyncFailureThrottle");
            JSONObject body = new JSONObject(request.get());
            assertEquals(ArcusConfig.getAppConfigurationID(app), body.getString("appConfigId"));
            // The request is expected to carry device attributes, including the device model.
            assertTrue(body.getJSONObject("attributes").has("DeviceModel"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void remoteConfigSync_timesOutAfterTheMaximumDuration() throws Exception {
        // First applies a schedule with syncMaxDurationMinutes 0, so the next request times out
        // before the server replies.
        syncConfig(ArcusConfig.getDefaultJSONConfig(app).put("syncScheduleConfig", schedule(48, 0)));
        HttpServer server = serveConfigOnLoopback(exchange -> {
            try {
                // The 300 ms delay outlasts the 0-minute limit.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            byte[] answer = "{\"version\": 3}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        try {
            // A timeout makes the worker return retry.
            assertEquals(Result.retry(), arcusSync(0));
            awaitMetric("RemoteConfigSyncTimeOut");
            // The late reply is still handled after the worker has returned, and it records a
            // success.
            Device.await("the late answer", () -> preferences(SCHEDULE).getLong(LAST_SUCCESS, 0) > 0);
        } finally {
            server.stop(0);
        }
    }

    /**
     * apkHash holds the hash array as JSON text, not as a nested array.
     */
    private static String blockList(String packageName, String sha256) throws Exception {
        JSONArray hashes = new JSONArray().put(new JSONObject().put("hashType", "SHA256").put("hashValue", sha256));
        return new JSONObject().put("blocklistedPackageProperties", new JSONArray().put(
                new JSONObject().put("packageName", packageName).put("apkHash", hashes.toString()))).toString();
    }

    /** Writes block-list version v as the zip that the download expects (no JSON if null), with the given .sha256 text. */
    private static void writeZip(File base, int v, String json, String sha256) throws Exception {
        // For v = 1 the name is the LIST prefix followed by 1.zip. The JSON and .sha256 entries
        // inside the zip use the same prefix and version.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(base, LIST + v + ".zip")))) {
            if (json != null) {
                zip.putNextEntry(new ZipEntry(LIST + v + ".json"));
                zip.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // The .sha256 entry is always written, even when no JSON entry is written.
            zip.putNextEntry(new ZipEntry(LIST + v + ".sha256"));
            zip.write(sha256.getBytes(StandardCharsets.UTF_8));
        }
    }

    private File blockListBase() {
        // Downloads come from a downloads folder under the cache dir, handed to the code as a file
        // URI through adep.blocklist.base.
        File base = new File(app.getCacheDir(), "downloads");
        base.mkdirs();
        System.setProperty("adep.blocklist.base", base.toURI().toString());
        return base;
    }

    private static JSONObject blockListVersion(int version) throws Exception {
        // The configuration advertises only the latest version number; the file name is empty and
        // the timestamp is 0.
        return new JSONObject().put("blockListLatestVersion", version).put("blockListLatestFileName", "")
                .put("blockListLatestTimestampSeconds", 0);
    }

    @Test
    public void blockListSync_downloadsVerifiesAndStoresEveryNewVersion() throws Exception {
        File base = blockListBase();
        String first = blockList("com.example.one", "aa11");
        String second = blockList("com.example.two", "bb22");
        writeZip(base, 1, first, sha256(first.getBytes(StandardCharsets.UTF_8)));
        // Version 2's hash text is lowercase and still verifies. Since sha256() gives a different
        // case (as the allowance test shows), the block-list check ignores case.
        writeZip(base, 2, second, sha256(second.getBytes(StandardCharsets.UTF_8)).toLowerCase());
        File databases = new File(app.getApplicationInfo().dataDir, "databases");
        File legacy = new File(databases, "com.amazon.adep.nimh.installedApps");
        // A file with this legacy database name exists before the sync and must be gone
        // afterwards.
        assertTrue(legacy.createNewFile());
        serveConfig(ArcusConfig.getDefaultJSONConfig(app).put("appBlockList", blockListVersion(2)));

        // Config sync runs first, which unblocks S3SyncService in the same chain; that worker is
        // then run.
        Device.runWork(withTag(runPeriodicSync(), ArcusSyncService.class).getId());
        Device.runWork(withTag(Device.uniqueWork("ArcusSyncService"), S3SyncService.class).getId());

        assertEquals(WorkInfo.State.SUCCEEDED, withTag(Device.uniqueWork("ArcusSyncService"),
                S3SyncService.class).getState());
        // Both versions were applied, not only the latest. The lowercase list values aa11 and bb22
        // are found by uppercase queries.
        assertTrue(Device.get(() -> database().hashInfoDao().sha256MatchExist("AA11")
                && database().hashInfoDao().sha256MatchExist("BB22")));
        // current_version records the last applied version.
        assertEquals(2, preferences("com.amazon.adep.nimh.blocklistproperties").getInt("current_version", 0));
        assertFalse(legacy.exists());
        assertFalse(new File(databases, LIST + "1.zip").exists());
    }

    @Test
    public void blockListSync_rejectsAMissingListOrAHashMismatchAndRetriesUntilTheLimit() throws Exception {
        File base = blockListBase();
        // A version 1 zip without its JSON entry makes the sync retry.
        writeZip(base, 1, null, "0000");
        syncConfig(ArcusConfig.getDefaultJSONConfig(app).put("appBlockList", blockListVersion(1)));
        assertEquals(Result.retry(), blockListSync(0));

        // Now the JSON is present but the .sha256 text 0000 does not match it, so the list is
        // rejected: nothing is stored and current_version stays 0.
        writeZip(base, 1, blockList("com.example.one", "aa11"), "0000");
        assertEquals(Result.retry(), blockListSync(0));
        assertFalse(Device.get(() -> database().hashInfoDao().sha256MatchExist("AA11")));
        assertEquals(0, preferences("com.amazon.adep.nimh.blocklistproperties").getInt("current_version", -1));
        // Attempt 2 still retries; attempt 3 fails instead.
        assertEquals(Result.retry(), blockListSync(2));
        assertEquals(Result.failure(), blockListSync(3));
    }
}
