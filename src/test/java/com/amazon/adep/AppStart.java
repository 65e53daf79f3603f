/*
 * After Robolectric has started the app, repeatedly asks WorkManager for enqueued requests, runs
 * each one not seen before through Device.runWork, and stops at the first round that finds nothing
 * new; it then prints every captured log entry as tag and message.
 */
package com.amazon.adep;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start. Robolectric, the app's host here, builds AdepApplication from the manifest and
 * calls onCreate. Then this does the device's part once: each waiting work request runs once, then
 * those that these runs enqueue, until none new waits; then the app's log is printed.
 * Run it with: mvn test -Dtest=AppStart (settings as -D options; see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Holds every id ever run, so a request that returns to ENQUEUED after its run, as
        // periodic work does, is not run again and the loop can end.
        Set<UUID> started = new HashSet<>();
        while (true) {
            List<UUID> waiting = new ArrayList<>();
            // The query's future is waited on through Device.get, which keeps the main looper
            // turning meanwhile.
            for (WorkInfo info : Device.get(() -> WorkManager.getInstance(app).getWorkInfos(
                    WorkQuery.Builder.fromStates(Collections.singletonList(WorkInfo.State.ENQUEUED)).build()).get())) {
                if (started.add(info.getId())) {
                    waiting.add(info.getId());
                }
            }
            if (waiting.isEmpty()) {
                break;
            }
            waiting.forEach(Device::runWork);
        }
        ShadowLog.getLogs().forEach(item -> System.out.println(item.tag + ": " + item.msg));
    }
}
