/*
 * Adds store content to the user's library and decides whether to queue, pause or skip its
 * download. Public entry points check library membership and anonymity, then go through
 * addBookToLibrary, which picks handleHasNeededEpubLevel for content already downloaded far
 * enough, or handleNeedToDownload otherwise. Both paths build on
 * addContentAndSendExistingBookmark, which registers the item through addNewLibraryItem and then
 * re-sends any saved bookmark. Web-store additions instead wait for the first successful library
 * sync and act on the synced library item. Results reach the caller through toasts and the
 * context's handler.
 */
package com.mirivio.android.helpers.adder;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.RxHelper;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Stateless singleton; the private constructor leaves INSTANCE as the only way to reach these
 * methods.
 */
public final class BookAdder {

    /**
     * Label passed to RxHelper.errorAction so stream errors from every add path are logged under
     * this class name.
     */
    private static final String TAG = BookAdder.class.getSimpleName();

    public static final BookAdder INSTANCE = new BookAdder();

    /**
     * Content already in the library gets an error dialog and nothing else; anything else goes on
     * to the anonymity and mobile-data checks.
     */
    public void addBookOrShowErrorDialog(AddContentToLibraryContext addContentToLibraryContext) {
        if (AddUtils.isInLibrary(addContentToLibraryContext)) {
            DialogFactory.getErrorDialog(addContentToLibraryContext.getContext(),
                                         addContentToLibraryContext.getContext().getString(R.string.you_have_already_bookmarked_this_book)).show(addContentToLibraryContext.getContext());
            return;
        }
        addBookWith3gConfirmationDialog(addContentToLibraryContext);
    }

    /**
     * Silent variant: no dialog when already present, and the caller's download flag is replaced
     * by the Wi-Fi state, so on mobile data the item is added with downloading off and no
     * mobile-data prompt.
     */
    public void addBookIfNotInLibrary(AddContentToLibraryContext addContentToLibraryContext) {
        if (!AddUtils.isInLibrary(addContentToLibraryContext)) {
            addBookToLibrary(new AddContentContextBuilder(addContentToLibraryContext).shouldDownload(ConnectionUtil.INSTANCE.isWifiConnected()).build());
        }
    }

    /**
     * Anonymous users are sent to sign-in before anything is added. When a download is wanted, the
     * first callback adds with download on and the second adds a copy of the context with download
     * off, so declining still adds the book.
     */
    public void addBookWith3gConfirmationDialog(AddContentToLibraryContext addContentToLibraryContext) {
        if (UserProvider.getInstance().isAnonymousUser()) {
            signIn(addContentToLibraryContext);
        } else if (addContentToLibraryContext.shouldDownload()) {
            UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(addContentToLibraryContext.getContext(),
                    () -> addBookToLibrary(addContentToLibraryContext),
                    () -> addBookToLibrary(new AddContentContextBuilder(addContentToLibraryContext).shouldDownload(false).build()),
                    DownloadType.BOOK);
        } else {
            addBookToLibrary(addContentToLibraryContext);
        }
    }

    /**
     * The anonymity check is repeated here because addBookIfNotInLibrary and the dialog callbacks
     * reach this method without passing through addBookWith3gConfirmationDialog. Demo builds
     * return before any change.
     */
    private void addBookToLibrary(AddContentToLibraryContext addContentToLibraryContext) {
        if(DemoHelper.isDemoVersion()) {
            return;
        }
        if (UserProvider.getInstance().isAnonymousUser()) {
            signIn(addContentToLibraryContext);
            return;
        }
        if (!AddUtils.isInLibrary(addContentToLibraryContext)) {
            if (AddUtils.hasNeededLevel(addContentToLibraryContext)) {
                // The already-downloaded path only shows a toast when the context asks for one, so
                // the flag is forced on here; handleNeedToDownload decides its toast in
                // getToastMessage instead.
                handleHasNeededEpubLevel(new AddContentContextBuilder(addContentToLibraryContext).shouldShowToast(true).build());
            } else {
                handleNeedToDownload(addContentToLibraryContext);
            }
        } else {
            // Items already in the library are not registered again; only their download is queued
            // or paused.
            downloadContent(addContentToLibraryContext);
        }
    }

