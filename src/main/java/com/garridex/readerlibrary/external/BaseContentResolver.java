package com.garridex.readerlibrary.external;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

/**
 * Base for the resolvers that read the app's external content providers.
 */
public abstract class BaseContentResolver {
    protected final ContentResolver mContentResolver;

    protected BaseContentResolver(Context context) {
        mContentResolver = context.getContentResolver();
    }

    /**
     * Null when the cursor has no such column or the value is null.
     */
    protected String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    protected long getLong(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getLong(index);
    }
}
