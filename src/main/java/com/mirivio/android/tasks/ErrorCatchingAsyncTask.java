package com.mirivio.android.tasks;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.util.Log;

/**
 * A task whose background work may throw: the exception is logged and the result is null.
 */
public abstract class ErrorCatchingAsyncTask<Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    protected abstract Result doTask(Params... params);

    @Override
    protected final Result doInBackground(Params... params) {
        try {
            return doTask(params);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Background task failed", e);
            return null;
        }
    }
}
