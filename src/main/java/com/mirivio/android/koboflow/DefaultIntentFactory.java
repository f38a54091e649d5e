/*
 * Turns a flow tile row into the Intent used when the tile is tapped, with one override per tile
 * kind from AbstractIntentFactory. Tile rows are Object arrays whose slot 1 holds a JSON
 * content-data string and slot 7 a content id or other key, such as an achievement id, news entry
 * id or login prompt type. Most methods go through getIntent, which adds the shared tracking name
 * and flow flag, and getIntentType tells the caller whether the result is sent as a broadcast or
 * started as an activity. Where parsing sits in a try block, failures are logged and yield a bare
 * intent or null.
 */
package com.mirivio.android.koboflow;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.pocket.PocketUtils;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.itemdetails.ItemDetailsActivity;
import com.mirivio.android.providers.RSSFeedsProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;

import org.json.JSONObject;

public class DefaultIntentFactory extends AbstractIntentFactory
{
    @Override
    protected Intent getMerchListIntent(Context context, Object[] tile) {
        // Built first so that a failure while adding extras still returns a launchable intent,
        // just without category or tab name.
        Intent returnValue = getIntent(AppLoading.LAUNCH_MERCH_LIST_ACTION, null, "MerchListTile");
        Object contentData = tile[1];
        try {
            // Slot 1 must be JSON with merch_list_id; that id then selects the cached list whose
            // category is opened.
            String merchListId = new JSONObject((String)contentData).getString("merch_list_id");
            String merchListCategoryId = TileUpdater.merchLists.get(merchListId).getCategoryId();
            Intent extras = null;
            // Only two fixed list ids get a display name and tracking page; any other id keeps the
            // bare intent.
            if("abcdefff-ffff-ffff-ffff-ffffffffffff".equals(merchListId)){
                String merchListName = context.getString(R.string.recommended_top_50);
                extras = createMerchListIntentExtras(merchListCategoryId, merchListName, "/Top50");
            }
            else if("abcdefff-ffff-ffff-ffff-fffffffffffa".equals(merchListId)) {
                String merchListName = context.getString(R.string.recommended_new_releases);
                extras = createMerchListIntentExtras(merchListCategoryId, merchListName, "/NewReleases");
            }
            
            if(extras != null){
                returnValue.putExtras(extras);
            }
        } catch (Exception e) {
            Log.e( this.getClass().getSimpleName(),"Could not add extras to merch list intent.", e );
        }
        
        return returnValue;
    }

    @Override
    protected Intent getRecommendationsIntent(Context context, Object[] tile) {
        return getIntent(AppLoading.LAUNCH_RECOMMENDATIONS_ACTION, null, "RecommendationsTile");
    }

    @Override
    protected Intent getRelatedReadsIntent(Context context, Object[] tile) {
        // Related reads reuse the recommendations screen scoped to the book id in slot 7; popular
        // reviews below do the same under their own tracking name.
        String contentID = (String)tile[7];
        return getIntent(AppLoading.LAUNCH_RECOMMENDATIONS_ACTION, contentID, "RelatedReadsTile");

    }

    @Override
    protected Intent getRateReviewIntent(Context context, Object[] tile) {
        String contentID = (String)tile[7];
        return getIntent(AppLoading.LAUNCH_RATE_REVIEW, contentID, "RateReviewTile");
    }

    @Override
    protected Intent getRecentReadIntent(Context context, Object[] tile) {
        // Recent reads open the book through the same path as a current read that has a content
        // id.
        return getBookIntent(tile);
    }

    @Override
    protected Intent getCurrentReadIntent(Context context, Object[] tile) {
        String contentID = (String)tile[7];
        // An empty content id means there is no current book, so the store opens instead;
        // getIntentType makes the matching activity-or-broadcast choice.
        return !TextUtils.isEmpty(contentID) ? getBookIntent(tile) : getIntent(AppLoading.LAUNCH_WEBSTORE_ACTION, null, "EmptyCurrentReadTile");
    }

    @Override
    protected Intent getSearchIntent(Context context, Object[] tile) {
        return getIntent(AppLoading.LAUNCH_WEBSTORE_ACTION, null, "SearchTile");
    }

    @Override
    protected Intent getAwardIntent(Context context, Object[] tile) {
        // Slot 7 holds the achievement id, passed as its own extra rather than as ContentID.
        String AchievementId = (String)tile[7];
        Intent intent = getIntent(AppLoading.LAUNCH_AWARD_POPUP_ACTION, null, "AwardTile");
        intent.putExtra("AWARD_ACHIEVEMENT_ID_INTENT_PARAM", AchievementId);
        return intent;
    }

