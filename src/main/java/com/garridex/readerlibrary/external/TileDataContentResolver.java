/*
 * Reads the flow's tiles, the default set of data types and a tile's context menu from the tile
 * data content provider, and deletes tiles through it. The tile queries carry this app's package
 * name as the source. readTile turns each row into a BaseFlowTile: the type text becomes a
 * FlowTileType, the JSON column a JSONObject and the intent column an Intent, with defaults for
 * missing columns. Read failures are logged and give null or an empty list instead of throwing.
 */
package com.garridex.readerlibrary.external;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.garridex.readerlibrary.flow.model.BaseFlowTile;
import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.flow.ui.ContextMenuItem;
import com.garridex.readerlibrary.util.IntSet;
import com.garridex.readerlibrary.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolver for the flow's tiles. The type column holds a FlowTileType name.
 */
public class TileDataContentResolver extends BaseContentResolver {
    private static final String LOG_TAG = TileDataContentResolver.class.getSimpleName();

    private final String mSource;

    /**
     * Asks for the tiles of the app the context belongs to.
     */
    public TileDataContentResolver(Context context) {
        super(context);
        // Passed as the source in each tile list, tile data and inclusions URI.
        mSource = context.getPackageName();
    }

    /**
     * All tiles whose data type is among the inclusions and not among the exclusions (a null or
     * empty set doesn't filter), sorted; null if the provider gives no cursor.
     */
    public List<FlowTile> getAllTiles(String trackingUrl, IntSet inclusions, IntSet exclusions) {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // Inclusions are added first, so with both sets given the selection reads data type IN
        // (...) AND data type NOT IN (...), with one bound argument per value.
        appendInClause(selection, args, inclusions, " IN ");
        appendInClause(selection, args, exclusions, " NOT IN ");
        List<FlowTile> tiles = queryTiles(TileDataContentContract.getTileListUri(mSource, trackingUrl),
                selection.length() == 0 ? null : selection.toString(), args.toArray(new String[args.size()]));
        if (tiles != null) {
            // Sorts by BaseFlowTile's compareTo: lowest sort class first, and newest first within
            // a class.
            Collections.sort(tiles);
        }
        return tiles;
    }

    /**
     * The first tile matching, or null.
     */
    public FlowTile getTile(int dataType, String dataId, boolean useDate, long date, String trackingUrl) {
        List<FlowTile> tiles = queryTiles(TileDataContentContract.getTileDataUri(dataType, dataId, useDate, date, mSource, trackingUrl), null, null);
        // A failed query (null) and an empty result both give null.
        return tiles == null || tiles.isEmpty() ? null : tiles.get(0);
    }

