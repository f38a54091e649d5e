/*
 * Holds one flow tile as fixed column values plus a JSONObject, from which the display getters
 * read their values on every call. compareTo sets the tile order, and generateView builds the
 * tile's view from the layout its type names. Text getters return null for a missing or JSON-null
 * key, while number and flag getters fall back to 0 or false.
 */
package com.garridex.readerlibrary.flow.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.flow.views.AbstractTileView;

import org.json.JSONObject;

/**
 * A tile read from the tile data provider: its row columns and the display values of its JSON.
 * Tiles sort by sort class, then the newest date first.
 */
public class BaseFlowTile implements FlowTile {
    private final FlowTileType mType;
    private final int mDataType;
    private final String mDataId;
    private final long mDateStamp;
    private final int mSortClass;
    private final int mColumnBias;
    private final Intent mIntent;
    private final int mIntentType;
    private final JSONObject mJson;

    public BaseFlowTile(FlowTileType type, int dataType, String dataId, long dateStamp, int sortClass, int columnBias,
                        Intent intent, int intentType, JSONObject json) {
        mType = type;
        mDataType = dataType;
        mDataId = dataId;
        mDateStamp = dateStamp;
        mSortClass = sortClass;
        mColumnBias = columnBias;
        mIntent = intent;
        mIntentType = intentType;
        // Swapping a null JSON for an empty object lets every getter read mJson without a null
        // check.
        mJson = json != null ? json : new JSONObject();
    }

    @Override
    public String getDataId() {
        return mDataId;
    }

    @Override
    public int getDataType() {
        return mDataType;
    }

    @Override
    public long getDateStamp() {
        return mDateStamp;
    }

    @Override
    public Intent getIntent() {
        return mIntent;
    }

    @Override
    public FlowTileType getType() {
        return mType;
    }

    @Override
    public int getIntentType() {
        return mIntentType;
    }

    @Override
    public int getSortClass() {
        return mSortClass;
    }

    @Override
    public int getColumnBias() {
        return mColumnBias;
    }

    @Override
    public boolean isSelectable() {
        // These tiles never take part in a multiple selection.
        return false;
    }

    @Override
    public AbstractTileView generateView(Context context, ViewGroup parent) {
        // A type whose layout is 0 has no layout resource, so a bare AbstractTileView is made
        // instead of inflating one.
        if (mType.getLayout() == 0) {
            return new AbstractTileView(context);
        }
        // Inflating against the parent with attachToRoot false gives the root proper layout params
        // without adding it to the parent. The layout's root must be an AbstractTileView, or the
        // cast fails.
        return (AbstractTileView) LayoutInflater.from(context).inflate(mType.getLayout(), parent, false);
    }

    @Override
    public int compareTo(FlowTile another) {
        if (getSortClass() != another.getSortClass()) {
            // Compares instead of subtracting, so extreme sort classes can't overflow; the lower
            // class comes first.
            return getSortClass() < another.getSortClass() ? -1 : 1;
        }
        // The arguments are swapped to get a descending date: in the same class, a tile dated 200
        // sorts before one dated 100.
        return Long.compare(another.getDateStamp(), getDateStamp());
    }

    private String getText(String key) {
        // isNull is true for a missing key and for JSON null, so both give null here, where
        // optString would give the text "null" for JSON null. Numbers come back as text, so 5
        // gives "5".
        return mJson.isNull(key) ? null : mJson.optString(key, null);
    }

    public String getMainText() {
        return getText(TileDataContentContract.TILE_DATA_MAIN_TEXT_PARAM);
    }

    public String getSubText() {
        return getText(TileDataContentContract.TILE_DATA_SUB_TEXT_PARAM);
    }

    public String getExtraText() {
        return getText(TileDataContentContract.TILE_DATA_EXTRA_TEXT_PARAM);
    }

    public String getDateText() {
        return getText(TileDataContentContract.TILE_DATA_DATE_TEXT_PARAM);
    }

    public String getHeaderText() {
        return getText(TileDataContentContract.TILE_DATA_HEADER_TEXT_PARAM);
    }

    public String getTitleText() {
        return getText(TileDataContentContract.TILE_DATA_TITLE_TEXT_PARAM);
    }

    public String getAuthorText() {
        return getText(TileDataContentContract.TILE_DATA_AUTHOR_TEXT_PARAM);
    }

    public String getQuoteText() {
        return getText(TileDataContentContract.TILE_DATA_QUOTE_TEXT_PARAM);
    }

    public String getImageKey() {
        return getText(TileDataContentContract.TILE_DATA_IMAGE_KEY_PARAM);
    }

    public String getImageKey1() {
        return getText(TileDataContentContract.TILE_DATA_IMAGE_KEY_1_PARAM);
    }

    public String getImageKey2() {
        return getText(TileDataContentContract.TILE_DATA_IMAGE_KEY_2_PARAM);
    }

    public String getImageKey3() {
        return getText(TileDataContentContract.TILE_DATA_IMAGE_KEY_3_PARAM);
    }

    public String getFooterClickIntentUri() {
        return getText(TileDataContentContract.TILE_DATA_FOOTER_CLICK_INTENT_URI_PARAM);
    }

    public int getRating() {
        // A missing or non-numeric value gives 0; numeric text such as "4" is converted to 4.
        return mJson.optInt(TileDataContentContract.TILE_DATA_RATING_PARAM);
    }

    public boolean getShowRating() {
        // optBoolean also accepts the text "true" or "false" in any letter case; anything else
        // gives false.
        return mJson.optBoolean(TileDataContentContract.TILE_DATA_SHOW_RATING_PARAM);
    }

    public boolean getShowQuote() {
        return mJson.optBoolean(TileDataContentContract.TILE_DATA_SHOW_QUOTE_PARAM);
    }

    public int getNumDogears() {
        return mJson.optInt(TileDataContentContract.TILE_DATA_NUM_DOGEARS_PARAM);
    }

    public int getNumHighlights() {
        return mJson.optInt(TileDataContentContract.TILE_DATA_NUM_HIGHLIGHTS_PARAM);
    }

    public int getNumNotes() {
        return mJson.optInt(TileDataContentContract.TILE_DATA_NUM_NOTES_PARAM);
    }

    public boolean isPreview() {
        return mJson.optBoolean(TileDataContentContract.TILE_DATA_IS_PREVIEW_PARAM);
    }

    public boolean isProgressiveDownload() {
        return mJson.optBoolean("is_progressive_download");
    }

    public boolean hasBookProgress() {
        // has is true even when the value is JSON null, so this can report progress while
        // getBookProgress falls back to 0.
        return mJson.has(TileDataContentContract.TILE_DATA_BOOK_PROGRESS_PARAM);
    }

    public double getBookProgress() {
        return mJson.optDouble(TileDataContentContract.TILE_DATA_BOOK_PROGRESS_PARAM, 0);
    }

    /**
     * The colour may be given as a number or as "#RRGGBB"; none gives transparent.
     */
    public int getColorBand() {
        Object value = mJson.opt(TileDataContentContract.TILE_DATA_COLOR_BAND_PARAM);
        // Text goes to Color.parseColor, which also takes #AARRGGBB and some colour names; text it
        // can't read, such as "#12", gives transparent.
        if (value instanceof String) {
            try {
                return Color.parseColor((String) value);
            } catch (IllegalArgumentException e) {
                return Color.TRANSPARENT;
            }
        }
        // A number is used as a packed ARGB int and cut to int, so 4294901760 (0xFFFF0000) becomes
        // opaque red.
        return value instanceof Number ? ((Number) value).intValue() : Color.TRANSPARENT;
    }
}
