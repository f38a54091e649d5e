/*
 * Runs BackgroundTask work on a pool with a fixed number of threads and hands each result to
 * onPostExecute on the main thread through one shared Handler. Tasks that arrive while every
 * thread is busy wait in a queue ordered by compareTo, so the one with the lowest getPriority
 * value starts first.
 */
package com.garridex.readerlibrary.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a fixed number of threads, the lowest getPriority() first; each result goes to
 * onPostExecute on the UI thread.
 */
public class BackgroundTaskPool {

    public static abstract class BackgroundTask<T> implements Runnable, Comparable<BackgroundTask<?>> {
        /**
         * One Handler bound to the main looper, shared by all tasks.
         */
        private static final Handler sHandler = new Handler(Looper.getMainLooper());

        protected abstract T doInBackground();

        protected void onPostExecute(T result) {
        }

        protected int getPriority() {
            return 0;
        }

        @Override
        public final void run() {
            // doInBackground runs on a pool thread; only the hand-off to onPostExecute is posted
            // to the main thread.
            final T result = doInBackground();
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(result);
                }
            });
        }

        @Override
        public int compareTo(BackgroundTask<?> other) {
            // A negative result means this task has a lower priority value than the other, so it
            // leaves the priority queue first.
            return getPriority() - other.getPriority();
        }
    }

    private final ThreadPoolExecutor mExecutor;

    public BackgroundTaskPool(int threads) {
        mExecutor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        // Idle threads, core ones included, end after 30 seconds, so an unused pool keeps no
        // threads.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public void submit(BackgroundTask<?> task) {
        mExecutor.execute(task);
    }
}