    /**
     * The data types the flow shows by default.
     */
    public IntSet getInclusions() {
        IntSet result = null;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(TileDataContentContract.getInclusionsUri(mSource), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The first column of the first row holds the whole set as text for
                // IntSet.fromString; no row gives null.
                result = IntSet.fromString(cursor.getString(0));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get tile inclusions", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Never null.
     */
    public List<ContextMenuItem> getContextMenuItems(int dataType, String dataId, long date, Intent intent, int intentType, String trackingUrl) {
        List<ContextMenuItem> result = new ArrayList<ContextMenuItem>();
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(TileDataContentContract.getTileContextMenuUri(dataType, dataId, date, intent, intentType, trackingUrl),
                    null, null, null, null);
            // The null check in the loop condition ends the loop at once when the provider gives
            // no cursor, leaving the list empty.
            while (cursor != null && cursor.moveToNext()) {
                result.add(new ContextMenuItem(getString(cursor, TileDataContentContract.TILE_CONTEXT_MENU_COLUMN_TITLE),
                        parseIntent(getString(cursor, TileDataContentContract.TILE_CONTEXT_MENU_COLUMN_INTENT)),
                        (int) getLong(cursor, TileDataContentContract.TILE_CONTEXT_MENU_COLUMN_INTENT_TYPE, TileDataContentContract.TILE_DATA_INTENT_TYPE_ACTIVITY)));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get context menu items", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void deleteTile(int dataType, String dataId, long date) {
        // Unlike the reads, this call catches nothing, so a failure reaches the caller.
        mContentResolver.delete(TileDataContentContract.getDeleteTileUri(dataType, dataId, date), null, null);
    }

    private static void appendInClause(StringBuilder selection, List<String> args, IntSet values, String operator) {
        if (values == null || values.isEmpty()) {
            return;
        }
        // Relies on IntSet.toString wrapping a comma-separated list in one character at each end.
        // Those two characters are stripped and the rest is split on commas, so a text such as
        // [3,7] gives "3" and "7", bound to two ? placeholders.
        String list = values.toString();
        String[] items = list.substring(1, list.length() - 1).split(",");
        // A second clause is joined with AND, so inclusions and exclusions both apply.
        if (selection.length() > 0) {
            selection.append(" AND ");
        }
        selection.append(TileDataContentContract.TILE_DATA_COLUMN_DATA_TYPE).append(operator).append('(');
        for (int i = 0; i < items.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args.add(items[i]);
        }
        selection.append(')');
    }

    private List<FlowTile> queryTiles(android.net.Uri uri, String selection, String[] selectionArgs) {
        List<FlowTile> result = null;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(uri, null, selection, selectionArgs, null);
            if (cursor != null) {
                // Sized to the row count; rows that readTile rejects are skipped, so the list can
                // be shorter.
                result = new ArrayList<FlowTile>(cursor.getCount());
                while (cursor.moveToNext()) {
                    FlowTile tile = readTile(cursor);
                    if (tile != null) {
                        result.add(tile);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get tiles for " + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private FlowTile readTile(Cursor cursor) {
        FlowTileType type = parseType(getString(cursor, TileDataContentContract.TILE_DATA_COLUMN_TYPE));
        if (type == null) {
            return null;
        }
        JSONObject json = null;
        String jsonString = getString(cursor, TileDataContentContract.TILE_DATA_COLUMN_JSON);
        try {
            // Empty JSON text gives null, which BaseFlowTile swaps for an empty object. Bad JSON
            // is logged and the tile is still built.
            json = TextUtils.isEmpty(jsonString) ? null : new JSONObject(jsonString);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to read tile json " + jsonString, e);
        }
        // Missing numeric columns take defaults: data type and date 0, sort by date, no column
        // bias, and start an activity.
        return new BaseFlowTile(type,
                (int) getLong(cursor, TileDataContentContract.TILE_DATA_COLUMN_DATA_TYPE, 0),
                getString(cursor, TileDataContentContract.TILE_DATA_COLUMN_DATA_ID),
                getLong(cursor, TileDataContentContract.TILE_DATA_COLUMN_DATE_STAMP, 0),
                (int) getLong(cursor, TileDataContentContract.TILE_DATA_COLUMN_SORT_CLASS, TileDataContentContract.SORT_CLASS_BY_DATE),
                (int) getLong(cursor, TileDataContentContract.TILE_DATA_COLUMN_COLUMN_BIAS, TileDataContentContract.TILE_DATA_NO_COLUMN_BIAS_VALUE),
                parseIntent(getString(cursor, TileDataContentContract.TILE_DATA_COLUMN_INTENT)),
                (int) getLong(cursor, TileDataContentContract.TILE_DATA_COLUMN_INTENT_TYPE, TileDataContentContract.TILE_DATA_INTENT_TYPE_ACTIVITY),
                json);
    }

    private static FlowTileType parseType(String type) {
        // A row with no type, or one naming no FlowTileType constant (valueOf is case-sensitive),
        // is dropped by readTile.
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        try {
            return FlowTileType.valueOf(type);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Unknown tile type " + type);
            return null;
        }
    }

    /**
     * An empty intent for a missing or bad uri, so a click does nothing harmful.
     */
    private static Intent parseIntent(String uri) {
        try {
            // Any exception during parsing falls back to an empty intent, not only bad URI syntax.
            return TextUtils.isEmpty(uri) ? new Intent() : Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to parse intent " + uri, e);
            return new Intent();
        }
    }
}
