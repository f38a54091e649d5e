/*
 * Keeps a growing, index-addressed list of items that a subclass loader fetches 25 at a time.
 * loadMore starts at most one fetch at a time through a StatelessAsyncTask and appends each page
 * under the object's lock. reset bumps a generation counter. A fetch started before the reset then
 * neither adds its items nor clears the loading flag, and its callback is never run.
 */
package com.mirivio.android.search;

import android.util.SparseArray;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;

import java.util.List;

/**
 * Wrapper class that hold results from a server
 */
public abstract class PagedNetworkProvider<K>{

    boolean mHasMore = true;
    boolean mIsLoading;
    int mGeneration;
    SparseArray<K> mResults = new SparseArray<>(25);

    public synchronized K get(int index) {
        return mResults.get(index);
    }

    public synchronized int size() {
        return mResults.size();
    }

    public synchronized void loadMore(final Callback callback) {
        if (mHasMore && !mIsLoading) {
            mIsLoading = true;
            final int generation = mGeneration;
            StatelessAsyncTask t = new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    // The page index is the number of items already held divided by the page size,
                    // so with 50 items this asks for page 2.
                    List<K> items = loadMore(size() / 25);
                    synchronized (PagedNetworkProvider.this) {
                        if (generation != mGeneration) {
                            return;
                        }
                        // A short page, including an empty one, means there is nothing further, so
                        // later loadMore calls do nothing until reset.
                        if (items.size() < 25) {
                            mHasMore = false;
                        }
                        addAll(items);
                    }
                }

                @Override
                protected void onPostExecute() {
                    synchronized (PagedNetworkProvider.this) {
                        if (generation != mGeneration) {
                            return;
                        }
                        mIsLoading = false;
                    }
                    callback.handleMessage();
                }
            };
            t.submit();
        }
    }

    private void addAll(List<K> items) {
        for (K item : items) {
            // Each key is the current size, so keys stay 0..n-1 and get(position) matches adapter
            // positions.
            mResults.append(mResults.size(), item);
        }
    }

    public synchronized void reset() {
        mGeneration++;
        mIsLoading = false;
        mHasMore = true;
        mResults.clear();
    }

    protected abstract List<K> loadMore(int index);

    protected abstract static class Callback {
        abstract void handleMessage();
    }
}
