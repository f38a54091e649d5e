/*
 * Builds the extra context-menu rows for a flow tile: an open row that reuses the tile's own open
 * URL and intent type, and a dismiss row whose target is a broadcast intent serialized to a URI
 * string. The dismiss intent carries the tile's type, id and time stamp plus the delete_tile
 * action id, which ContextMenuBroadcastReceiver reads back to delete exactly that tile.
 */
package com.mirivio.android.koboflow;

import android.content.Context;
import android.content.Intent;

import com.garridex.readerlibrary.external.TileDataContentContract;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.List;

public class DefaultContextMenuItemFactory implements ContextMenuItemFactory {
    @Override
    public List<Object[]> getContextMenuItems(Context context, int dataType, String dataId, long timeStamp, String openURL, int openIntentType, String trackingURL) {
        ArrayList<Object[]> additionalRows = new ArrayList<Object[]>();
        
        // Filter, search and current-read tiles get no extra rows, and an empty list is returned.
        if(dataType != TileDataContentContract.TILE_DATA_TYPE_FILTER && dataType != TileDataContentContract.TILE_DATA_TYPE_SEARCH && dataType != TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ) {
            // An open row holds {label, open URL, intent type}. A dismiss row from getRow holds
            // {label, intent URI, broadcast intent type}.
            additionalRows.add(new Object[]{context.getString(R.string.open_tile) , openURL, openIntentType});
            // The dismiss row's action id is R.id.delete_tile, the only action the receiver acts
            // on.
            additionalRows.add(getRow(context, R.string.dismiss_tile, dataType, dataId, timeStamp, R.id.delete_tile));
        }
        
        return additionalRows;
    }

    /**
     * The label comes from the string resource, and the third slot marks the row's target as the
     * broadcast intent type.
     */
    private Object[] getRow(Context context, int stringId, int dataType, final String dataId, final long timeStamp, final int actionId) {
        return new Object[]{context.getString(stringId),
                getIntent(dataType, dataId, timeStamp, actionId),
                TileDataContentContract.TILE_DATA_INTENT_TYPE_BROADCAST };
    }

    private String getIntent(final int dataType, final String tileID, final long timeStamp, final int contextActionId) {
        // Uses the receiver's action constant, and the extra keys below must match the ones read
        // in ContextMenuBroadcastReceiver.onReceive.
        Intent intent = new Intent(ContextMenuBroadcastReceiver.CONTEXT_MENU_ITEM_CLICKED_ACTION);
        intent.putExtra("CONTEXT_MENU_ACTION_ID_PARAM", contextActionId);
        intent.putExtra("data_type", dataType);
        intent.putExtra("data_id", tileID);
        intent.putExtra("date_stamp", timeStamp);
        // Serialized as an intent-scheme URI so the whole intent, action and extras included, fits
        // in a row's string slot and can be parsed back later.
        return intent.toUri(Intent.URI_INTENT_SCHEME);

    }
    
}
