/*
 * Reads a volume's download progress and its openable flag from the book data content provider,
 * using the first row of one query.
 */
package com.garridex.readerlibrary.external;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.util.Log;

/**
 * Resolver for book data.
 */
public class BookDataContentResolver extends BaseContentResolver {
    private static final String LOG_TAG = BookDataContentResolver.class.getSimpleName();

    public BookDataContentResolver(Context context) {
        super(context);
    }

    /**
     * The latest download progress of the volume and whether it can be opened yet, or null when
     * the provider gives none.
     */
    public Pair<DownloadProgress, Boolean> getDownloadProgress(String volumeId) {
        Pair<DownloadProgress, Boolean> result = null;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(BookDataContentContract.getDownloadProgressUri(volumeId), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The column packs progress and length into one long, progress in the high 32
                // bits. A missing or null column gives 0, which decodes to 0/0.
                long progress = getLong(cursor, BookDataContentContract.BOOK_DATA_COLUMN_DOWNLOAD_PROGRESS, 0);
                // The column holds text: only "true", in any letter case, counts as openable, and
                // null or any other text gives false.
                boolean isOpenable = Boolean.parseBoolean(getString(cursor, BookDataContentContract.BOOK_DATA_COLUMN_IS_OPENABLE));
                result = new Pair<DownloadProgress, Boolean>(DownloadProgress.fromLong(progress), isOpenable);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get download progress for " + volumeId, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
