/*
 * The constructor starts a HandlerThread, wraps a Handler on its Looper in a DelayedExecutor, and
 * getExecutor hands that one executor to every caller. The thread must be started before getLooper
 * is called, since getLooper gives null for a thread that is not alive; it is never quit, so it
 * lasts as long as the process.
 */
package com.solravia.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Executor;

/**
 * Singleton that owns the app's one background thread. Tasks given to its executor run on that
 * thread, one at a time, in the order they fall due.
 */
public class ThreadManager {

    /**
     * Holder idiom: the JVM creates INSTANCE only when getInstance() first touches this class, and
     * class initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final ThreadManager INSTANCE = new ThreadManager();
    }

    public static ThreadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * An executor that can also run a task after a delay. Both kinds of task go to the Handler of
     * the background thread.
     */
    public static class DelayedExecutor implements Executor {
        private final Handler handler;

        private DelayedExecutor(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }

        // The delay is in milliseconds.
        public void postDelayed(Runnable command, long delayMillis) {
            // Handler delays follow the uptime clock, so time the device spends in deep sleep does
            // not count toward them.
            handler.postDelayed(command, delayMillis);
        }
    }

    private final DelayedExecutor executor;

    private ThreadManager() {
        // AdSlotLoaderTest finds this thread's Looper by this name.
        HandlerThread thread = new HandlerThread("ThreadManager");
        thread.start();
        executor = new DelayedExecutor(new Handler(thread.getLooper()));
    }

    public DelayedExecutor getExecutor() {
        return executor;
    }
}
