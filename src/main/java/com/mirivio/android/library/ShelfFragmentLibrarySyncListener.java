/*
 * Collects library sync events and hands them to a shelf fragment in batches. call() pushes each
 * event into a PublishSubject. The subject is lifted through BufferUntil with a boundary predicate
 * and delivers each batch on the Android main thread. handleEvent reacts at once to sync-status
 * and subscription events and folds content, entitlement and reading-state events into four id
 * sets. It then calls the fragment's handleSync once per batch. Stream errors go to an RxHelper
 * error action tagged with the class name.
 */
package com.mirivio.android.library;

import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.TypedReadingState;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ChangedContentEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.DeleteEntitlementEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.EndOfPageEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadableEntitlementHoldingEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadingStateHoldingEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.SubscriptionHoldingEvent;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.util.RxHelper;

import java.util.Collection;
import java.util.HashSet;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

final class ShelfFragmentLibrarySyncListener implements Action1<LibrarySyncEvent<?>> {

    /**
     * A PublishSubject passes on only events that arrive after subscription; the constructor
     * subscribes at once.
     */
    private final Subject<LibrarySyncEvent<?>, LibrarySyncEvent<?>> mBufferingQueue = PublishSubject.create();

    private final ShelfFragment mFragment;

    ShelfFragmentLibrarySyncListener(ShelfFragment fragment) {
        mFragment = fragment;

        mBufferingQueue
                .lift(new BufferUntil<LibrarySyncEvent<?>>(getBufferingBoundaryPredicate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::handleEvent,
                        RxHelper.errorAction(
                                ShelfFragmentLibrarySyncListener.class.getSimpleName(),
                                "Error handling library sync event"
                        )
                );
    }

    @Override
    public void call(LibrarySyncEvent<?> syncEvent) {
        // Events may arrive on any thread; they are handled on the main thread.
        mBufferingQueue.onNext(syncEvent);
    }

    final void handleEvent(Iterable<LibrarySyncEvent<?>> events) {
        // Hash sets merge repeated ids within a batch, so each id reaches handleSync once.
        Collection<String> addedAndChangedContents = new HashSet<>();
        Collection<String> removedContent = new HashSet<>();
        Collection<String> addedEntitlementIds = new HashSet<>();
        Collection<String> removedEntitlementIds = new HashSet<>();

        for (LibrarySyncEvent<?> event : events) {
            if (event instanceof LibrarySyncStatusChangedEvent) {
                // Status and subscription events act immediately, in batch order, before
                // handleSync runs at the end of the loop.
                onSyncFinished(((LibrarySyncStatusChangedEvent) event).get());
            } else if (event instanceof SubscriptionHoldingEvent) {
                mFragment.handleSubscriptionStatusChange();
            } else if (event instanceof ChangedContentEvent) {
                addedAndChangedContents.add(((ChangedContentEvent) event).get().getId());
            } else if (event instanceof ReadableEntitlementHoldingEvent) {
                ReadableEntitlement entitlement = ((ReadableEntitlementHoldingEvent) event).getEntitlement();
                // An entitlement's revision id counts as added or changed while it is in the
                // library, and as removed otherwise.
                if (entitlement.isInLibrary()) {
                    addedAndChangedContents.add(entitlement.mRevisionId);
                } else {
                    removedContent.add(entitlement.mRevisionId);
                }
            } else if (event instanceof ReadingStateHoldingEvent) {
                TypedReadingState readingState = ((ReadingStateHoldingEvent)event).getReadingState();
                // A reading-state event carrying no state is skipped.
                if (readingState != null) {
                    addedEntitlementIds.add(readingState.getReadingState().mEntitlementId);
                }
            } else if (event instanceof DeleteEntitlementEvent) {
                removedEntitlementIds.add(((DeleteEntitlementEvent) event).get());
            }
        }
        // Called for every batch, even when all four sets are empty.
        mFragment.handleSync(addedAndChangedContents, removedContent, addedEntitlementIds, removedEntitlementIds);
    }

    private void onSyncFinished(LibrarySyncStatus syncResult) {
        // The error dialog shows only when the sync failed, no valid library data is stored, and
        // the activity is currently displayed. The spinner is hidden in every case.
        if (syncResult == LibrarySyncStatus.SYNC_FINISHED_ERROR && !SettingsProvider.BooleanPrefs.SETTINGS_DATABASE_HAS_VALID_LIBRARY_DATA.get() && ((KoboActivity)mFragment.getActivity()).isCurrentlyDisplayed()) {
            mFragment.showLibrarySyncErrorDialog(this);
        }
        mFragment.hideSpinner();
    }

    private Func1<LibrarySyncEvent<?>, Boolean> getBufferingBoundaryPredicate() {
        // Flush the buffer on a sync-finished or end-of-page event, but only while the fragment isn't loading
        return (event) -> {
            boolean isSyncEndEvent = event instanceof LibrarySyncStatusChangedEvent && ((LibrarySyncStatusChangedEvent) event).isFinished();
            boolean isEndOfPageEvent = event instanceof EndOfPageEvent;
            // While the fragment is loading, no event is a boundary, so events keep accumulating
            // until a boundary event arrives after loading ends.
            return !mFragment.isLoading() && (isSyncEndEvent || isEndOfPageEvent);
        };
    }
}
