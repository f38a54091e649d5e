/*
 * Static helpers for library items: finishing a book, removing it from the library or the device,
 * opening an instant preview, and creating entitlements with their reading state. Background work
 * runs on the RxJava io scheduler or in async tasks, and dialogs and navigation happen in the
 * tasks' post-execute callbacks. loadInstantPreview joins the pieces: when content has no library
 * item it builds a transient preview entitlement and stores it through saveLibraryItem, then uses
 * isOpenable to choose between opening the volume at once and queuing a download first. The class
 * keeps no state of its own; it works through provider singletons.
 */
package com.mirivio.android.helpers;

import android.app.Activity;
import android.app.Dialog;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.ContentProviderException;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementStatus;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.StatusInfo;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.api.onestore.responses.products.Period;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tasks.DeleteItemTask;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.RxHelper;

import java.util.UUID;

import rx.Completable;
import rx.Observable;
import rx.schedulers.Schedulers;

public class BookHelper {

    /**
     * Looks up the library item for the content id and hands it to the generic overload.
     */
    static public void markAsFinished(final SaxLiveContentProvider contentProvider, final String contentId, final boolean sendUnsentBookmarks) {
        final LibraryItem libraryItem = contentProvider.getLibraryItem(contentId);
        markAsFinished(contentProvider, libraryItem, sendUnsentBookmarks);
    }

    /**
     * Closes the content and, when the flag is set, then sends unsent entitlements, all on the io
     * scheduler so the caller does not wait; errors go to RxHelper's subscriber with a message.
     * The reward call below runs on the caller's thread right after subscribing, without waiting
     * for the close.
     */
    static public <T extends Content> void markAsFinished(final SaxLiveContentProvider contentProvider, final LibraryItem<T> libraryItem, final boolean sendUnsentBookmarks) {

        final T content = libraryItem.getContent();

        // An empty observable completes at once, so andThen adds no step when the flag is false.
        final Observable<?> sendUnsentEntitlements = sendUnsentBookmarks ?
                Completable.fromAction(() -> SaxLiveContentProvider.getInstance().sendUnsentEntitlements())
                        .toObservable()
                : Observable.empty();

        // andThen starts the send only after closeContent completes; if closing throws, the send
        // is skipped and the error reaches the subscriber.
        Completable.fromAction(() -> contentProvider.closeContent(libraryItem))
                .andThen(sendUnsentEntitlements)
                .subscribeOn(Schedulers.io())
                .subscribe(RxHelper.emptySafeSubscriber(BookHelper.class.getSimpleName(), "Error while closing content"));

        //Apply Rakuten reward for finish book content (if content is not sideloaded)
        if (!content.isSideloaded()) {
            // Sideloaded content gets no finish-book reward.
            RakutenDelegateProvider.getRakutenRewardDelegate().enableFinishBookReward(content.getId());
        }

    }

    /**
     * Resolves the content by id, then deletes it through the private overload.
     */
    static public void removeBookFromLibrary(final KoboActivity activity, final SaxLiveContentProvider contentProvider, final String contentID, final Runnable onSuccess, final Runnable onFailure) {
        final Content content = contentProvider.getContent(contentID);

        removeBookFromLibrary(activity, content, onSuccess, onFailure);
    }

    static private void removeBookFromLibrary(final KoboActivity activity, final ListItem item, final Runnable onSuccess, final Runnable onFailure) {
        new DeleteItemTask(activity, item.getId(), onSuccess, onFailure).executeIfConnected();
    }

    /**
     * Archives the content in a background task, then runs the callback in onPostExecute. A null
     * item skips archiving, but the callback still runs, so it must not be null.
     */
    static public void removeBookFromDevice(final ListItem content, final Runnable onPostExecutionRunner) {
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                if (content != null) {
                    SaxLiveContentProvider.getInstance().archiveContent(content.getId());
                }
            }

