package com.garridex.readerlibrary.tasks;

/**
 * createResult runs in the background; its result goes to onPostExecute on the UI thread.
 */
public abstract class AsyncResultTask<Result> extends BaseAsyncTask<Void, Void, Result> {

    protected abstract Result createResult();

    @Override
    protected final Result doInBackground(Void... params) {
        return createResult();
    }

    public AsyncResultTask<Result> submit() {
        submit(new Void[0]);
        return this;
    }
}
