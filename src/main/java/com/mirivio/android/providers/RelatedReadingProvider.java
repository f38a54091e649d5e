/*
 * Serves the "related reading" list for a book, using a database cache that is refilled from a
 * remote service when it is empty, short or stale. getRelatedReadingItems tries the given id first
 * and then the id OneStore reports as active, both through tryGettingRelatedReadsFromDbAndApi. A
 * successful request replaces the cached rows for that id, drops books already in the user's
 * library, saves the rest and queues their cover images. When no request is made, or it fails, the
 * cached rows are returned, optionally joined with their stored Content.
 */
package com.mirivio.android.providers;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.PagedCollection;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ImageDownloadTask;
import com.mirivio.android.util.ImageDownloader;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provider for user Related Reading lists
 */
public class RelatedReadingProvider {
    
    /**
     * Created lazily by the synchronized getInstance and shared by every caller.
     */
    private static RelatedReadingProvider instance;
    
    private static final String TAG = RelatedReadingProvider.class.getSimpleName();

    /**
     * How long cached related reads stay valid before they are requested again
     */
    public enum ExpiryType {
        TYPE_24_HOURS(DateUtil.MILLISECONDS_IN_DAY, R.string.debug_options_frictionless_reading_expiry_time_on_opening_book),
        TYPE_7_DAYS(DateUtil.MILLISECONDS_IN_WEEK, R.string.debug_options_frictionless_reading_expiry_time_on_library_sync);

        private long mainExpireTime;
        private String debugPrefsName;
        /**
         * The label is read from a string resource when the enum class initialises, so
         * Application.getContext() must already work by then.
         */
        private ExpiryType(long mainExpireTime, int debugPrefsNameId) {
            this.mainExpireTime = mainExpireTime;
            this.debugPrefsName = Application.getContext().getString(debugPrefsNameId);
        }

        public long getExpireTime() {
            return mainExpireTime;
        }
    }

    protected ContentDbProvider database;
    protected LiveContentRepository live;
    
    public static synchronized RelatedReadingProvider getInstance() {
        if(instance == null)
            instance = new RelatedReadingProvider();
        return instance;
    }

    /**
     * The constructor is protected, so a subclass can build its own instance and replace the
     * protected database and request methods below.
     */
    protected RelatedReadingProvider() {
        database = new ContentDbProvider(Application.getContext());
        live = LiveContentRepository.getInstance();
    }

    public List<RelatedReading> getRelatedReadingItems(Content content, ExpiryType expires, boolean fillContent) {
        // Content-based lookups are capped at 20 items.
        return getRelatedReadingItems(content.getId(), 20, expires, fillContent);
    }
    
    public List<RelatedReading> getRelatedReadingItems(String sourceContentId, int max, ExpiryType expires, boolean fillContent) {
        List<RelatedReading> relatedReading = new ArrayList<RelatedReading>(max);
        tryGettingRelatedReadsFromDbAndApi(sourceContentId, max, expires, fillContent, relatedReading);
        // Both attempts fill the same list, so the active id is tried only when the first id
        // produced nothing; an empty or null active id is skipped inside the helper.
        if (relatedReading.isEmpty()) {
            // Fall back to the active id of the content
            String activeSourceContentId = OneStore.getInstance().getActiveId(sourceContentId);
            tryGettingRelatedReadsFromDbAndApi(activeSourceContentId, max, expires, fillContent, relatedReading);
        }
        return relatedReading;
    }

