package com.jaltenor.sokar.stormwarning;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.time.Instant;
import java.util.Collections;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Test helper. Stand-in for androidx.work:work-testing (not served): init() installs a WorkManager
 * with synchronous executors and an in-memory database, worker() builds a worker as WorkManager
 * does. atLocalHour() sets the clocks the workers read.
 */
public final class TestWork {
    static final Executor SYNC = Runnable::run;

    public static WorkManagerImpl init(Context context) {
        Configuration configuration = new Configuration.Builder()
                .setExecutor(SYNC).setTaskExecutor(SYNC).setMinimumLoggingLevel(Log.DEBUG).build();
        WorkManagerImpl workManager = new WorkManagerImpl(context.getApplicationContext(), configuration,
                new WorkManagerTaskExecutor(SYNC), true);
        WorkManagerImpl.setDelegate(workManager);
        return workManager;
    }

    /** From @After: closes the in-memory database and drops the instance. */
    public static void reset() {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        if (workManager != null) workManager.getWorkDatabase().close();
        WorkManagerImpl.setDelegate(null);
    }

    public static <W extends ListenableWorker> W worker(Context context, Class<W> type, Data input) {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, SYNC, new WorkManagerTaskExecutor(SYNC),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return type.cast(WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(context, type.getName(), parameters));
    }

    /**
     * Makes the local time now fall in the given hour (the default time zone moves by whole
     * hours) and sets Android's clock, which System.currentTimeMillis reads here, to the real time.
     */
    public static void atLocalHour(int hour) {
        long now = Instant.now().toEpochMilli();
        int offset = Math.floorMod(hour - (int) (now / 3600000 % 24), 24);
        if (offset > 12) offset -= 24;
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset)));
        SystemClock.setCurrentTimeMillis(now);
    }
}
