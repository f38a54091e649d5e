/*
 * Builds collectors that pull typed items out of library sync events and persist them in batches.
 * Each factory method pairs an extractor with a saver. The extractor returns the item when the
 * event is of one matching type and null otherwise. The saver takes a collection of those items
 * and writes it to entitlement, content, tag, reading-state, subscription or price storage, or
 * acts on downloads. Three routines hold the nontrivial logic: saveDownloadStatuses decides which
 * downloads to pause or remove, saveReadingStates fills in undefined reading statuses and gathers
 * bookmarks, and undownloadConvertiblePreviews pauses preview downloads.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import android.text.TextUtils;
import android.util.Pair;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.helpers.BookmarkHelper;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.StatusInfo;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.TypedReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ChangedContentEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ChangedEntitlementEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ContentHoldingEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.DeleteEntitlementEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.DeletedTagEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.NewEntitlementEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.NewOrChangedTagEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.PriceHoldingEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadableEntitlementHoldingEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadingStateHoldingEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.SubscriptionHoldingEvent;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields; each create method returns a new SyncEventCollectorAndSaver built from one
 * extractor and one saver, and all persistent state lives in singleton providers.
 */
final class EventCollectorsFactory {

    /**
     * Feeds entitlement-content pairs from newly added entitlements into saveDownloadStatuses, so
     * titles that arrive in this sync get their download state settled.
     */
    SyncEventCollectorAndSaver<Pair<ReadableEntitlement, Content>> createDownloadStatusInitializer() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractEntitlementAndContent, //
                                                 this::saveDownloadStatuses );

    }

    /**
     * Only NewEntitlementEvent carries a ready-made entitlement-content pair; every other event
     * yields null.
     */
    private Pair<ReadableEntitlement, Content> extractEntitlementAndContent(LibrarySyncEvent syncEvent) {
        if (syncEvent instanceof NewEntitlementEvent) {
            return ((NewEntitlementEvent)syncEvent).get();
        }
        return null;
    }

    /**
     * Changed entitlements carry no content, so the saver looks the content up by revision id
     * before reusing saveDownloadStatuses.
     */
    SyncEventCollectorAndSaver<ReadableEntitlement> createDownloadStatusUpdater() {
        return new SyncEventCollectorAndSaver<>(
                //changedEntitlement events might mean the revision id to be changed
                this::extractReadableEntitlements,
                (Collection<ReadableEntitlement> entitlements) -> {
                    // Revision ids are gathered first so all contents are fetched in one
                    // getContentsByRevisionId call rather than one lookup per entitlement.
                    Collection<String> revisionIds = Helper.map(entitlements, entitlement -> entitlement.mRevisionId);
                    Map<String, Content> contentsMap = SaxLiveContentProvider.getInstance().getContentsByRevisionId(revisionIds);
                    Collection<Pair<ReadableEntitlement, Content>> downloadStatusCandidates = new ArrayList<>(revisionIds.size());
                    // Entitlements whose revision id has no stored content are dropped, because
                    // saveDownloadStatuses dereferences the content when an in-library entitlement
                    // already has a download status.
                    for (ReadableEntitlement entitlement : entitlements) {
                        final Content content = contentsMap.get(entitlement.mRevisionId);
                        if (content != null) {
                            downloadStatusCandidates.add(new Pair<>(entitlement, content));
                        }
                    }
                    saveDownloadStatuses(downloadStatusCandidates);
                });

    }

    /**
     * Returns the payload of a ChangedEntitlementEvent and null for any other event.
     */
    private ReadableEntitlement extractReadableEntitlements(LibrarySyncEvent event) {
        if (event instanceof ChangedEntitlementEvent) {
            return ((ChangedEntitlementEvent)event).get();
        }
        return null;
    }


    /**
     * Sorts each entitlement's revision id into a pause set or a remove set based on its current
     * download status, then applies both sets. A null status counts the same as NOT_IN_QUEUE. Both
     * sets are HashSets, so a revision id that appears in several pairs is acted on once per set.
     */
    final void saveDownloadStatuses(Collection<Pair<ReadableEntitlement, Content>> addedAndChangedEntitlements) {
        Collection<String> pausedDownloads = new HashSet<>(addedAndChangedEntitlements.size());
        Collection<String> deletedDownloads = new HashSet<>();

        for (Pair<ReadableEntitlement, Content> pair : addedAndChangedEntitlements) {
            ReadableEntitlement entitlement = pair.first;
            Content content = pair.second;
            DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(entitlement.mRevisionId, true);
            boolean noDownloadStatus = downloadStatus == DownloadStatus.NOT_IN_QUEUE || downloadStatus == null;
            // An entitlement that left the library only needs cleanup when something is queued or
            // downloaded for it; with no status there is nothing to remove.
            if (!entitlement.isInLibrary()) {
                if (!noDownloadStatus) {
                    deletedDownloads.add(entitlement.mRevisionId);
                }
            } else {
                // In-library entitlements with no status go into the paused set, as do volumes
                // whose download is complete or active at a different EPUB level than the one now
                // required.
                if (noDownloadStatus) {
                    pausedDownloads.add(entitlement.mRevisionId);
                } else if (content.getType() == ContentType.Volume && (downloadStatus == DownloadStatus.COMPLETE || downloadStatus == DownloadStatus.ACTIVE)) {
                    // Example: a highest existing level of 2 while getEpubLevelToDownload returns
                    // 3 for the entitlement's accessibility puts the revision id in the paused
                    // set, while equal levels leave the download alone.
                    int currentEpubLevel = EPubUtil.getInstance().getHighestExistingEPubLevel(entitlement.mRevisionId);
                    int epubLevelToDownload = EPubUtil.getInstance().getEpubLevelToDownload((Volume)content, entitlement.mAccessibility);
                    if (epubLevelToDownload != currentEpubLevel) {
                        //make sense to pause the download
                        pausedDownloads.add(entitlement.mRevisionId);
                    }
                }
            }
        }

        // Pauses go out as one batch call before removals, which are issued one revision id at a
        // time through removeDownload.
        DownloadManager.getInstance().pauseDownloads(pausedDownloads, false);
        Helper.forEach(deletedDownloads, DownloadManager.getInstance()::removeDownload);
    }


    /**
     * The bound method reference evaluates EntitlementsDbProvider.getInstance() once when the
     * collector is built, so the saver keeps writing to that instance.
     */
    SyncEventCollectorAndSaver<ReadableEntitlement> createNewEntitlementSaver() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractNewReadableEntitlements, //
                                                 EntitlementsDbProvider.getInstance()::saveEntitlements );
    }

    /**
     * The cast to ReadableEntitlementHoldingEvent runs only after the NewEntitlementEvent check,
     * so every other event falls through to null.
     */
    private ReadableEntitlement extractNewReadableEntitlements(LibrarySyncEvent event) {
        if (event instanceof NewEntitlementEvent) {
            return ((ReadableEntitlementHoldingEvent)event).getEntitlement();
        } else {
            return null;
        }
    }

    /**
     * Besides storing the changed entitlements, the saver moves stored content from each old
     * revision id to the new one, so later downloads use the updated ids.
     */
    SyncEventCollectorAndSaver<ReadableEntitlement> createChangedEntitlementSaver() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractChangedReadableEntitlement, //
                                                 changedReadableEntitlements -> { //will both update revisionids later used in downloads and update the db
                                                     Collection<String> entitlementIds = Helper.map(changedReadableEntitlements, entitlement -> entitlement.mId);
                                                     // The old entitlements must be read before
                                                     // saveEntitlements below overwrites them; otherwise
                                                     // the previous revision ids would be lost.
                                                     Map<String, ReadableEntitlement> oldEntitlementsMap = EntitlementsDbProvider.getInstance().getEntitlementsByEntitlementIds(entitlementIds);
                                                     // When the lookup returns null, revision-id
                                                     // remapping is skipped entirely, but the changed
                                                     // entitlements are still saved.
                                                     if (oldEntitlementsMap != null) { //if null will not update revision ids
                                                         List<Pair<String, String>> oldRevisionIdToNewRevisionIds = new ArrayList<>();
                                                         for (ReadableEntitlement changedReadableEntitlement : changedReadableEntitlements) {
                                                             ReadableEntitlement oldEntitlement = oldEntitlementsMap.get(changedReadableEntitlement.mId);
                                                             // An entitlement id with no local record cannot be
                                                             // remapped; it is logged and skipped here, yet still
                                                             // saved by the call after the block.
                                                             if (oldEntitlement != null) {
                                                                 String oldRevisionId = oldEntitlement.mRevisionId;
                                                                 oldRevisionIdToNewRevisionIds.add(new Pair<>(oldRevisionId, changedReadableEntitlement.mRevisionId));
                                                             } else {
                                                                 Log.e("LibrarySync", "ChangedEntitlement event with no local entitlement for entitlementId: " + changedReadableEntitlement.mId);
                                                             }
                                                         }
                                                         // Example: an entitlement stored with revision r1
                                                         // that arrives with revision r2 adds the pair (r1,
                                                         // r2), which is applied to the stored content in
                                                         // this single batch call.
                                                         SaxLiveContentProvider.getInstance().updateContentRevisionIds(oldRevisionIdToNewRevisionIds);
                                                     }
                                                     EntitlementsDbProvider.getInstance().saveEntitlements(changedReadableEntitlements);
                                                 } );
    }

    /**
     * Accepts only ChangedEntitlementEvent; the entitlement it returns feeds the revision-id
     * remapping saver above.
     */
    private ReadableEntitlement extractChangedReadableEntitlement(LibrarySyncEvent event) {
        if (event instanceof ChangedEntitlementEvent) {
            return ((ChangedEntitlementEvent)event).getEntitlement();
        } else {
            return null;
        }
    }

    /**
     * Collects entitlement ids from DeleteEntitlementEvent and deletes them from the entitlements
     * database in one call.
     */
    SyncEventCollectorAndSaver<String> createEntitlementDeleter() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractDeletedEntitlementIds, //
                                                 EntitlementsDbProvider.getInstance()::deleteEntitlementsByEntitlementId );
    }

    private String extractDeletedEntitlementIds(LibrarySyncEvent event) {
        if (event instanceof DeleteEntitlementEvent) {
            return ((DeleteEntitlementEvent)event).get();
        } else {
            return null;
        }
    }

    /**
     * Accepts any ContentHoldingEvent, so every event type carrying content is saved through
     * saveContents in one batch.
     */
    SyncEventCollectorAndSaver<Content> createContentsSaver() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractContents, //
                                                 SaxLiveContentProvider.getInstance()::saveContents );
    }

    private Content extractContents(LibrarySyncEvent event) {
        if (event instanceof ContentHoldingEvent) {
            return ((ContentHoldingEvent)event).getContent();
        } else {
            return null;
        }
    }

    /**
     * Tags are saved with one call per tag, whereas createTagsDeleter passes its ids as one
     * collection.
     */
    SyncEventCollectorAndSaver<Tag> createTagSaver() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractTag, //
                                                 tags -> Helper.forEach(tags, TagsProvider.getInstance()::saveTag) );
    }

    /**
     * Only NewOrChangedTagEvent produces a tag, so new and changed tags share the same saveTag
     * path.
     */
    private Tag extractTag(LibrarySyncEvent event) {
        if (event instanceof NewOrChangedTagEvent) {
            return ((NewOrChangedTagEvent)event).get();
        } else {
            return null;
        }
    }

    /**
     * Collects tag ids from DeletedTagEvent and removes them with a single deleteTags call.
     */
    SyncEventCollectorAndSaver<String> createTagsDeleter() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractTagId, //
                                                 TagsProvider.getInstance()::deleteTags );
    }

    private String extractTagId(LibrarySyncEvent event) {
        if (event instanceof DeletedTagEvent) {
            return ((DeletedTagEvent)event).get();
        } else {
            return null;
        }
    }

    /**
     * Routes reading states from ReadingStateHoldingEvent through saveReadingStates, which adjusts
     * them before storage.
     */
    SyncEventCollectorAndSaver<TypedReadingState> createReadingStateSaver() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractReadingState, //
                                                 this::saveReadingStates );
    }

    private TypedReadingState extractReadingState(LibrarySyncEvent event) {
        if (event instanceof ReadingStateHoldingEvent) {
            return ((ReadingStateHoldingEvent)event).getReadingState();
        } else {
            return null;
        }
    }

    /**
     * Subscription entitlements are saved individually through
     * SubscriptionProvider.saveEntitlement.
     */
    SyncEventCollectorAndSaver<BookSubscriptionEntitlement> createBookSubscriptionSaver() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractBookSubscription, //
                                                 entitlements -> Helper.forEach(entitlements, SubscriptionProvider.getInstance()::saveEntitlement) );
    }

    private BookSubscriptionEntitlement extractBookSubscription(LibrarySyncEvent event) {
        if (event instanceof SubscriptionHoldingEvent) {
            return ((SubscriptionHoldingEvent)event).getSubscription();
        } else {
            return null;
        }
    }

    /**
     * The wildcard return type hides the item type; the collected Price objects reach savePrices
     * as one collection.
     */
    SyncEventCollectorAndSaver<?> createPricesSaver() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractPrice, //
                                                 PriceProvider.getInstance()::savePrices );
    }

    private Price extractPrice(LibrarySyncEvent event) {
        if (event instanceof PriceHoldingEvent) {
            return ((PriceHoldingEvent)event).getPrice();
        } else {
            return null;
        }
    }

    /**
     * The saver passes qualifying content ids to pauseDownloads; its candidates come only from
     * ChangedContentEvent.
     */
    SyncEventCollectorAndSaver<Content> createConvertiblePreviewsUndownloader() {
        return new SyncEventCollectorAndSaver<>( //
                                                 this::extractConvertiblePreviewOriginals, //
                                                 this::undownloadConvertiblePreviews );
    }

    /**
     * Only ChangedContentEvent is accepted, though the content is read through the
     * ContentHoldingEvent interface.
     */
    private Content extractConvertiblePreviewOriginals(LibrarySyncEvent event) {
        if (event instanceof ChangedContentEvent) {
            return ((ContentHoldingEvent)event).getContent();
        } else {
            return null;
        }
    }

    /**
     * Each reading state builds its own bookmark. KoboSpan bookmarks are collected for saving,
     * while AFLocation states get a fresh StatusInfo and are treated as magazine content. The
     * content type defaults to Volume and changes to Magazine only in that branch, which changes
     * the first-tag check below.
     */
    final void saveReadingStates(Collection<TypedReadingState> readingStates) {
        Collection<Bookmark> bookmarks = new ArrayList<>();
        for (TypedReadingState readingState : readingStates) {
            ReadingState rs = readingState.getReadingState();
            Bookmark bookmark = rs.buildBookmark();
            ContentType contentType = ContentType.Volume;
            if (bookmark != null && bookmark.getType() == BookmarkType.KoboSpan) {
                bookmarks.add(bookmark);
            } else if ( (bookmark != null && bookmark.getType() == BookmarkType.AFLocation) || readingState.getType() == BookmarkType.AFLocation) {
                //magazines do not need bookmarks here
                rs.mStatusInfo = new StatusInfo();
                contentType = ContentType.Magazine;
            }

            // Outside the AFLocation branch, mStatusInfo must already be non-null. An undefined
            // status is inferred from the bookmark: one with a chapter path that is not at the
            // content type's first tag means Reading. No bookmark, an empty chapter path, or a
            // first-tag position means ReadyToRead.
            if (rs.mStatusInfo.mReadingStatus == ReadingStatus.Undefined) {
                if (bookmark != null && (!TextUtils.isEmpty(bookmark.getChapterPath())) && (!BookmarkHelper.isFirstTag(contentType, bookmark.getTagId()))) {
                    // content partially read
                    rs.mStatusInfo.mReadingStatus = ReadingStatus.Reading;
                } else {
                    rs.mStatusInfo.mReadingStatus = ReadingStatus.ReadyToRead;
                }
                rs.mStatusInfo.mDateLastModified = 0L; // 0 is used as a way to tell that this is not a valid state
            }
        }

        // Reading states are stored before bookmarks, and both go out as single batch calls after
        // every state in the collection has been adjusted.
        ReadingStateDbProvider.getInstance().saveReadingStates(Helper.map(readingStates, TypedReadingState::getReadingState));
        BookmarkProvider.getInstance().saveBookmarks(bookmarks);
    }

    /**
     * Pauses downloads of changed contents whose highest existing EPUB level is below 3 and which
     * the user can obtain through a subscription. For example, level 2 plus subscription access
     * adds the content id, while level 3 or higher, or no subscription route, leaves it alone. Ids
     * go into a HashSet so duplicates collapse before the single pauseDownloads call.
     */
    final void undownloadConvertiblePreviews(Collection<Content> previewsWhichSupposedlyMightChange) {
        Collection<String> ids = new HashSet<>(previewsWhichSupposedlyMightChange.size());
        for (Content content : previewsWhichSupposedlyMightChange) {
            if (EPubUtil.getInstance().getHighestExistingEPubLevel(content.getId()) < 3
                    && SubscriptionProvider.getInstance().canUserObtainViaSubscription(content)) {
                ids.add(content.getId());
            }
        }
        DownloadManager.getInstance().pauseDownloads(ids, false);
    }

}