    @Override
    protected Intent getStatIntent(Context context, Object[] tile) {
        return getIntent(AppLoading.LAUNCH_STATS_ACTION, null, "StatTile");
    }

    @Override
    protected Intent getKoboNewsIntent(Context context, Object[] tile) {
        String RSSFeedEntryId =  (String)tile[7];
        RSSFeedsProvider provider = RSSFeedsProvider.getInstance();
        // The entry's title, content, published value and id are copied into extras, so the news
        // screen receives them directly.
        RSSFeedEntry entry = provider.getRSSFeedEntry(RSSFeedEntryId);
        Intent intent = getIntent(AppLoading.LAUNCH_KOBO_NEWS_ITEM_ACTION, null, "NewsTile");
        intent.putExtra("RSS_FEED_TITLE_KEY", entry.getTitle());
        intent.putExtra("RSS_FEED_CONTENT_KEY", entry.getContent());
        intent.putExtra("RSS_FEED_PUBLISHED_KEY", entry.getPublished());
        intent.putExtra("RSS_FEED_ID_KEY", entry.getId());
        return intent;
    }

    @Override
    protected Intent getPopularReviewIntent(Context context, Object[] tile) {
        String contentID = (String)tile[7];
        return getIntent(AppLoading.LAUNCH_RECOMMENDATIONS_ACTION, contentID, "PopularReviewTile");
    }

    @Override
    protected Intent getLoginPromptIntent(Context context, Object[] tile) {
        final String typestring = (String)tile[7];
        // valueOf needs the exact constant name from slot 7; only FACEBOOK produces an intent, and
        // every other type returns null.
        final LoginPromptType type = LoginPromptType.valueOf(typestring);
        Intent intent = null;
        if(type == LoginPromptType.FACEBOOK) {
            intent = getIntent(AppLoading.LAUNCH_FACEBOOK_LOGIN_ACTION, null, "FacebookLoginTile");
        }
        return intent;
    }

    @Override
    protected Intent getPulseIntent(Context context, Object[] tile) {
        Intent returnValue = null;
        String contentDataString = (String)tile[1];
        try
        {
            // getString throws when the key is absent, so the catch leaves returnValue null rather
            // than returning an intent without a cloud id.
            String CloudId = new JSONObject(contentDataString).getString("comment_parent_cloud_id");
            returnValue = getIntent(AppLoading.LAUNCH_COMMENTS_ACTION, null, "PulseTile");
            returnValue.putExtra("COMMENT_CLOUD_ID_INTENT_PARAM", CloudId);
        } catch (Exception e)
        {
            Log.e( this.getClass().getSimpleName(),"Could not build intent for pulse tile", e );
        }
        return returnValue;
    }

    @Override
    protected Intent getFilterIntent(Context context, Object[] tile) {
        // Filter tiles get no open intent.
        return null;
    }

    @Override
    protected Intent getAnnotationsIntent(Context context, Object[] tile) {
        String contentID = (String)tile[7];
        Intent intent = getIntent(AppLoading.LAUNCH_LIBRARY_INFORMATION_PAGE_ACTION, contentID, "BookTile");
        intent.putExtra("SAVED_TAB_INDEX", ItemDetailsActivity.TAB_INDEX_ANNOTATIONS);
        return intent;
    }

    /**
     * Every intent built here carries TILE_TRACKING_NAME and IS_FROM_FLOW=true, and ContentID only
     * when non-empty: getIntent(LAUNCH_RATE_REVIEW, "b1", "RateReviewTile") gets all three extras,
     * while a null or "" id gets only the last two.
     */
    protected Intent getIntent(String action, String contendID, String trackingPageName) {
        Intent intent = new Intent(action);
        if(!TextUtils.isEmpty(contendID)) {
            intent.putExtra("ContentID", contendID);
        }
        intent.putExtra("TILE_TRACKING_NAME", trackingPageName);
        intent.putExtra("IS_FROM_FLOW", true);
        return intent;
    }
    
    private Intent createMerchListIntentExtras(String merchListCategoryId, String merchListName, String trackingPageName) {
        // A blank Intent serves only as an extras holder; putExtras copies its extras onto the
        // merch list intent.
        Intent extras = new Intent();
        extras.putExtra("CategoryId", merchListCategoryId);
        extras.putExtra("TabDisplayName", merchListName);
        extras.putExtra("TrackingPageName", trackingPageName);
        return extras;
    }

