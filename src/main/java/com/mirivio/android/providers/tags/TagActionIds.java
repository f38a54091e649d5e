/*
 * Holds the IntentFilters for shelf sync finished, shelf content sync finished and shelf id
 * changed broadcasts, shared so receivers register for the same action strings.
 */
package com.mirivio.android.providers.tags;

import android.content.IntentFilter;

public abstract class TagActionIds {
    public static final IntentFilter SYNC_FINISHED_FILTER = new IntentFilter("com.mirivio.android.tw.ShelfSyncFinishedAction");
    public static final IntentFilter CONTENT_SYNC_FINISHED_FILTER = new IntentFilter("com.mirivio.android.tw.ShelfContentSyncFinished");
    public static final IntentFilter SHELF_ID_CHANGE_FILTER = new IntentFilter("com.mirivio.android.tw.ShelfIdChangedAction");
}
