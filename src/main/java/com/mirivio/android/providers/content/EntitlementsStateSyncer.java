/*
 * Pushes locally stored library changes to the OneStore service. sendUnsentEntitlements first adds
 * each unsent entitlement as a library item, then uploads unsent reading states, leaving out those
 * whose entitlement failed to add in that same pass. Only items the server accepted are marked as
 * synced, so the rest stay unsent for a later call. sendBookmark posts a single bookmark on the io
 * scheduler without waiting for the result.
 */
package com.mirivio.android.providers.content;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import rx.Completable;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

final class EntitlementsStateSyncer {
    private static final String TAG = EntitlementsStateSyncer.class.getSimpleName();

    /**
     * Supplies the work for sendBookmark, and the failures returned by the OneStore call are
     * discarded.
     */
    private static final class SendBookmarkAction implements Action0 {
        private final Bookmark bookmark;
        private final String entitlementId;

        SendBookmarkAction(Bookmark bookmark, String entitlementId) {
            this.bookmark = bookmark;
            this.entitlementId = entitlementId;
        }

        @Override
        public void call() {
            OneStore.getInstance().updateReadingStateAndReturnFailures(bookmark, entitlementId);
        }
    }

    /**
     * Maps an entitlement to its mId, which filterOutFailedToAdd compares against
     * ReadingState.mEntitlementId.
     */
    private static final class EntitlementIdMapper implements Func1<ReadableEntitlement, String> {
        EntitlementIdMapper() {
        }

        @Override
        public String call(ReadableEntitlement entitlement) {
            return entitlement.mId;
        }
    }

    static void sendBookmark(Bookmark bookmark, String entitlementId) {
        if (SaxLiveContentProvider.getInstance().isOnlineAndAuthenticated()) {
            // The subscribe() call has no handlers, so the caller returns at once and is never
            // told whether the upload worked.
            Completable.fromAction(new SendBookmarkAction(bookmark, entitlementId)).subscribeOn(Schedulers.io()).subscribe();
        }
    }

    static void sendUnsentEntitlements() {
        if (!SaxLiveContentProvider.getInstance().isOnlineAndAuthenticated() || DemoHelper.isDemoVersion() || !SettingsHelper.getInstance().hasCompletedSuccessfulLibrarySync()) {
            Log.d(TAG, "Cannot send unsent entitlements: offline, anonymous, demo version, or hasn't completed first successful library sync");
            return;
        }
        // Order matters here, because sendReadingStates needs the failed list produced by this
        // step to skip entitlements the server does not yet have.
        Collection<ReadableEntitlement> entitlementsFailedToAdd = sendEntitlements();
        sendReadingStates(entitlementsFailedToAdd);
    }

    private static Collection<ReadableEntitlement> sendEntitlements() {
        Collection<ReadableEntitlement> unsyncedEntitlements = EntitlementsDbProvider.getInstance().getUnsentEntitlements();
        if (unsyncedEntitlements == null || unsyncedEntitlements.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<ReadableEntitlement> addedEntitlements = new ArrayList<>(unsyncedEntitlements.size());
        for (ReadableEntitlement entitlement : unsyncedEntitlements) {
            // The calls run one at a time on the caller's thread, and a false return leaves the
            // entitlement unsent for a later sync.
            if (OneStore.getInstance().addNewLibraryItem(entitlement.mRevisionId)) {
                addedEntitlements.add(entitlement);
            }
        }
        EntitlementsDbProvider.getInstance().markAsSynced(addedEntitlements);
        // The failed set is everything unsent minus what was added, so 3 unsent with 2 added
        // leaves 1, and removeAll relies on ReadableEntitlement equality.
        Collection<ReadableEntitlement> failedEntitlements = new ArrayList<>(unsyncedEntitlements);
        failedEntitlements.removeAll(addedEntitlements);
        return failedEntitlements;
    }

    private static void sendReadingStates(Collection<ReadableEntitlement> entitlementsFailedToAdd) {
        Collection<ReadingState> unsyncedReadingStates = ReadingStateDbProvider.getInstance().getUnsentReadingStates();
        // Reading states are removed in place from the collection returned by
        // getUnsentReadingStates, so that collection must support Iterator.remove.
        filterOutFailedToAdd(unsyncedReadingStates, entitlementsFailedToAdd);
        Collection<ReadingState> failedReadingStates = OneStore.getInstance().updateReadingStateAndReturnFailures(unsyncedReadingStates);
        // What remains after removing the failures is exactly what the server accepted, and only
        // that is marked synced. Filtered-out states are not marked either, so they are retried
        // next time.
        unsyncedReadingStates.removeAll(failedReadingStates);
        ReadingStateDbProvider.getInstance().markAsSynced(unsyncedReadingStates);
    }

    private static void filterOutFailedToAdd(Iterable<ReadingState> readingStates, Collection<ReadableEntitlement> entitlementsFailedToAdd) {
        // The ids are collected once so that each reading state needs only one contains check.
        Collection<String> entitlementsFailedToAddIds = Helper.map(entitlementsFailedToAdd, new EntitlementIdMapper());
        Iterator<ReadingState> iterator = readingStates.iterator();
        while (iterator.hasNext()) {
            if (entitlementsFailedToAddIds.contains(iterator.next().mEntitlementId)) {
                iterator.remove();
            }
        }
    }

    private EntitlementsStateSyncer() {
    }
}
