/*
 * Each getter gathers a tile's display values into a JSONObject through put, then hands it to
 * tile, which flattens it into one ContentValues row together with the tile kind, data type, id,
 * date stamp and sort class. Book-based tiles share their fields through bookJson and add only a
 * few keys of their own. The related-read, recommendation and merch-list getters return null
 * instead of a row when their source list is null or empty, so callers must skip nulls. Apart from
 * the log tag, nothing is kept between calls.
 */
package com.mirivio.android.koboflow;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.flow.model.FlowTileType;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.RelatedReadingProvider;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.awardsengine.awards.Award;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Builds the Flow_Tiles rows (type, json, data_type, data_id, date_stamp, sort_class) of each kind
 * of tile. The JSON holds the keys of TileDataContentContract and the raw values that
 * TileDataContentProvider turns into display text when the tiles are read.
 */
class TileFactory {
    /**
     * Tag for the log line written when a value cannot be put into a tile's JSON.
     */
    private static final String TAG = TileFactory.class.getSimpleName();

    /**
     * A null item still yields a row: an empty current-read placeholder with no data id and empty
     * JSON. It is filed under the current-read or recent-read data type according to
     * isCurrentRead, but always in the current-read sort class.
     */
    ContentValues getBookTile(SaxLiveContentProvider contentProvider, LibraryItem<? extends Content> item, long dateStamp, boolean isCurrentRead) {
        final int dataType = isCurrentRead ? TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ : TileDataContentContract.TILE_DATA_TYPE_RECENT_READ;
        if (item == null) {
            return tile(FlowTileType.EMPTY_CURRENT_READ, dataType, null, dateStamp, TileDataContentContract.SORT_CLASS_CURRENT_READ, new JSONObject());
        }
        final JSONObject json = bookJson(item);
        // A false is_added marks a plain read tile, while getAddedToLibraryTile builds the same
        // JSON with true.
        put(json, "is_added", false);
        // Current reads get their own sort class; other reads fall into the date-sorted class.
        return tile(FlowTileType.BOOK, dataType, item.getId(), dateStamp,
                isCurrentRead ? TileDataContentContract.SORT_CLASS_CURRENT_READ : TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    /**
     * The item must be non-null, since bookJson reads its content without a check.
     */
    ContentValues getAddedToLibraryTile(long dateStamp, LibraryItem<Content> item) {
        final JSONObject json = bookJson(item);
        put(json, "is_added", true);
        return tile(FlowTileType.BOOK, TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, item.getId(), dateStamp, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getRatingTile(Context context, LibraryItem<? extends Content> item, long dateStamp) {
        final JSONObject json = bookJson(item);
        // The rating is stored as the raw number from the content. The show flags below turn the
        // rating on and the quote off for this tile.
        final int rating = item.getContent().getRating();
        put(json, TileDataContentContract.TILE_DATA_RATING_PARAM, rating);
        put(json, TileDataContentContract.TILE_DATA_SHOW_RATING_PARAM, true);
        put(json, TileDataContentContract.TILE_DATA_SHOW_QUOTE_PARAM, false);
        // raw_date repeats the date stamp inside the JSON, so the reader of the JSON has it
        // alongside the other values.
        put(json, "raw_date", dateStamp);
        return tile(FlowTileType.RATING, TileDataContentContract.TILE_DATA_TYPE_RATE_REVIEW, item.getId(), dateStamp, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getRelatedReadTile(Context context, Content content, long dateStamp) {
        // No tile is made when the provider returns null or an empty list.
        final List<RelatedReading> related = RelatedReadingProvider.getInstance().getRelatedReadingItems(content.getId(), 3, RelatedReadingProvider.ExpiryType.TYPE_7_DAYS, false);
        if (related == null || related.isEmpty()) {
            return null;
        }
        final JSONObject json = new JSONObject();
        put(json, TileDataContentContract.TILE_DATA_TITLE_TEXT_PARAM, content.getTitle());
        put(json, TileDataContentContract.TILE_DATA_MAIN_TEXT_PARAM, content.getTitle());
        final String[] keys = {TileDataContentContract.TILE_DATA_IMAGE_KEY_1_PARAM, TileDataContentContract.TILE_DATA_IMAGE_KEY_2_PARAM, TileDataContentContract.TILE_DATA_IMAGE_KEY_3_PARAM};
        // The loop fills at most three image slots and stops early on shorter lists. For example,
        // with two related items only image keys 1 and 2 are set and key 3 stays absent.
        for (int i = 0; i < keys.length && i < related.size(); i++) {
            put(json, keys[i], related.get(i).getImageId());
        }
        return tile(FlowTileType.TRIPLE_COVER, TileDataContentContract.TILE_DATA_TYPE_RELATED_READS, content.getId(), dateStamp, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getRecommendationsTile(Context context, long dateStamp) {
        final List<Recommendation> recommendations = RecommendationProvider.getInstance().getLocalUserRecommendations();
        if (recommendations == null || recommendations.isEmpty()) {
            return null;
        }
        final JSONObject json = new JSONObject();
        final String[] keys = {TileDataContentContract.TILE_DATA_IMAGE_KEY_1_PARAM, TileDataContentContract.TILE_DATA_IMAGE_KEY_2_PARAM, TileDataContentContract.TILE_DATA_IMAGE_KEY_3_PARAM};
        for (int i = 0; i < keys.length && i < recommendations.size(); i++) {
            put(json, keys[i], recommendations.get(i).getImageId());
        }
        // There is no data id, so TileDataDbProvider finds this row through its data_id IS NULL
        // branch.
        return tile(FlowTileType.TRIPLE_COVER, TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS, null, dateStamp, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getTripleCoverMerchListTile(long dateStamp, String merchListID, List<Content> contents) {
        if (contents == null || contents.isEmpty()) {
            return null;
        }
        final JSONObject json = new JSONObject();
        // The merch list id is kept both in the JSON and as the row's data id.
        put(json, "merch_list_id", merchListID);
        final String[] keys = {TileDataContentContract.TILE_DATA_IMAGE_KEY_1_PARAM, TileDataContentContract.TILE_DATA_IMAGE_KEY_2_PARAM, TileDataContentContract.TILE_DATA_IMAGE_KEY_3_PARAM};
        for (int i = 0; i < keys.length && i < contents.size(); i++) {
            put(json, keys[i], contents.get(i).getImageId());
        }
        return tile(FlowTileType.TRIPLE_COVER, TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST, merchListID, dateStamp, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getKoboNewsTile(RSSFeedEntry entry) {
        final JSONObject json = new JSONObject();
        put(json, TileDataContentContract.TILE_DATA_HEADER_TEXT_PARAM, entry.getTitle());
        put(json, TileDataContentContract.TILE_DATA_SUB_TEXT_PARAM, entry.getTitle());
        put(json, "raw_date", entry.getPublished());
        // The tile is dated by the entry's publication date rather than by a passed-in date stamp.
        return tile(FlowTileType.MESSAGE, TileDataContentContract.TILE_DATA_TYPE_KOBO_NEWS, entry.getId(), entry.getPublished(), TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getSearchTile(long dateStamp) {
        // The search tile has empty JSON and no id, and it shares its sort class with the filter
        // tile.
        return tile(FlowTileType.SEARCH, TileDataContentContract.TILE_DATA_TYPE_SEARCH, null, dateStamp, TileDataContentContract.SORT_CLASS_SEARCH, new JSONObject());
    }

    ContentValues getFilterTile(FlowFilter filter, long dateStamp) {
        final JSONObject json = new JSONObject();
        // The filter is stored by ordinal, so reordering the FlowFilter constants changes what
        // stored rows mean.
        put(json, TileDataContentContract.TILE_DATA_FILTER_SELECTION_PARAM, filter.ordinal());
        return tile(FlowTileType.FILTER, TileDataContentContract.TILE_DATA_TYPE_FILTER, null, dateStamp, TileDataContentContract.SORT_CLASS_SEARCH, json);
    }

    ContentValues getLoginPromptTile(LoginPromptType type, long dateStamp) {
        final JSONObject json = new JSONObject();
        // The prompt type's name is both the JSON value and the data id, so each prompt type keeps
        // its own row.
        put(json, "login_prompt_type", type.name());
        return tile(FlowTileType.LOGIN_PROMPT, TileDataContentContract.TILE_DATA_TYPE_LOGIN_PROMPT, type.name(), dateStamp, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getAwardTile(Award award, long dateEarned) {
        final JSONObject json = new JSONObject();
        put(json, "achievement_id", award.getAchievementId());
        put(json, "raw_date", dateEarned);
        // The achievement id keys the row, and the earned date serves as both the date stamp and
        // raw_date.
        return tile(FlowTileType.EVENT, TileDataContentContract.TILE_DATA_TYPE_AWARD, award.getAchievementId(), dateEarned, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getPopularReviewTile(Context context, Content content, Review review, int numReviews, long date) {
        final JSONObject json = new JSONObject();
        put(json, TileDataContentContract.TILE_DATA_TITLE_TEXT_PARAM, content.getTitle());
        put(json, TileDataContentContract.TILE_DATA_IMAGE_KEY_PARAM, content.getImageId());
        put(json, TileDataContentContract.TILE_DATA_MAIN_TEXT_PARAM, review.getHeader());
        put(json, TileDataContentContract.TILE_DATA_QUOTE_TEXT_PARAM, review.getContent());
        put(json, TileDataContentContract.TILE_DATA_AUTHOR_TEXT_PARAM, review.getDisplayName());
        put(json, TileDataContentContract.TILE_DATA_RATING_PARAM, review.getRating());
        // The review count is stored as text, so 12 becomes "12".
        put(json, TileDataContentContract.TILE_DATA_EXTRA_TEXT_PARAM, String.valueOf(numReviews));
        put(json, "raw_date", date);
        return tile(FlowTileType.POPULAR_REVIEW, TileDataContentContract.TILE_DATA_TYPE_POPULAR_REVIEW, content.getId(), date, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getStatsTile(String id, int booksFinished, long secondsRead, long dateStamp) {
        final JSONObject json = new JSONObject();
        put(json, "data_id", id);
        put(json, "books_finished", booksFinished);
        put(json, "reading_time", secondsRead);
        put(json, "raw_date", dateStamp);
        return tile(FlowTileType.STAT, TileDataContentContract.TILE_DATA_TYPE_STAT, id, dateStamp, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    /**
     * With a null volume the title and image keys are left out. The reply must be non-null, and
     * its author becomes an empty string when it has no user profile.
     */
    ContentValues getPulseTile(Content volume, Comment reply) {
        final JSONObject json = new JSONObject();
        if (volume != null) {
            put(json, TileDataContentContract.TILE_DATA_TITLE_TEXT_PARAM, volume.getTitle());
            put(json, TileDataContentContract.TILE_DATA_IMAGE_KEY_PARAM, volume.getImageId());
        }
        put(json, TileDataContentContract.TILE_DATA_QUOTE_TEXT_PARAM, reply.getText());
        put(json, TileDataContentContract.TILE_DATA_AUTHOR_TEXT_PARAM, reply.getUserProfile() != null ? reply.getUserProfile().getDisplayName() : "");
        put(json, "comment_parent_cloud_id", reply.getParentCloudId());
        put(json, "raw_date", reply.getDateCreated());
        // The reply's cloud id keys the row, and its creation date dates it.
        return tile(FlowTileType.PULSE, TileDataContentContract.TILE_DATA_TYPE_PULSE, reply.getCloudId(), reply.getDateCreated(), TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    ContentValues getTasteProfileTile(long date) {
        final JSONObject json = new JSONObject();
        // The answered-question count is read from settings when the tile is built, so later
        // answers show only in a rebuilt tile.
        put(json, "num_taste_profile_questions_answered", SettingsProvider.IntPrefs.SETTINGS_NUM_TASTE_PROFILE_QUESTIONS_ANSWERED.get());
        return tile(FlowTileType.TASTE_PROFILE, TileDataContentContract.TILE_DATA_TYPE_TASTE_PROFILE, null, date, TileDataContentContract.SORT_CLASS_BY_DATE, json);
    }

    /**
     * The title goes under both the title and the main text keys. is_magazine and is_read are
     * booleans taken from the content type and the reading status.
     */
    private JSONObject bookJson(LibraryItem<? extends Content> item) {
        final Content content = item.getContent();
        final JSONObject json = new JSONObject();
        put(json, TileDataContentContract.TILE_DATA_TITLE_TEXT_PARAM, content.getTitle());
        put(json, TileDataContentContract.TILE_DATA_MAIN_TEXT_PARAM, content.getTitle());
        put(json, TileDataContentContract.TILE_DATA_SUB_TEXT_PARAM, content.getAuthor());
        put(json, TileDataContentContract.TILE_DATA_IMAGE_KEY_PARAM, content.getImageId());
        put(json, TileDataContentContract.TILE_DATA_IS_PREVIEW_PARAM, item.isPreview());
        put(json, TileDataContentContract.TILE_DATA_BOOK_PROGRESS_PARAM, item.getProgress());
        put(json, "is_magazine", content.getType() == ContentType.Magazine);
        put(json, "is_read", item.getReadingStatus() == ReadingStatus.Finished);
        return json;
    }

    /**
     * When JSONObject.put rejects a key or value, the failure is logged and the key is left out,
     * so the tile is still built. A null value removes the key rather than storing null.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "Could not put " + key, e);
        }
    }

    /**
     * The tile kind is stored by enum name. A null or empty data id is written as SQL NULL, so
     * both match the data_id IS NULL lookup in TileDataDbProvider.
     */
    private static ContentValues tile(FlowTileType type, int dataType, String dataId, long dateStamp, int sortClass, JSONObject json) {
        final ContentValues values = new ContentValues();
        values.put("type", type.name());
        values.put("json", json.toString());
        values.put("data_type", dataType);
        values.put("data_id", TextUtils.isEmpty(dataId) ? null : dataId);
        values.put("date_stamp", dateStamp);
        values.put("sort_class", sortClass);
        return values;
    }
}
