package com.garridex.readerlibrary.tasks;

/**
 * A task with no parameters, progress or result: doTask runs in the background, then
 * onPostExecute on the UI thread.
 */
public abstract class StatelessAsyncTask extends BaseAsyncTask<Void, Void, Void> {

    protected abstract void doTask();

    protected void onPostExecute() {
    }

    @Override
    protected final Void doInBackground(Void... params) {
        doTask();
        return null;
    }

    @Override
    protected final void onPostExecute(Void result) {
        onPostExecute();
    }

    public StatelessAsyncTask submit() {
        submit(new Void[0]);
        return this;
    }
}
