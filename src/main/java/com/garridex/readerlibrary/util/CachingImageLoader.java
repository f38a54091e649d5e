package com.garridex.readerlibrary.util;

import android.graphics.Bitmap;

/**
 *
 * Simple interface to declare a class capable of fetching and caching images.
 */
public interface CachingImageLoader {

    /**
     * Requests an image from this cache.
     *
     * @param imageKey The unique key for this image.
     * @param callback provided callback to receive notification of the fetched image.
     * @param priority the priority to fetch this image.
     * @return true if the image is available immediately, false otherwise.
     */
    boolean getImage(String imageKey, Callback callback, ImageDownloadPriority priority);

    /**
     * Receives the result of a getImage request: either a failure or the loaded bitmap, each
     * identified by a url string.
     */
    interface Callback {

        void onLoadFailure(String url);

        void onBitmapLoaded(String url, Bitmap bitmap);

    }
}
