/*
 * Runs an AsyncTask on the shared thread pool instead of the default serial executor.
 */
package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
    public static void execute(AsyncTask task, Void... values) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, values);
    }
}
