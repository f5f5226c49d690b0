/*
 * Wraps a Runnable so the executor can post and cancel it as one distinct object.
 */
package com.igaworks.adbrix.internal.task;

/** A task for {@link TaskExecutor#schedule(DelayedTask, long)}. */
public class DelayedTask implements Runnable {
    private final Runnable runnable;

    public DelayedTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
