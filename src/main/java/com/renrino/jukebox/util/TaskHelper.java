package com.renrino.jukebox.util;

import android.os.AsyncTask;

public class TaskHelper {

    /**
     * Runs the task on the shared thread pool, so tasks don't wait for each other.
     */
    public static <Progress, Result> void execute(AsyncTask<Void, Progress, Result> task) {
        // Only Void-param tasks fit, since no params are passed.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
