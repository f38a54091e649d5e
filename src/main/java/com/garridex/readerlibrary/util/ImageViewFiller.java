/*
 * Loads bitmaps into ImageViews through a CachingImageLoader and uses the view's tag as the key it
 * is currently meant to show, so late results for a re-bound view are dropped. fillImageView sets
 * the tag and asks the loader. When getImage returns false, it shows a placeholder sized from a
 * static map of dimensions recorded on earlier loads. FillImageCallback records each loaded size,
 * then sets the bitmap only if the view still has the same key and the optional callback agrees.
 */
package com.garridex.readerlibrary.util;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ImageViewFiller {

    public abstract static class LoadingBitmapCallback {
        /**
         * Returns whether the filler should still set the bitmap; false means the callback has
         * handled the view.
         */
        public abstract boolean onBitmapAvailable(ImageView imageView, Bitmap bitmap);
        public void onLoadFailure() {}
    }
    private static class FillImageCallback implements CachingImageLoader.Callback {
        /**
         * Held weakly so a pending load does not keep the view alive.
         */
        private final WeakReference<ImageView> mImageViewRef;
        private final LoadingBitmapCallback mOnLoadCallback;

        private FillImageCallback(ImageView imageView, LoadingBitmapCallback onLoadCallback){
            mImageViewRef = new WeakReference<>(imageView);
            mOnLoadCallback = onLoadCallback;
        }

        @Override
        public void onBitmapLoaded(String key, Bitmap bitmap) {
            // Recorded even when the view is gone or re-bound, so later placeholders for this key
            // get the real dimensions.
            sSizeCache.put(key, new Point(bitmap.getWidth(), bitmap.getHeight()));
            ImageView imageView = mImageViewRef.get();
            // A tag mismatch means the view was re-bound to another key after this request, so the
            // bitmap is dropped.
            if (imageView != null && key.equals(imageView.getTag())) {
                boolean shouldLoadImage = true;
                if (mOnLoadCallback != null) {
                    shouldLoadImage = mOnLoadCallback.onBitmapAvailable(imageView, bitmap);
                }
                if (shouldLoadImage) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        public void onLoadFailure(String key) {
            if (mOnLoadCallback != null) {
                mOnLoadCallback.onLoadFailure();
            }
        }
    }

    /**
     * Shared by all instances and filled from every loaded key; entries are never removed.
     */
    private static Map<String, Point> sSizeCache = new HashMap<>();
    private final ImageDownloadPriority mImageDownloadPriority;
    private CachingImageLoader mImageLoader;
    public ImageViewFiller(CachingImageLoader imageLoader, ImageDownloadPriority imageDownloadPriority){
        mImageLoader = imageLoader;
        mImageDownloadPriority = imageDownloadPriority;
    }

    public boolean fillImageView(ImageView imageView, String key, LoadingBitmapCallback loadingBitmapCallback) {
        return fillImageView(imageView, key, loadingBitmapCallback, null);
    }

    public boolean fillImageView(ImageView imageView, String key, LoadingBitmapCallback loadingBitmapCallback, Drawable tempDrawable) {
        Object tag = imageView.getTag();
        // The same key is already set, so no new request is made and true is returned, even if
        // that earlier load has not finished.
        if (tag instanceof String) {
            String currentKey = (String) tag;
            if (TextUtils.equals(currentKey, key)) {
                return true;
            }
        }
        // The tag is set before the request, so a callback made during getImage passes the tag
        // check.
        imageView.setTag(key);

        boolean immediate = mImageLoader.getImage(key, new FillImageCallback(imageView, loadingBitmapCallback), mImageDownloadPriority);

        if (!immediate) {
            Point size = sSizeCache.get(key);
            if (size != null) {
                // With a recorded size the placeholder is wrapped to those dimensions; otherwise
                // tempDrawable is set as is, and a null value clears the view.
                imageView.setImageDrawable(new ResizableDrawable(tempDrawable, size.x, size.y));
            } else {
                imageView.setImageDrawable(tempDrawable);
            }
        }

        return immediate;
    }

}
