package com.mirivio.android.tasks;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;

/**
 * A task that carries a context object (the screen and the state it reports to) from its
 * creation to its callbacks.
 */
public abstract class KoboAsyncTask<Context, Params, Progress, Result> extends BaseAsyncTask<Params, Progress, Result> {

    protected final Context taskContext;

    protected KoboAsyncTask(Context taskContext) {
        this.taskContext = taskContext;
    }

    protected abstract Result doBackgroundTask(Params... params);

    @Override
    protected final Result doInBackground(Params... params) {
        return doBackgroundTask(params);
    }
}
