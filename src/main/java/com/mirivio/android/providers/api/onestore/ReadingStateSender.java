/*
 * Sends unsynced reading states to the server in batches of at most five, as synchronous PUT
 * calls, and returns the states whose batch failed. The constructor copies the states, then
 * sendAndReturnFailures filters them and divideAndSend consumes the list batch by batch. Sending
 * empties the list, so an instance is meant for a single use.
 */
package com.mirivio.android.providers.api.onestore;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingStates;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import retrofit2.Response;

final class ReadingStateSender {

    private static final String TAG = ReadingStateSender.class.getName();

    private static final int MAX_ITEMS_IN_REQUEST = 5;

    private final List<ReadingState> mStates;
    private final Collection<ReadingState> mFailedToSync = new ArrayList<>();

    private final OneStoreService mService;

    ReadingStateSender(Collection<ReadingState> readingStates, OneStoreService service) {
        // Copies into an ArrayList so that subList().clear() and iterator removal work. A null
        // input becomes the immutable empty list, which sendAndReturnFailures returns early before
        // any change is made.
        mStates = readingStates == null ? Collections.<ReadingState>emptyList() : new ArrayList<>(readingStates);
        mService = service;
    }

    Collection<ReadingState> sendAndReturnFailures() {
        if (mStates.isEmpty()) {
            return Collections.emptyList();
        }
        filterStates();
        divideAndSend();
        return Collections.unmodifiableCollection(mFailedToSync);
    }

    private void divideAndSend() {
        while (!mStates.isEmpty()) {
            // sub is a view of the list's head. The batch is copied before sending, then clearing
            // the view removes those entries from mStates. Twelve states give batches of 5, 5 and
            // 2.
            final List<ReadingState> sub = mStates.subList(0, Math.min(mStates.size(), MAX_ITEMS_IN_REQUEST));
            sendRequest(new ArrayList<>(sub));
            sub.clear();
        }
    }

    /**
     * Any non-2xx response or any exception marks every state in the batch as failed. There is no
     * retry here; the failures are returned to the caller.
     */
    private void sendRequest(Collection<ReadingState> states) {
        final Response<Void> response;
        try {
            final ReadingStates readingStates = new ReadingStates(states);
            response = mService.updateReadingState(readingStates, readingStates.getIdsForRequest()).execute();
            if (!response.isSuccessful()) {
                mFailedToSync.addAll(states);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while sending reading state update", e);
            mFailedToSync.addAll(states);
        }
    }

    private void filterStates() {
        final Iterator<ReadingState> iterator = mStates.iterator();
        while (iterator.hasNext()) {
            if (!shouldSync(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * A state is sent only when it is non-null, has an entitlement id, is not yet synced and
     * passes the bookmark check.
     */
    private boolean shouldSync(ReadingState readingState) {
        return readingState != null
                && readingState.mEntitlementId != null
                && isNotMagazineBookmark(readingState)
                && !readingState.mIsSynced;
    }

    private boolean isNotMagazineBookmark(ReadingState readingState) {
        // States with no bookmark pass. States with a bookmark pass only when its location type is
        // the one BookmarkType named here; any other type is dropped.
        return readingState.mCurrentBookmark == null
            || readingState.mCurrentBookmark.mLocation.mType == BookmarkType.KoboSpan;
    }
}
