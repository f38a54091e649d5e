package com.garridex.readerlibrary.external;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.Log;

/**
 * Resolver for Cached Image data.
 */
public class CoverImageContentResolver extends BaseContentResolver {
    private static final String LOG_TAG = CoverImageContentResolver.class.getSimpleName();

    public CoverImageContentResolver(Context context) {
        super(context);
    }

    /**
     * Gets the path of the cached image. If the key returns null, the cached image hasn't been cached.
     * @return The path of the image. Returns the cache path if image has been cached. Returns null
     * if image was not cached.
     */
    public String getImagePath(final String key, ImageDownloadPriority priority) {
        // Any exception during the query is logged and swallowed, so null means either "not
        // cached" or "lookup failed". Only the first row of the cursor is read.
        String imagePath = null;
        Cursor cursor = null;
        try {
            Uri uri = CoverImageContentContract.getImageDataUri(key, priority);
            cursor = mContentResolver.query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                imagePath = getString(cursor, CoverImageContentContract.IMAGE_DATA_COLUMN_PATH);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get image path for key " + key);
        } finally {
            // Closed in finally so the cursor is released on both the success and the exception
            // paths.
            if (cursor != null) {
                cursor.close();
            }
        }
        return imagePath;
    }
}
