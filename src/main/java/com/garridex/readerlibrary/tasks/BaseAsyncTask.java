package com.garridex.readerlibrary.tasks;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the shared thread pool, so tasks don't wait for each other.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> submit(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
        return this;
    }
}
