/*
 * Caches cover bitmaps by key and merges concurrent requests for the same key. The first caller
 * for an uncached key submits a background load to a task pool, and later callers for that key
 * only join the waiting callback list. When the task finishes, a bitmap is cached and every
 * waiting callback receives it. A null result sends each waiting callback a failure instead. In
 * both cases the key's callback list is dropped, so the next request starts anew.
 */
package com.mirivio.android.screens.home;

import android.graphics.Bitmap;

import com.garridex.readerlibrary.tasks.BackgroundTaskPool;
import com.garridex.readerlibrary.util.CachingImageLoader;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.providers.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultCachingImageLoader implements CachingImageLoader {

    private static DefaultCachingImageLoader defaultInstance;
    private DefaultImageLoader mLoader;
    private SimpleMap<String, Bitmap> mCache;
    /**
     * Callbacks waiting per key; a non-empty list means a load for that key is already in flight.
     */
    private Map<String, List<Callback>> mAssignments;
    private BackgroundTaskPool mTaskPool;

    /**
     * Created lazily on first use; the synchronized static method keeps concurrent first calls
     * from building two instances.
     */
    public static synchronized CachingImageLoader getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new DefaultCachingImageLoader(new DefaultImageLoader(), Cache.getCoverCache());
        }
        return defaultInstance;
    }

    private DefaultCachingImageLoader(DefaultImageLoader loader, SimpleMap<String, Bitmap> cache) {
        mLoader = loader;
        mCache = cache;
        mAssignments = new HashMap<String, List<Callback>>();
        mTaskPool = new BackgroundTaskPool(10);
    }

    @Override
    public boolean getImage(final String key, Callback callback, final ImageDownloadPriority imageDownloadPriority) {
        boolean loaded = false;
        // A null key returns false without ever invoking the callback.
        if (key != null) {
            List<Callback> callbacksForKey = getCallbacks(key);
            if (mCache.containsKey(key)) {
                // A cache hit calls back immediately, on the caller's thread, and returns true.
                callback.onBitmapLoaded(key, mCache.get(key));
                loaded = true;
            } else {
                // Only the first waiter starts a task; the check must come before the add, or no
                // request would ever load.
                boolean shouldLoad = callbacksForKey.isEmpty();
                callbacksForKey.add(callback);
                if (shouldLoad) {
                    BackgroundTaskPool.BackgroundTask<Bitmap> task = new BackgroundTaskPool.BackgroundTask<Bitmap>() {
                        @Override
                        protected Bitmap doInBackground() {
                            return mLoader.getBitmap(key, imageDownloadPriority);
                        }

                        @Override
                        protected void onPostExecute(Bitmap result) {
                            if (result != null) {
                                cacheBitmap(key, result);
                            } else {
                                sendNotLoaded(key);
                                // Removing the list after the failure notices lets the next
                                // request for this key try again.
                                mAssignments.remove(key);
                            }
                        }

                        @Override
                        protected int getPriority() {
                            // The enum's ordinal is passed as the task priority.
                            return imageDownloadPriority.ordinal();
                        }
                    };
                    mTaskPool.submit(task);
                }
            }
        }
        return loaded;
    }

    private synchronized void sendNotLoaded(String key) {
        for (Callback callback : getCallbacks(key)) {
            callback.onLoadFailure(key);
        }
    }

    private synchronized List<Callback> getCallbacks(String key) {
        List<Callback> result = mAssignments.get(key);
        if (result == null) {
            result = new ArrayList<Callback>();
            mAssignments.put(key, result);
        }
        return result;
    }

    /**
     * The bitmap is cached before the callbacks run, so a callback that asks for the same key
     * again gets a cache hit instead of a new load.
     */
    private synchronized void cacheBitmap(String key, Bitmap bitmap) {
        mCache.put(key, bitmap);
        for (Callback callback : getCallbacks(key)) {
            callback.onBitmapLoaded(key, bitmap);
        }
        mAssignments.remove(key);
    }
}
