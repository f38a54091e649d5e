/*
 * Handles the broadcast sent when a tile's context-menu row is tapped: it reads the action id and
 * the tile's type, id and time stamp that DefaultContextMenuItemFactory packed into the intent,
 * and for the dismiss action deletes that tile through TileDataContentResolver.
 */
package com.mirivio.android.koboflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garridex.readerlibrary.external.TileDataContentResolver;
import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

public class ContextMenuBroadcastReceiver extends BroadcastReceiver {

    /**
     * Built from the app package name when the class loads; the factory's dismiss intents use this
     * same action, so both sides must stay in step.
     */
    public static final String CONTEXT_MENU_ITEM_CLICKED_ACTION = Application.getContext().getPackageName() + ".ContextMenuItemClicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        final int contextMenuActionId = intent.getIntExtra("CONTEXT_MENU_ACTION_ID_PARAM", 0);

        final int dataType = intent.getIntExtra("data_type", 0);
        final String dataId = intent.getStringExtra("data_id");
        final long timeStamp = intent.getLongExtra("date_stamp", 0);

        // Only delete_tile is handled; any other id, including the 0 default for a missing extra,
        // does nothing.
        switch (contextMenuActionId) {
            case R.id.delete_tile:
                TileDataContentResolver resolver = new TileDataContentResolver(context);
                resolver.deleteTile(dataType, dataId, timeStamp);
                break;
        }
    }
}
