package com.mirivio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.mirivio.android.content.Shelf;

/**
 * Hands shelf broadcasts to a shelf list: a shelf that got a new id, and a finished shelf sync
 * (which reloads the list and selects the shelf the sync names, if any).
 */
public class ShelfSyncReceiver extends BroadcastReceiver {

    public interface ShelfSyncListener {
        void updateShelfItemId(String oldId, String newId);

        void reloadShelfList();

        void addShelf(Shelf shelf);

        void removeShelf(String shelfId);

        void selectShelf(String shelfId);
    }

    private final ShelfSyncListener listener;

    public ShelfSyncReceiver(ShelfSyncListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BookDataContentChangedNotifier.SHELF_ID_CHANGED_ACTION.equals(action)) {
            listener.updateShelfItemId(intent.getStringExtra("OLD_SHELF_ID_EXTRA"), intent.getStringExtra("SHELF_ID_EXTRA"));
        } else if (BookDataContentChangedNotifier.SHELF_SYNC_FINISHED_ACTION.equals(action)) {
            listener.reloadShelfList();
            String shelfId = intent.getStringExtra("SHELF_ID_EXTRA");
            if (!TextUtils.isEmpty(shelfId)) {
                listener.selectShelf(shelfId);
            }
        }
    }
}
