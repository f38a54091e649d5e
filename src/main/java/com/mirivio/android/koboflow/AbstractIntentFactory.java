/*
 * Turns a tile row into intents by its data type in column 4: getIntentUri dispatches through
 * getIntent to one abstract builder per type, adds the tracking URL as an extra when given and
 * writes the intent as an intent URI, while getIntentType hands the same type to the subclass.
 * getAdditionalIntents builds a footer intent for the current and recent read types and for
 * POCKET_LATEST_ITEM, and stores its URI under the footer key of the tile JSON from column 1.
 * Subclasses supply every concrete intent.
 */
package com.mirivio.android.koboflow;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.util.Log;

import org.json.JSONObject;

/**
 * Picks a tile's intent by its data type (tile[4]) and writes it as an intent URI; tile[1] holds
 * the tile's JSON. Book tiles get their annotations intent, and the latest Pocket item the article
 * collection, as the footer click intent in that JSON.
 */
public abstract class AbstractIntentFactory implements IntentFactory {

    @Override
    public String getIntentUri(Context context, Object[] tile, String trackingURL) {
        // The cast unboxes column 4, so a null or non-Integer type throws here rather than giving
        // null.
        final Intent intent = getIntent(context, (Integer) tile[4], tile);
        // Unknown data types, and builders that return null, give no URI at all.
        if (intent == null) {
            return null;
        }
        // The tracking URL is attached only when non-empty and then travels inside the URI as an
        // extra.
        if (!TextUtils.isEmpty(trackingURL)) {
            intent.putExtra(IntentContract.KEY_TRACKING_URL, trackingURL);
        }
        // URI_INTENT_SCHEME writes the intent, extras included, as a string that Intent.parseUri
        // can read back.
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    @Override
    public int getIntentType(Context context, Object[] tile) {
        // Both public methods read the type from the same column, so they agree on it.
        return getIntentType(context, (Integer) tile[4], tile);
    }

    @Override
    public String getAdditionalIntents(Context context, Object[] tile, String trackingURL) {
        final int dataType = (Integer) tile[4];
        final String json = (String) tile[1];
        final Intent footerIntent;
        if (dataType == TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ || dataType == TileDataContentContract.TILE_DATA_TYPE_RECENT_READ) {
            // A reading tile gets an annotations footer only when column 7 is non-empty.
            footerIntent = TextUtils.isEmpty((String) tile[7]) ? null : getAnnotationsIntent(context, tile);
        } else if (dataType == TileDataContentContract.TILE_DATA_TYPE_POCKET_LATEST_ITEM) {
            footerIntent = getPocketArticleCollectionIntent(context, tile);
        } else {
            footerIntent = null;
        }
        // With no footer or no JSON the JSON comes back as it came, null included.
        if (footerIntent == null || json == null) {
            return json;
        }
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // put replaces any footer URI already under that key.
            jsonObject.put(TileDataContentContract.TILE_DATA_FOOTER_CLICK_INTENT_URI_PARAM, footerIntent.toUri(Intent.URI_INTENT_SCHEME));
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not add the footer intent", e);
            return json;
        }
    }

    /**
     * Types with no case fall to default and yield null, so getIntentUri returns null for them.
     */
    private Intent getIntent(Context context, int dataType, Object[] tile) {
        switch (dataType) {
            case TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ:
                return getCurrentReadIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_RECENT_READ:
                return getRecentReadIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_RATE_REVIEW:
                return getRateReviewIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_RELATED_READS:
                return getRelatedReadsIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_SEARCH:
                return getSearchIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS:
                return getRecommendationsIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST:
                return getMerchListIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_AWARD:
                return getAwardIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_STAT:
                return getStatIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_KOBO_NEWS:
                return getKoboNewsIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_POPULAR_REVIEW:
                return getPopularReviewIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_LOGIN_PROMPT:
                return getLoginPromptIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_PULSE:
                return getPulseIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_FILTER:
                return getFilterIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_TASTE_PROFILE:
                return getTasteProfileIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_POCKET_FTE:
                return getPocketFteIntent(context, tile);
            case TileDataContentContract.TILE_DATA_TYPE_POCKET_LATEST_ITEM:
                return getPocketLatestItemIntent(context, tile);
            default:
                return null;
        }
    }

    /**
     * Unlike getIntent, this leaves every data type to the subclass, with no default here.
     */
    protected abstract int getIntentType(Context context, int dataType, Object[] tile);

    /**
     * Each builder gets the whole row and may return null for no intent.
     */
    protected abstract Intent getCurrentReadIntent(Context context, Object[] tile);

    protected abstract Intent getRecentReadIntent(Context context, Object[] tile);

    protected abstract Intent getRateReviewIntent(Context context, Object[] tile);

    protected abstract Intent getRelatedReadsIntent(Context context, Object[] tile);

    protected abstract Intent getSearchIntent(Context context, Object[] tile);

    protected abstract Intent getRecommendationsIntent(Context context, Object[] tile);

    protected abstract Intent getMerchListIntent(Context context, Object[] tile);

    protected abstract Intent getAwardIntent(Context context, Object[] tile);

    protected abstract Intent getStatIntent(Context context, Object[] tile);

    protected abstract Intent getKoboNewsIntent(Context context, Object[] tile);

    protected abstract Intent getPopularReviewIntent(Context context, Object[] tile);

    protected abstract Intent getLoginPromptIntent(Context context, Object[] tile);

    protected abstract Intent getPulseIntent(Context context, Object[] tile);

    protected abstract Intent getFilterIntent(Context context, Object[] tile);

    protected abstract Intent getTasteProfileIntent(Context context, Object[] tile);

    protected abstract Intent getPocketFteIntent(Context context, Object[] tile);

    protected abstract Intent getPocketLatestItemIntent(Context context, Object[] tile);

    /**
     * In this class this and getAnnotationsIntent serve only getAdditionalIntents, never
     * getIntent.
     */
    protected abstract Intent getPocketArticleCollectionIntent(Context context, Object[] tile);

    protected abstract Intent getAnnotationsIntent(Context context, Object[] tile);
}