    /**
     * The map step runs on the io thread set by subscribeOn upstream, and only the toast is moved
     * to the main thread. If the server call reports false, the filter in addNewLibraryItem emits
     * nothing, so neither the handler nor a toast is reached.
     */
    private void handleNeedToDownload(AddContentToLibraryContext addContentToLibraryContext) {
        addContentAndSendExistingBookmark(addContentToLibraryContext.getContent())
            .map(entitlement -> {
                // Starts as the caller's context and is replaced only when the item turns out to
                // have full access.
                AddContentToLibraryContext actualContext = addContentToLibraryContext;

                if (entitlement != null) {
                    Content content = actualContext.getContent();
                    LibraryItem<Content> libraryItem = SaxLiveContentProvider.getInstance().getLibraryItem(content);
                    AddUtils.trackContentAdded(libraryItem);

                    if (!UserProvider.getInstance().isAnonymousUser() && libraryItem != null) {
                        Analytics.trackAddFreeContent(content.getId(), libraryItem.isPreview(), content.getType());
                    }

                    // A null item or null accessibility counts as not full. Full access raises the
                    // download level to 3; downloadContent ignores the level, so the raised value
                    // matters for the toast text built in getToastMessage.
                    boolean isFullAccessibility = libraryItem != null && libraryItem.getAccessibility() != null &&
                            libraryItem.getAccessibility().isFullOrEquivalent();
                    if (isFullAccessibility) {
                        actualContext = new AddContentContextBuilder(actualContext).downloadLevel(3).build();
                    }
                    downloadContent(actualContext);
                }

                // The handler is told the outcome even when the entitlement is null, so the caller
                // learns of failures as well as successes.
                AddUtils.notifyHandler(entitlement != null, actualContext.getHandler());
                // The pair carries the entitlement and the possibly upgraded context to
                // getToastMessage, where a null entitlement selects a failure message.
                return Pair.create(entitlement, actualContext);
            })
            .map(this::getToastMessage)
            .filter(message -> !TextUtils.isEmpty(message))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(message -> UIHelper.INSTANCE.showMessageToast(message, Toast.LENGTH_LONG),
                    RxHelper.errorAction(TAG, "Error while adding content"));
    }

    /**
     * Registers already-downloaded content on an io thread and reports on the main thread. Success
     * needs a non-null entitlement that is also marked in library; a returned entitlement that is
     * not in the library still counts as failure.
     */
    private void handleHasNeededEpubLevel(AddContentToLibraryContext addContentToLibraryContext) {
        addPreviouslyDownloadedBookToLibrary(addContentToLibraryContext.getContent())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(entitlement -> {
                boolean success = entitlement != null && entitlement.isInLibrary();
                if (addContentToLibraryContext.shouldShowToast()) {
                    if (entitlement != null && addContentToLibraryContext.getContent() instanceof Volume) {
                        // For a Volume the toast text uses the epub level computed from the
                        // entitlement's accessibility rather than the level the caller passed in.
                        int epubLevelToDownload = EPubUtil.getInstance().getEpubLevelToDownload((Volume) addContentToLibraryContext.getContent(), entitlement.mAccessibility);
                        AddContentToLibraryContext newAddContentToLibraryContext = new AddContentContextBuilder(addContentToLibraryContext).downloadLevel(epubLevelToDownload).build();
                        AddUtils.showToast(success, newAddContentToLibraryContext);
                    } else {
                        AddUtils.showToast(success, addContentToLibraryContext);
                    }
                }
                AddUtils.notifyHandler(success, addContentToLibraryContext.getHandler());
            }, RxHelper.errorAction(TAG, "Error while adding content"));
    }

    /**
     * Builds a sign-in dialog that carries the content id, a resume action and the caller's
     * handler, so the add can continue after the user signs in.
     */
    private void signIn(AddContentToLibraryContext addContentToLibraryContext) {
        int messageID;
        // Level 3 picks the full-book wording; every other level, including 0, picks the preview
        // wording.
        if (addContentToLibraryContext.getDownloadLevel() == 3) {
            messageID = R.string.join_kobo_body_save_full;
        } else {
            messageID = R.string.join_kobo_body_save_preview;
        }

        // Action to resume after sign-in: full download for level 3, sample download otherwise
        int action = addContentToLibraryContext.getDownloadLevel() == 3 ? 224 : 219;

        DialogFactory.getSignInDialog(addContentToLibraryContext.getContext(),
                addContentToLibraryContext.getContext().getString(messageID),
                addContentToLibraryContext.getContent().getId(),
                action,
                addContentToLibraryContext.getHandler(),
                null,
                null).show(addContentToLibraryContext.getContext());
    }

