package com.igaworks.adbrix.internal.task;

import android.os.Handler;
import android.os.HandlerThread;

/** Runs the SDK's tasks in order on one background thread, on Android's clock. */
public class TaskExecutor {
    private static final String THREAD_NAME = "AdbrixTaskExecutor";
    private final Handler handler;

    public TaskExecutor() {
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void schedule(DelayedTask task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void cancel(DelayedTask task) {
        handler.removeCallbacks(task);
    }
}
