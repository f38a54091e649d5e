/*
 * When the content supports cloud bookmarking, waits for a library sync to deliver this item's
 * reading state, then reads the synced bookmark. If that bookmark is newer than the local one and
 * points elsewhere, it goes to a listener, either directly or through a dialog. The listener is
 * given the bookmark through setRemoteBookmark first and acts on it only when confirm is called.
 */
package com.mirivio.android.reading.common;

import android.text.TextUtils;
import android.widget.Toast;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadingStateSyncEvent;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class BookmarkSyncer<T extends Content> {
    private final AbstractContentViewer<T> viewer;
    private UseRemoteBookmarkConfirmationListener listener;
    /**
     * Holds the pending sync pipeline; sync() unsubscribes it before storing a new one, so at most
     * one wait runs at a time.
     */
    private Subscription subscription;

    /**
     * The listener is kept only for content that supports cloud bookmarking; sync() does nothing
     * for other content.
     */
    BookmarkSyncer(AbstractContentViewer<T> viewer, UseRemoteBookmarkConfirmationListener listener) {
        if (viewer == null) {
            throw new IllegalArgumentException("BookmarkSyncer requires a valid AbstractContentViewer");
        }
        this.viewer = viewer;
        if (this.viewer.getContent().supportsCloudBookmarking()) {
            this.listener = listener;
        }
    }

    public void sync() {
        if (this.viewer.getContent().supportsCloudBookmarking()) {
            final String entitlementId = viewer.getDataManager().getLibraryItem().getEntitlementId();
            RxHelper.unsubscribe(subscription);
            // The bookmark lookup runs before observeOn, on the thread that emits sync events;
            // only handleUpdatedBookmark runs on the main thread, and errors are logged rather
            // than thrown.
            subscription = LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible()
                    .map((LibrarySyncEvent librarySyncEvent) -> {
                        // An event maps to true if it is this item's reading-state update, matched
                        // by entitlement id, or a status change reporting a finished sync.
                        // takeFirst passes only the first true, so the bookmark is read once.
                        if (librarySyncEvent instanceof ReadingStateSyncEvent) {
                            // Did we sync my book?
                            return TextUtils.equals(((ReadingState) ((ReadingStateSyncEvent) librarySyncEvent).get()).mEntitlementId, entitlementId);
                        }
                        // Are we done with the sync in general?
                        return (librarySyncEvent instanceof LibrarySyncStatusChangedEvent)
                                && ((LibrarySyncStatusChangedEvent) librarySyncEvent).isFinished();
                    })
                    .takeFirst(readingStateReady -> readingStateReady) // Wait for a sync
                    .map(ignore -> BookmarkProvider.getInstance().getBookmark(entitlementId))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            remoteBookmark -> handleUpdatedBookmark(remoteBookmark),
                            RxHelper.errorAction(BookmarkSyncer.class.getSimpleName(), "Error while handling updated bookmark")
                    );
        }
    }

    /**
     * Nothing happens once the viewer is finishing. The remote bookmark wins only if it points
     * elsewhere and its date is strictly later; equal dates keep the local position.
     */
    final void handleUpdatedBookmark(Bookmark remoteBookmark) {
        if (!viewer.isFinishing()) {
            Bookmark localBookmark = viewer.getDataManager().getLibraryItem().getBookmark();
            if (!localBookmark.pointsToSamePlace(remoteBookmark)) {
                long localBookmarkDate = localBookmark.getDate();
                long remoteBookmarkDate = remoteBookmark.getDate();
                if (remoteBookmarkDate > localBookmarkDate) {
                    listener.setRemoteBookmark(remoteBookmark);
                    // A local date of 0 skips the dialog: local 0 and remote 1500 call
                    // confirm(false) with no toast, while local 1200 and remote 1500 show the
                    // dialog.
                    if (localBookmarkDate == 0) {
                        listener.confirm(false);
                    } else {
                        DialogFactory.getSyncToBookmarkDialog(viewer, listener).show(viewer);
                    }
                }
            }
        }
    }

    public interface UseRemoteBookmarkConfirmationListener {
        void setRemoteBookmark(Bookmark bookmark);
        void confirm(boolean showVisual);
    }

    /**
     * confirm forwards to onUseRemoteBookmarkConfirmed only after a non-null bookmark was set; the
     * default reaction is just the optional toast, and subclasses can override it to act on the
     * bookmark field.
     */
    public static abstract class BookmarkConfirmationListener
            implements BookmarkSyncer.UseRemoteBookmarkConfirmationListener {

        protected Bookmark bookmark;

        @Override
        public void setRemoteBookmark(Bookmark bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        public void confirm(boolean showVisual) {
            if (bookmark != null) {
                onUseRemoteBookmarkConfirmed(showVisual);
            }
        }

        protected void onUseRemoteBookmarkConfirmed(boolean showVisual) {
            if (showVisual) {
                Toast.makeText(Application.getContext(), R.string.bookmark_sync_confirmation_message,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