    /**
     * The shouldDownload flag alone picks between queueing and pausing; the magazine flag is read
     * from the type of the inner content returned by getContent().
     */
    private void downloadContent(AddContentToLibraryContext addContentToLibraryContext) {
        if (addContentToLibraryContext.shouldDownload()) {
            DownloadManager.getInstance().queueDownload(addContentToLibraryContext.getContent().getId(),
                    addContentToLibraryContext.getContent().getContent().getType() == ContentType.Magazine, false);
        } else {
            DownloadManager.getInstance().pauseDownload(addContentToLibraryContext.getContent().getId(), true);
        }
    }

    /**
     * Purchased and non-purchased web-store additions take the same path: nothing is added
     * locally, and the item is picked up from the next library sync.
     */
    public void addPurchasedBookToLibraryFromWebStore(String volumeID, Activity context) {
        doLibrarySync(volumeID, context);
    }

    public void addBookToLibraryFromWebStore(String volumeID, Activity context) {
        doLibrarySync(volumeID, context);
    }

    /**
     * The sync runs only when storage is available; otherwise the given storage message is shown
     * and nothing starts.
     */
    private void doLibrarySync(String volumeID, Activity context) {
        UIHelper.INSTANCE.runIfStorageAvailable(() -> {
                    // takeFirst runs the listener once, on the first status event that reports a
                    // successful finish, then unsubscribes; if the sync never finishes
                    // successfully the listener never runs. observeOn moves the listener's
                    // database work off the main thread.
                    LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible()
                            .observeOn(Schedulers.io())
                            .takeFirst(event -> event instanceof LibrarySyncStatusChangedEvent &&
                                    ((LibrarySyncStatusChangedEvent) event).isFinishedSuccessfully())
                            .subscribe(getSyncFinishedListener(volumeID),
                                    RxHelper.errorAction(TAG, "Error while adding content")
                            );
                },
                context, context.getString(R.string.usb_storage_message_for_adding_book), false);
    }

