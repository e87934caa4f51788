/*
 * Runs one daemon thread that wakes EventReporter's worker 30 seconds after start and then 30
 * seconds after each run ends. Once EventReporter reports shutdown, it stops itself instead. start
 * and the self-stop share the executor field under the instance lock, so a later start can begin a
 * new schedule.
 */
package com.dralatec.traceback.internal;

import com.dralatec.traceback.SafeRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Wakes the SDK's worker at a fixed interval, so that stored events are sent even when no new
 * event comes, until the SDK is shut down.
 */
public final class Scheduler {

    private static final long WAKE_UP_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    private static Scheduler instance;

    private ScheduledExecutorService executor;

    public static Scheduler getInstance() {
        synchronized (Scheduler.class) {
            if (instance == null) {
                instance = new Scheduler();
            }
        }
        return instance;
    }

    private Scheduler() {
    }

    public synchronized void start() {
        // A second start while a schedule runs is ignored; executor is null only before the first
        // start or after stop.
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, Scheduler.class.getSimpleName());
                // Daemon, so this thread alone does not keep the JVM from exiting.
                thread.setDaemon(true);
                return thread;
            }
        });
        // With a fixed delay, the next run is timed from the end of the previous one, so a slow
        // wakeUp never overlaps the next run.
        executor.scheduleWithFixedDelay(new SafeRunnable() {
            @Override
            public void safeRun() {
                final EventReporter reporter = EventReporter.getInstance();
                if (reporter.isShutDown()) {
                    stop();
                } else {
                    reporter.wakeUp();
                }
            }
        }, WAKE_UP_INTERVAL, WAKE_UP_INTERVAL, TimeUnit.MILLISECONDS);
    }

    private synchronized void stop() {
        // shutdown lets the current run finish but schedules no more; clearing the field lets
        // start build a new executor.
        executor.shutdown();
        executor = null;
    }
}