    protected Intent getBookIntent(Object[] tile) {
        Intent intent = null;
        String contentID = (String)tile[7];
        String contentDataString = (String)tile[1];

        try
        {
            JSONObject jobject = new JSONObject(contentDataString);
            // optBoolean treats a missing flag as false, so content data without either key gives
            // a non-preview, non-progress open.
            boolean progressDownload = jobject.optBoolean("IS_PROGRESS_DOWNLOAD",false);
            boolean isPreview = jobject.optBoolean("is_preview",false);
            intent = getBookIntent(contentID, isPreview, progressDownload);
        } catch (Exception e)
        {
            // Unparsable content data is logged and null is returned instead of a book intent.
            Log.e( this.getClass().getSimpleName(),"Could not construct book intent", e );
        }
        
        return intent;
    }

    protected Intent getBookIntent(String contentID, boolean isPreview, boolean isProgress) {
        // Book tiles use the downloadable-item action; getIntentType marks recent reads, and
        // current reads with a content id, as broadcasts to match this path.
        Intent intent = getIntent("com.mirivio.android.tw.DownloadableItemClicked", contentID, "BookTile");
        intent.putExtra("IS_FROM_LIBRARY", true);
        intent.putExtra("IS_FROM_FLOW", true);
        intent.putExtra("IS_PROGRESS_DOWNLOAD", isProgress);
        intent.putExtra("IS_PREVIEW", isPreview);
        return intent;
    }

    @Override
    protected int getIntentType(Context context, int dataType, Object[] tile) {
        int result;
        // For example a current-read tile whose slot 7 is "" gets ACTIVITY, matching the store
        // fallback, while one holding "b1" gets BROADCAST; recent-read and filter tiles are always
        // BROADCAST, and every other type is ACTIVITY.
        switch(dataType) {
            case TileDataContentContract.TILE_DATA_TYPE_RECENT_READ:
            case TileDataContentContract.TILE_DATA_TYPE_FILTER:
                result = TileDataContentContract.TILE_DATA_INTENT_TYPE_BROADCAST;
                break;
            case TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ:
                // Tiles without a content id fall back to the plain intent type
                final String contentId = (String)tile[7];
                result = TextUtils.isEmpty(contentId) ? TileDataContentContract.TILE_DATA_INTENT_TYPE_ACTIVITY : TileDataContentContract.TILE_DATA_INTENT_TYPE_BROADCAST;
                break;
            default:
                result = TileDataContentContract.TILE_DATA_INTENT_TYPE_ACTIVITY;
        }
        return result;
    }

    @Override
    protected Intent getPocketFteIntent(Context context, Object[] tile) {
        // The intent comes from PocketUtils and only gains a tracking name, not the flow flag that
        // getIntent sets.
        Intent result = PocketUtils.getPocketJITIntent();
        result.putExtra("TILE_TRACKING_NAME", "PocketTileFTELaunched");
        return result;
    }

    @Override
    protected Intent getPocketLatestItemIntent(Context context, Object[] tile) {
        Intent result = null;
        final String contentData = (String)tile[1];

        try {
            // With a null fallback, a missing header_text leaves result null; a value found is
            // passed to the Pocket reader as the article guid.
            final String guid = new JSONObject(contentData).optString("header_text", null);
            if (guid != null) {
                result = PocketUtils.getPocketReaderIntent(guid);
                result.putExtra("TILE_TRACKING_NAME", "PocketTileOpenArticle");
            }
        } catch(Exception e) {
            Log.e( this.getClass().getSimpleName(), "Could not construct latest pocket item intent", e );
        }

        return result;
    }

    @Override
    protected Intent getPocketArticleCollectionIntent(Context context, Object[] tile) {
        // Like the first-time intent, this one gets a tracking name only.
        Intent result = IntentContract.createOpenPocketCollectionIntent();
        result.putExtra("TILE_TRACKING_NAME", "PocketTileOpenArticlesCollection");
        return result;
    }

    @Override
    protected Intent getTasteProfileIntent(Context context, Object[] tile)
    {
        // A null tracking name is passed, so TILE_TRACKING_NAME is stored with a null value.
        return getIntent(AppLoading.LAUNCH_TASTE_PROFILE_QUESTIONS, null, null);
    }
}
