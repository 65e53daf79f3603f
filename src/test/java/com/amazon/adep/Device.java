/*
 * Gives tests the device's side: runWork starts one WorkManager request directly and waits for the
 * processor to report it finished, await idles the main looper between checks of a condition, and
 * get runs blocking calls on a separate thread while await keeps the looper turning. reset closes
 * the database and nulls the singletons by reflection through setStatic.
 */
package com.amazon.adep;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.amazon.adep.analyzers.AnalyzerTestAccess;
import com.amazon.adep.common.platform.ComponentControlUtils;
import com.amazon.adep.nimh.device.management.DMComponent;
import com.amazon.adep.nimh.device.management.arcus.ArcusConfig;
import com.amazon.adep.nimh.device.management.database.HashInfoDatabase;
import com.amazon.adep.nimh.device.management.userInteraction.notification.NotificationHistory;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The device's part in tests and in the start: running scheduled work as the platform's job
 * service does, waiting while the main looper turns, and clearing the app's static state.
 */
public final class Device {
    /**
     * Work spec ids the processor has reported finished; a concurrent set, as the listener
     * callbacks and the polling test may run on different threads.
     */
    private static final Set<String> executed = ConcurrentHashMap.newKeySet();

    private Device() {
    }

    /** Starts one work request as the platform's job service does and waits until it has run. */
    public static void runWork(UUID id) {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        // Removing the id first keeps a finish recorded by an earlier run of the same request from
        // ending this wait at once.
        executed.remove(id.toString());
        workManager.getProcessor().addExecutionListener((workSpecId, reschedule) -> executed.add(workSpecId));
        workManager.startWork(id.toString());
        await("work " + id, () -> executed.contains(id.toString()));
    }

    public static List<WorkInfo> uniqueWork(String name) {
        return get(() -> WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork(name).get());
    }

    /** Idles the main looper until the condition holds, for at most 30 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            // Idling first lets posted main-thread work, such as broadcast receivers and
            // callbacks, run before the condition is checked; the condition is checked before the
            // deadline, so one that holds on the last turn still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs a call on another thread (Room refuses the main thread) while the main looper turns. */
    public static <T> T get(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Waiting through await rather than blocking on the task keeps the main looper turning, so
        // a call that needs the main thread cannot stall; a failure inside the call comes back
        // from task.get and becomes an AssertionError.
        await("a call off the main thread", task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.tag.equals(tag) && item.msg.contains(text));
    }

    /** Clears the static state that the app and WorkManager keep, so the next test starts clean. */
    public static void reset() throws Exception {
        get(() -> {
            // The database is closed on another thread before its static instance is dropped, so
            // the next getInstance opens a fresh one.
            HashInfoDatabase.getInstance(RuntimeEnvironment.getApplication()).close();
            return null;
        });
        setStatic(HashInfoDatabase.class, "hashInfoDatabase", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(DMComponent.class, "mInstance", null);
        setStatic(NotificationHistory.class, "notificationHistory", null);
        setStatic(ArcusConfig.class, "enablePreProdArcusConfig", null);
        ComponentControlUtils.resetStatus();
        AnalyzerTestAccess.reset();
        // adep.arcus.endpoint is the property serveConfig sets; clearing both leaves the next test
        // without these overrides.
        System.clearProperty("adep.arcus.endpoint");
        System.clearProperty("adep.blocklist.base");
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the given class itself, and the null
        // target means the field must be static; a wrong name throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
