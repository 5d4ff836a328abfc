package com.zyt.common.content;

import android.os.AsyncTask;

/**
 * AsyncTask that runs on the parallel pool and hands its result to onSuccess() on the main
 * thread, only when it was not cancelled.
 */
public abstract class TrackAsyncTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    /** Runs r on a background thread of the parallel pool. */
    public static void executeParallel(Runnable r) {
        // The Runnable shares the pool with tasks started through executeParallel(Params...).
        AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
    }

    public AsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        // The parallel pool rather than the default serial executor, so tasks do not queue behind
        // each other.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected void onPostExecute(Result result) {
        // AsyncTask calls onPostExecute only when not cancelled (onCancelled otherwise), so
        // onSuccess never sees a cancelled task.
        onSuccess(result);
    }

    /** The result of doInBackground, on the main thread; not called once cancelled. */
    protected void onSuccess(Result result) {
    }
}
