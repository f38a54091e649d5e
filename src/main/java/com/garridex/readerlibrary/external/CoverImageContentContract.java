package com.garridex.readerlibrary.external;

import android.net.Uri;

import com.garridex.readerlibrary.util.ImageDownloadPriority;

/**
 * Contract for querying for cached content.
 */

public class CoverImageContentContract {
    public static final String PACKAGE_NAME = "com.mirivio.android.tw";
    public static final String SCHEME = "content://";

    // Paths for passed in URI's.
    public static final String IMAGE_DATA_PATH = "image_data";
    /**
     * Not final, but IMAGE_DATA_URI reads it once during class initialization. Later assignments
     * do not affect it.
     */
    public static String AUTHORITY =  PACKAGE_NAME + ".providers.external.CoverImageContentProvider";

    // Complete Uri's for querying the content provider.
    public static final Uri IMAGE_DATA_URI = Uri.parse(SCHEME + AUTHORITY + "/" + IMAGE_DATA_PATH);

    // Column to get from cursor.
    public static final String IMAGE_DATA_COLUMN_PATH = "path";

    // Query parameters.
    public static final String IMAGE_DATA_URI_PARAM_KEY = "key";
    public static final String IMAGE_DATA_PRIORITY_PARAM = "priority";

    /**
     * Gets an Image Data URI for the given key.
     * @param key The key
     * @param priority ImageDownloadPriority
     * @return Uri that represents the key passed in.
     */
    public static Uri getImageDataUri(String key, ImageDownloadPriority priority) {
        // The builder encodes both values as query parameters. Priority is sent by enum name, and
        // a null priority throws NullPointerException.
        Uri.Builder builder = IMAGE_DATA_URI.buildUpon();
        builder.appendQueryParameter(IMAGE_DATA_URI_PARAM_KEY, key);
        builder.appendQueryParameter(IMAGE_DATA_PRIORITY_PARAM, priority.name());
        return builder.build();
    }
}
