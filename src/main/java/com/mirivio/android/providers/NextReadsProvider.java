/*
 * Picks up to three books to suggest after each of the three most recently read eligible volumes,
 * and queues hidden downloads of their preview EPUBs. The inherited related-reading logic supplies
 * the items. This subclass points its storage hooks at the next-reads tables and its remote
 * request at the store's next-read recommendations. Every public entry point first checks
 * allowNextReads, and each candidate must pass isValidFrictionlessRead, which drops volumes the
 * user owns or that count as free. getExistingFrictionlessReads reports which of those books
 * already have their files for the same recent reads.
 */
package com.mirivio.android.providers;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.content.Volume;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.util.EPubUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NextReadsProvider extends RelatedReadingProvider {
    private static final String TAG = NextReadsProvider.class.getSimpleName();

    private static NextReadsProvider instance;

    public synchronized static NextReadsProvider getInstance() {
        if (instance == null) {
            instance = new NextReadsProvider();
        }

        return instance;
    }

    private NextReadsProvider() {
        // make the constructor private we dont get multiple instances of this class
    }

    @Override
    protected Map<String, RelatedReading> getRelatedReadingFromDB(final String contentId, final int maxItems) {
        return database.getNextReads(contentId, maxItems);
    }

    @Override
    protected void saveRelatedReadingToDB(final List<RelatedReading> relatedReads) {
        database.saveNextReads(relatedReads);
    }

    @Override
    protected void deleteRelatedReadingFromDB(final String contentId) {
        database.deleteNextReadsByContentId(contentId);
    }

    /**
     * fetchAndDownloadRelatedReads() - handles fetching next reads data from the service as well as
     * downloading up to three previews for each recently read volume.
     */
    public void fetchAndDownloadRelatedReads () {
        if (!allowNextReads()) {
            return;
        }

        List<Content> recentReads = getRecentReadsForFrictionlessReading();

        // Each recent read is processed with a seven-day expiry; the list returned for each one is
        // dropped here, so only the queued downloads have an effect.
        for (Content recentRead : recentReads) {
            fetchAndDownloadRelatedReads(recentRead, ExpiryType.TYPE_7_DAYS);
        }
    }

    /**
     * Returns at most three related reads, each either already on disk or with a preview URL, and
     * queues hidden downloads only for the second kind. Example: for candidates that are owned,
     * cached, with a URL, with an empty URL whose remote lookup fails, and with a URL, it returns
     * the second, third and fifth and queues the third and fifth.
     */
    public List<RelatedReading> fetchAndDownloadRelatedReads(final Content content, final ExpiryType expiryType) {

        List<RelatedReading> relatedReadsToReturn = new ArrayList<RelatedReading>();

        if (!allowNextReads()) {
            return relatedReadsToReturn;
        }

        List<String> contentIDsToDownload = new ArrayList<String>();
        List<RelatedReading> relatedReads = getRelatedReadingItems(content, expiryType, true);

        // Iterate over the next read items and queue downloads of the preview EPubs if available, querying
        // the volume again when its preview url is missing
        for (RelatedReading relatedRead : relatedReads) {

            // The cap counts both cached and newly queued items, so with three cached books
            // nothing is downloaded.
            if (relatedReadsToReturn.size() >= 3) {
                break;
            }

            Content relatedContent = relatedRead.getContent();
            if (isValidFrictionlessRead(relatedContent, false)) {
                Volume relatedVolume = (Volume)relatedContent;
                String relatedContentID = relatedContent.getId();
                // The existence check uses the same save path that isValidFrictionlessRead checks
                // when requireBookFile is set.
                File epubFile = new File(EPubUtil.getInstance().getEPubSavePath(relatedContentID, 2));

                if (epubFile.exists()) { // The related book is in the cache
                    Log.d(TAG, "Content: " + content.getTitle() + ", RelatedRead: " + relatedVolume.getTitle() + " (" + relatedContentID + "), is downloaded");
                    relatedReadsToReturn.add(relatedRead);
                } else {
                    String previewUrl = relatedVolume.getEPubInfo().getSampleEPub().getURL();
                    if (TextUtils.isEmpty(previewUrl)) { // The preview url is empty
                        // When the stored volume has no sample URL, the volume is fetched
                        // remotely. If that returns null, previewUrl stays empty and the item is
                        // skipped below.
                        relatedVolume = (Volume)SaxLiveContentProvider.getInstance().getRemoteContent(relatedContentID);
                        if (relatedVolume != null) {
                            previewUrl = relatedVolume.getEPubInfo().getSampleEPub().getURL();
                        }
                    }

                    if (!TextUtils.isEmpty(previewUrl)) {
                        Log.d(TAG, "Content: " + content.getTitle() + ", RelatedRead: " + relatedVolume.getTitle() + " (" + relatedContentID + ", " + previewUrl + "), adding to download queue");
                        contentIDsToDownload.add(relatedContentID);
                        relatedReadsToReturn.add(relatedRead);
                    }
                }
            }
        }

        // Downloads are queued in one batch after the loop, and not at all when every candidate
        // was cached or had no URL.
        if (!contentIDsToDownload.isEmpty()) {
            DownloadManager.getInstance().queueHiddenDownloads(contentIDsToDownload);
        }

        return relatedReadsToReturn;
    }

    /**
     * @return The list of book ids that have been or are being downloaded.
     */
    public List<String> getExistingFrictionlessReads() {
        // The capacity of 9 matches three recent reads times at most three related reads each.
        List<String> existingIds = new ArrayList<String>(9);

        // Also returns an empty list when the debug preference blocks frictionless
        // recommendations, a check the download path does not make.
        if (!allowNextReads() || DebugPrefs.getInstance().shouldBlockFrictionlessRecommendations()) {
            return existingIds;
        }

        List<Content> recentReads = getRecentReadsForFrictionlessReading();
        for (Content content : recentReads) {
            existingIds.addAll(getExistingFrictionlessRelatedReads(content));
        }

        return existingIds;
    }

    /**
     * Any exception from the request or the conversion is swallowed and yields null instead of a
     * list.
     */
    @Override
    protected List<RelatedReading> makeRelatedReadingRequest(final String contentId) {
        List<Recommendation> recommendations;
        List<RelatedReading> relatedReadingsFromRequest = null;
        try {
            recommendations = OneStore.getInstance().getProductNextRead(contentId);
            relatedReadingsFromRequest = convertRecommendationsToRelatedReading(contentId, recommendations);
        } catch (Exception e) {
            // a failed request leaves the result null
        }
        return relatedReadingsFromRequest;
    }

    /**
     * Queries the three most recently read volumes that are downloaded, reflowable, not previews,
     * not sideloaded and enabled for frictionless reading.
     */
    private List<Content> getRecentReadsForFrictionlessReading() {
        SqlBuilder.RecentlyReadVolumesParams params =
                new SqlBuilder.RecentlyReadVolumesParams()
                        .limit(3)
                        .mustBeDownloaded(true)
                        .excludePreviews(true)
                        .excludeSideloaded(true)
                        .mustBeReflowable(true)
                        .mustBeEnabledForFrictionlessReading(true);

        return database.getMostRecentlyReadContents(params);
    }

    /**
     * Unlike the download path, this requires the book file on disk, so it counts only previews
     * already downloaded, up to three per content, and returns the related reading ids.
     */
    private List<String> getExistingFrictionlessRelatedReads(final Content content) {
        List<String> relatedReads = new ArrayList<String>(3);
        List<RelatedReading> allRelatedReads = getRelatedReadingItems(content, ExpiryType.TYPE_7_DAYS, true);

        for (RelatedReading related : allRelatedReads) {
            if (relatedReads.size() >= 3) {
                break;
            }

            Content relatedContent = related.getContent();
            if (isValidFrictionlessRead(relatedContent, true)) {
                relatedReads.add(related.getId());
            }
        }
        return relatedReads;
    }

    /**
     * Rejects null, non-Volume content, books in the user's library and books PriceProvider
     * reports as free, which includes any book with no stored price. With requireBookFile set, the
     * book's file must also exist at the save path.
     */
    private boolean isValidFrictionlessRead(final Content content, final boolean requireBookFile) {
        boolean shouldBeAdded = true;
        boolean userAlreadyOwnsBook = false;

        if (content == null) {
            shouldBeAdded = false;
        } else if (content.getType() != ContentType.Volume)  {
            shouldBeAdded = false;
        } else {
            Volume relatedVolume = (Volume)content;

            userAlreadyOwnsBook = EntitlementsDbProvider.getInstance().isInLibrary(relatedVolume.getId());
            if (userAlreadyOwnsBook || PriceProvider.getInstance().isFree(relatedVolume.getId())) {
                shouldBeAdded = false;
            } else if (requireBookFile) {
                File epubFile = new File(EPubUtil.getInstance().getEPubSavePath(content.getId(), 2));
                shouldBeAdded = epubFile.exists();
            }
        }
        return shouldBeAdded;
    }

    /**
     * Next reads are off for child users, in the Japan build, and when the device's frictionless
     * reading start percentage is negative; zero still allows them.
     */
    private boolean allowNextReads() {
        return !UserProvider.getInstance().isUserChild()
                && !Application.IS_JAPAN_APP
                && DeviceFactory.INSTANCE.getFrictionlessReadingStartPercentage() >= 0d;
    }
}