            @Override
            protected void onPostExecute() {
                super.onPostExecute();
                onPostExecutionRunner.run();
            }
        }.submit();
    }

    /**
     * Open content with page loading screen
     */
    public static void loadInstantPreview(final Activity activity, final String contentId) {
        Analytics.trackInstantPreviewViewed(contentId);
        // Fields carry state between callbacks: the dialog shown in onPreExecute and the download
        // type chosen in createResult, used later by the download dialogs.
        new AsyncResultTask<Volume>() {
            private Dialog progressDialog;

            private DownloadType downloadType; //declare it is an instant preview so we can get the correct prices and options.

            @Override
            protected void onPreExecute() {
                progressDialog = UIHelper.INSTANCE.createPleaseWaitProgressDialog(activity);
                progressDialog.show();
            }

            @Override
            protected Volume createResult() {
                Volume volume = null;

                // A task cancelled before this point returns null, which onPostExecute reports
                // through its error dialogs.
                if (!isCancelled()) {
                    try {
                        // Free content is downloaded as a full book, anything else as a preview.
                        downloadType = PriceProvider.getInstance().isFree(contentId) ? DownloadType.BOOK : DownloadType.PREVIEW;
                        final LibraryItem<Content> libraryItem = SaxLiveContentProvider.getInstance().getLibraryItem(contentId, true);
                        // An existing library item is reused; only Volume content produces a
                        // result, and other types leave the result null.
                        if (libraryItem != null) {
                            final Content content = libraryItem.getContent();
                            if (content instanceof Volume) {
                                volume = (Volume) content;
                            }
                        } else {
                            //create an entitlement for the preview
                            final Content content = SaxLiveContentProvider.getInstance().getContent(contentId);
                            // With no library item, a volume gets a transient preview entitlement
                            // with a random id, a library item built from it and the bookmark
                            // stored under that id, all saved before the volume is returned;
                            // non-volume content yields null.
                            if (content.getType() == ContentType.Volume) {
                                //Create an entitlement
                                final ReadableEntitlement entitlement = createInstantPreviewEntitlement(content);

                                final Bookmark bookmark = BookmarkProvider.getInstance().getBookmark(entitlement.mId);

                                final LibraryItem<Content> newLibraryItem = LibraryItem.createLibraryItem(content, entitlement, bookmark, null);
                                saveLibraryItem(newLibraryItem, entitlement, ReadingStatus.Undefined);

                                volume = (Volume) content;
                            }
                        }
                    } catch (final ContentProviderException e) {
                        // A provider failure becomes a null result and so takes the same error
                        // path as cancellation.
                        volume = null;
                    }
                }
                return volume;
            }

            @Override
            protected void onPostExecute(final Volume volume) {
                // The progress dialog is closed first so it does not stay on top of an error
                // dialog or the next screen.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A null result shows the connection error when offline and the book loading error
                // otherwise, and nothing is opened.
                if (volume == null) {//did not do well or user has pushed back button
                    if (!ConnectionUtil.INSTANCE.isConnected()) {
                        DialogFactory.getConnectionErrorDialog(activity, null).show(activity);
                    } else {
                        DialogFactory.getBookLoadingError(activity, contentId, false).show(activity);
                    }
                    return;
                }

                try {
                    // Openable content opens at once; otherwise, when online, a download is queued
                    // and the preview loading page launched.
                    if (isOpenable(contentId)) {
                        NavigationHelper.INSTANCE.loadContent(activity, volume, null);
                    } else {
                        final DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(contentId);

                        if (!ConnectionUtil.INSTANCE.isConnected()) {
                            DialogFactory.getConnectionErrorDialog(activity, null).show(activity);
                        } else if (downloadStatus.isInProgress() || downloadStatus.isResumable()) {
                            UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(activity, () -> {
                                DownloadManager.getInstance().queueDownload(contentId, false, true);
                                NavigationHelper.INSTANCE.launchPreviewLoadingPage(activity, volume);

                            }, null, downloadType);
                        } else {
                            UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(activity, () -> {

                                DownloadManager.getInstance().queueInstantDownload(contentId);
                                NavigationHelper.INSTANCE.launchPreviewLoadingPage(activity, volume);

                            }, null, downloadType);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while opening or queuing shows the book loading error instead
                    // of propagating.
                    DialogFactory.getBookLoadingError(activity, contentId, false).show(activity);
                }
            }

        }.submit();
    }

    /**
     * True when the download is complete, or when nothing is queued, no hidden download exists and
     * the highest existing EPub level is at least 2. For example, NOT_IN_QUEUE with no hidden
     * download and level 2 gives true; the same with level 1 gives false.
     */
    public static boolean isOpenable(final String contentID) {
        /**
         * If it's downloaded, we can resume it even if there's an error
         */
        if (DownloadManager.getInstance().isDownloadComplete(contentID)) {
            return true;
        }

        /** In some cases the download will not be in the queue, but yet
         *  we have already downloaded the preview. In this case, we can
         *  load the preview
         */
        return (DownloadManager.getInstance().getDownloadStatusForVolume(contentID) == DownloadStatus.NOT_IN_QUEUE
                && !DownloadManager.getInstance().containsHiddenDownload(contentID)
                && EPubUtil.getInstance().getHighestExistingEPubLevel(contentID) >= 2);

    }

    /**
     * Sends unsent entitlements on the io scheduler and returns before the send finishes; any
     * error goes to the subscriber rather than the caller.
     */
    public static void sendUnsyncedEntitlements() {
        Observable.fromCallable(() -> {
            SaxLiveContentProvider.getInstance().sendUnsentEntitlements();
            return null;
        })
                .subscribeOn(Schedulers.io())
                .subscribe(RxHelper.emptySafeSubscriber(BookHelper.class.getSimpleName(), "Error sending unsynced entitlements"));
    }


    /**
     * Sideloaded books get full access and a non-transient entitlement keyed by the product id.
     */
    public static ReadableEntitlement createSideloadedEntitlement(final String productId) {
        return createEntitlement(productId, ReadableEntitlementAccessibility.Full, false);
    }

    /**
     * Previews get preview access and a transient entitlement whose revision id is the content id.
     */
    public static ReadableEntitlement createInstantPreviewEntitlement(final Content content) {
        return createEntitlement(content.getId(), ReadableEntitlementAccessibility.Preview, true);
    }

    /**
     * Builds an active, unlocked, not-removed entitlement with a random UUID as its id and the
     * product id as its revision id. The active period runs from 0 to Long.MAX_VALUE, covering
     * every representable time, and mIsSentToServer is set true.
     */
    private static ReadableEntitlement createEntitlement(final String productId, final ReadableEntitlementAccessibility accessibility, final boolean isTransient) {
        final ReadableEntitlement entitlement = new ReadableEntitlement();
        entitlement.mId = UUID.randomUUID().toString();
        entitlement.mAccessibility = accessibility;
        entitlement.mRevisionId = productId;

        final Period activePeriod = new Period();
        activePeriod.mStartDate = 0;
        activePeriod.mEndDate = Long.MAX_VALUE;
        entitlement.mActivePeriod = activePeriod;
        entitlement.mIsRemoved = false;
        entitlement.mIsLocked = false;
        entitlement.mStatus = ReadableEntitlementStatus.Active;
        entitlement.mIsSentToServer = true;
        entitlement.mIsTransient = isTransient;

        return entitlement;
    }

    /**
     * Creates a fresh reading state for the entitlement, then saves the entitlement, the reading
     * state, the content and the bookmark. The last-modified date and the priority timestamp come
     * from a single DateUtil.getStandardDate() reading, so they match; the start and finish times
     * and the start count begin at zero.
     */
    public static void saveLibraryItem(LibraryItem<Content> libraryItem, ReadableEntitlement entitlement, ReadingStatus readingStatus) {
        StatusInfo statusInfo = new StatusInfo();
        long currentSystemTime = DateUtil.getStandardDate();
        statusInfo.mDateLastModified = currentSystemTime;
        statusInfo.mLastTimeFinished = 0L;
        statusInfo.mLastTimeStartedReading = 0L;
        statusInfo.mTimesStartedReading = 0;
        statusInfo.mReadingStatus = readingStatus;

        ReadingState readingState = new ReadingState();
        readingState.mEntitlementId = entitlement.mId;
        readingState.mStatusInfo = statusInfo;
        readingState.mPriorityTimestamp = currentSystemTime;


        // A null reading status leaves the library item's status unchanged but is still stored in
        // the reading state.
        if (statusInfo.mReadingStatus != null) {
            libraryItem.setReadingStatus(statusInfo.mReadingStatus);
        }

        // The four saves run one after another with no rollback, so a failure part-way through
        // leaves the earlier saves in place.
        EntitlementsDbProvider.getInstance().saveEntitlement(entitlement);
        ReadingStateDbProvider.getInstance().saveReadingState(readingState);
        SaxLiveContentProvider.getInstance().saveContent(libraryItem.getContent());
        BookmarkProvider.getInstance().saveBookmark(libraryItem.getBookmark(), libraryItem.isPreview());
    }

}