    /**
     * Looks the volume up after sync and does nothing if it is missing or the user is anonymous.
     * Only purchased items are queued, with the third queueDownload argument set to true, unlike
     * downloadContent.
     */
    private Action1<LibrarySyncEvent<?>> getSyncFinishedListener(String volumeID) {
        return event -> {
            LibraryItem<Content> libraryItem = SaxLiveContentProvider.getInstance().getLibraryItem(volumeID);
            if (libraryItem != null && !UserProvider.getInstance().isAnonymousUser()) {
                SaxLiveContentProvider.getInstance().sendBookmark(libraryItem.getBookmark(), libraryItem.getEntitlementId());
                AddUtils.trackContentAdded(libraryItem);
                if (PriceProvider.getInstance().isFree(volumeID)) {
                    Analytics.trackAddFreeContent(volumeID, libraryItem.isPreview(), libraryItem.getContent().getType());
                }
                if (libraryItem.isPreview()) {
                    Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.ADD_PREVIEW);
                }
                boolean shouldDownload = libraryItem.isPurchased();
                boolean isMagazine = libraryItem.getContent().getType() == ContentType.Magazine;
                if (shouldDownload) {
                    DownloadManager.getInstance().queueDownload(libraryItem.getId(), isMagazine, true);
                }
            }
        };
    }

    /**
     * Content already downloaded to the needed level and not yet in the library is registered
     * through handleHasNeededEpubLevel; there the toast depends on the caller's shouldShowToast,
     * since it is not forced on as in addBookToLibrary.
     */
    public void addPurchasedIssue(AddContentToLibraryContext addContentToLibraryContext) {
        String id = addContentToLibraryContext.getContent().getId();
        if (AddUtils.hasNeededLevel(addContentToLibraryContext) && !AddUtils.isInLibrary(addContentToLibraryContext)) {
            handleHasNeededEpubLevel(addContentToLibraryContext);
        } else {
            // Every other case refreshes screens and recent volumes, offers the download behind
            // the mobile-data check and records the add, without calling the server.
            ActivitiesManager.INSTANCE.broadcastScreenRefreshFromLocal();
            CurrentReadHelper.getInstance().onMostRecentlyTouchedVolumesChanged();
            if (addContentToLibraryContext.shouldDownload()) {
                UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(addContentToLibraryContext.getContext(),
                        () -> DownloadManager.getInstance().queueDownload(id, addContentToLibraryContext.getContent().getType() == ContentType.Magazine),
                        () -> DownloadManager.getInstance().pauseDownload(id, true),
                        DownloadType.BOOK);
            }
            LibraryItem<Content> libraryItem = SaxLiveContentProvider.getInstance().getLibraryItem(addContentToLibraryContext.getContent());
            AddUtils.trackContentAdded(libraryItem);
        }
    }

    private Observable<ReadableEntitlement> addContentAndSendExistingBookmark(Content content) {

        // subscribeOn sits before doOnNext, so the bookmark lookup, send and save also run on the
        // io thread.
        return addNewLibraryItem(content.getId())
                .subscribeOn(Schedulers.io())
                .doOnNext(entitlement -> {
                    if (entitlement != null) {
                        Bookmark bookmark = BookmarkProvider.getInstance().getBookmark(entitlement.mId);
                        if (bookmark != null) {
                            // The stored bookmark is given the current standard date, then sent
                            // and saved again locally, with the preview flag taken from the
                            // entitlement.
                            bookmark = new BookmarkBuilder(bookmark).date(DateUtil.getStandardDate()).build();
                            SaxLiveContentProvider.getInstance().sendBookmark(bookmark, entitlement.mId);
                            BookmarkProvider.getInstance().saveBookmark(bookmark, entitlement.isPreview());
                        }
                    }
                });
    }

    /**
     * Returns the entitlement for the content once it is registered, or null when registration did
     * not lead to one.
     */
    private Observable<ReadableEntitlement> addNewLibraryItem(String contentId) {
        Observable<ReadableEntitlement> observable;

        if (SaxLiveContentProvider.getInstance().isOnlineAndAuthenticated()) {
            // fromCallable defers the server call until subscription. A false result is filtered
            // out, so the stream completes empty; a true result waits for the library sync and
            // reads the local entitlement only when the sync reports the content as added.
            observable = Observable.fromCallable(() -> OneStore.getInstance().addNewLibraryItem(contentId))
                    .filter(added -> added)
                    .flatMap(added -> LibrarySyncManager.INSTANCE.doLibrarySyncAndTrackContentsAdded(contentId)
                            .map(contentAdded -> contentAdded ? EntitlementsDbProvider.getInstance().getEntitlementByContentId(contentId) : null));
        } else {
            // Offline: mark the local entitlement as not yet sent so it is synced later
            ReadableEntitlement entitlement = EntitlementsDbProvider.getInstance().getEntitlementByContentId(contentId);
            // Unlike the online branch, this lookup and save run as soon as addNewLibraryItem is
            // called, on the caller's thread, before any subscribeOn applies.
            if (entitlement != null) {
                entitlement.mIsSentToServer = false;
                EntitlementsDbProvider.getInstance().saveEntitlement(entitlement);
            }

            // Emits null when no local entitlement exists, which downstream code treats as
            // failure.
            observable = Observable.just(entitlement);
        }
        return observable;
    }

    /**
     * Public and cold: nothing is registered until a caller subscribes. Any non-null entitlement
     * marks the download complete, while tracking also needs the entitlement to be in the library
     * and the library item to be found.
     */
    public Observable<ReadableEntitlement> addPreviouslyDownloadedBookToLibrary(Content content) {
        return addContentAndSendExistingBookmark(content)
                .doOnNext(entitlement -> {
                    if (entitlement != null) {
                        DownloadManager.getInstance().completeDownload(content.getId());
                        if (entitlement.isInLibrary()) {
                            LibraryItem<Content> libraryItem = SaxLiveContentProvider.getInstance().getLibraryItem(content);
                            if (libraryItem != null) {
                                AddUtils.trackContentAdded(libraryItem);
                            }
                        }
                    }
                });
    }

    /**
     * Example: a null entitlement while connected gives the bookmarking-failed text, and a null
     * entitlement offline gives the offline failure text. A non-null entitlement builds the text
     * from the title, download level and download flag, and an empty result is dropped by the
     * filter in handleNeedToDownload.
     */
    final String getToastMessage(Pair<ReadableEntitlement, AddContentToLibraryContext> pair) {
        String message;
        if (pair.first == null) {
            message = LiveContentRepository.getInstance().isConnected() ?
                    Application.getContext().getString(R.string.bookmarking_failed) :
                    Application.getContext().getString(R.string.add_book_failed_offline);
        } else {
            AddContentToLibraryContext newAddContentToLibraryContext = pair.second;
            message = AddUtils.getContentAddedToastText(newAddContentToLibraryContext.getContent().getTitle(), newAddContentToLibraryContext.getDownloadLevel(), newAddContentToLibraryContext.shouldDownload());
        }
        return message;
    }

    private BookAdder() {

    }
}