    private void tryGettingRelatedReadsFromDbAndApi(String sourceContentId, int max, ExpiryType expires, boolean fillContent, List<RelatedReading> relatedReading) {
        if (!TextUtils.isEmpty(sourceContentId)) {
            // Check out if we have it in the database
            Map<String, RelatedReading> relatedReAdingsFromDb = getRelatedReadingFromDB(sourceContentId, max);
            List<RelatedReading> relatedReadingsFromRequest = null;

            // Make a request if we do not have any recommendations, if the result is expired, or if this is not
            // the Japan app and we have fewer results than specified
            if (relatedReAdingsFromDb.isEmpty()
                || (!Application.IS_JAPAN_APP && relatedReAdingsFromDb.size() < Math.min(48, max))
                || isRelatedReadExpired(relatedReAdingsFromDb.values().iterator().next(), expires)) {
                if (Application.IS_JAPAN_APP) {
                    relatedReadingsFromRequest = RakutenDelegateProvider.getMiscDelegate().getRelatedReadings(sourceContentId, max);
                } else {
                    // Outside Japan the request ignores max and asks for 48 items, so the result
                    // is trimmed further down.
                    relatedReadingsFromRequest = makeRelatedReadingRequest(sourceContentId);
                }

                // If successful, save the relatedReading to the database, but remove any items already in the library
                if (relatedReadingsFromRequest != null) {
                    // Remove old related reading from the db
                    deleteRelatedReadingFromDB(sourceContentId);
                    if (!relatedReadingsFromRequest.isEmpty()) {
                        Set<String> libraryContentIDs = SaxLiveContentProvider.getInstance().getLibraryContentIDs();
                        if (libraryContentIDs != null && !libraryContentIDs.isEmpty()) {

                            // Remove any recs that are already in the users library
                            for (Iterator<RelatedReading> relatedReadingIterator = relatedReadingsFromRequest.iterator(); relatedReadingIterator.hasNext(); ) {
                                RelatedReading recommendation = relatedReadingIterator.next();
                                if (libraryContentIDs.contains(recommendation.getId())) {
                                    relatedReadingIterator.remove();
                                }
                            }
                        }
                        // The whole filtered response is saved and its images queued, even when
                        // only the first max items are returned.
                        saveRelatedReadingItemsFromSync(relatedReadingsFromRequest);
                        if (relatedReadingsFromRequest.size() <= max) {
                            relatedReading.addAll(relatedReadingsFromRequest);
                        } else {
                            relatedReading.addAll(relatedReadingsFromRequest.subList(0, max));
                        }
                    }
                }
            }
            // Reached when no request was needed or the request failed.
            if ((relatedReadingsFromRequest == null) && (!relatedReAdingsFromDb.isEmpty())) {
                if(fillContent) {
                    // The map keys are passed as the ids to look up, so each key must match the
                    // stored content's revision id.
                    Map<String, Content> relatedReadingContents = database.getContentsByRevisionId(relatedReAdingsFromDb.keySet());
                    List<String> missingContentItems = new LinkedList<String>();
                    for (Map.Entry<String, RelatedReading> entry : relatedReAdingsFromDb.entrySet()) {
                        String relatedReadingId = entry.getKey();
                        RelatedReading relatedReadingFromDb = entry.getValue();
                        Content relatedReadingContent = relatedReadingContents.get(relatedReadingId);
                        if (relatedReadingContent == null) {
                            missingContentItems.add(relatedReadingId);
                        }
                        // Content is set on every row, including null for rows that are then
                        // dropped below.
                        relatedReadingFromDb.setContent(relatedReadingContent);
                    }
                    // Drop related reading items whose content is not in the database
                    for (String relatedReadingId : missingContentItems) {
                        relatedReAdingsFromDb.remove(relatedReadingId);
                    }
                }
                // If we didn't fetch from the end point, return the data from the database
                relatedReading.addAll(relatedReAdingsFromDb.values());
            }
        }
    }

    private boolean isRelatedReadExpired(RelatedReading relatedReading, ExpiryType expires) {
        // Check to see if the database entry is too old
        return (DateUtil.getStandardDate() - relatedReading.getDateAdded()) >= (expires.getExpireTime());
    }

    /**
     * Any exception is logged and turned into null, the same value as a null response, so the
     * caller keeps its cached rows.
     */
    protected List<RelatedReading> makeRelatedReadingRequest(String sourceContentId) {
        try {
            PagedCollection<Recommendation> apiResponse = OneStore.getInstance().getProductRecommendations(sourceContentId, 48, 0);
            if (apiResponse != null) {
                return convertRecommendationsToRelatedReading(sourceContentId, apiResponse.getItems());
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to fetch related reads for id: " + sourceContentId, e);
        }
        return null;
    }

		/**
		 * Recommendations without content are skipped and do not use up a position, so positions
		 * stay consecutive from 0. All items share one timestamp, taken once before the loop.
		 */
		protected List<RelatedReading> convertRecommendationsToRelatedReading(String sourceContentId, List<Recommendation> recommendationItems) {
        List<RelatedReading> relatedReadingsFromRequest = new ArrayList<RelatedReading>();
        int relatedItemNumber = 0;
        long currentDate = DateUtil.getStandardDate();
        for (Recommendation rec : recommendationItems) {
            if (rec.getContent() != null) {
                RelatedReading relatedReading = new RelatedReading(rec.getContent(), sourceContentId, relatedItemNumber, currentDate);
                relatedReadingsFromRequest.add(relatedReading);
                relatedItemNumber++;
            }
        }
        return relatedReadingsFromRequest;
    }

    /**
     * Queues one TabOrTOC image per item, keyed by the item's content id.
     */
    private void queueImageDownloads(List<RelatedReading> relatedRead) {
        if (relatedRead != null) {
            for (RelatedReading rec : relatedRead) {
                ImageConfig config = new ImageConfig(rec.getImageId(), ImageType.TabOrTOC);
                ImageDownloadTask task = new ImageDownloadTask(config, false, rec.getContentId(), null, false);
                ImageDownloader.INSTANCE.getImage(task);
            }
        }
    }

    private void saveRelatedReadingItemsFromSync(List<RelatedReading> relatedRead) {
        // Empty lists are not saved, and no image work is queued for them.
        if(relatedRead != null && !relatedRead.isEmpty()) {
            saveRelatedReadingToDB(relatedRead);
            queueImageDownloads(relatedRead);
        }
    }

    protected Map<String, RelatedReading> getRelatedReadingFromDB(String sourceContentId, int max) {
        Map<String, RelatedReading> result = database.getRelatedReading(sourceContentId, max);
        // A null from the database becomes an empty HashMap so callers can call isEmpty and remove
        // without null checks.
        return (result == null ? new HashMap<String, RelatedReading>() : result);
    }
    
    protected void saveRelatedReadingToDB(List<RelatedReading> relatedReads) {
        database.saveRelatedReading(relatedReads);
    }
    
    protected void deleteRelatedReadingFromDB(String sourceContentId) {
        database.deleteRelatedReadingByContentId(sourceContentId);
    }
}
