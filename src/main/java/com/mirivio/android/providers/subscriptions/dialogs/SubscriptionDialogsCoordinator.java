/*
 * Decides whether opening a volume must be interrupted by a bookmark-not-accessible dialog, and
 * owns a DialogTriggersHandler whose triggers are started and stopped through this object.
 * showDialogIfBookmarkIsNotAccessible returns false at the first check that lets the book open
 * normally: non-volume content, no inactive subscription covering the volume, no library item or a
 * non-preview item, or a bookmark that is still reachable. Otherwise it shows the dialog and
 * returns true.
 */
package com.mirivio.android.providers.subscriptions.dialogs;

import android.app.Activity;
import android.content.Context;

import com.mirivio.android.content.ChapterState;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.util.EPubUtil;

public final class SubscriptionDialogsCoordinator {

    private final DialogTriggersHandler mTriggersHandler;

    public SubscriptionDialogsCoordinator(Context context) {
        mTriggersHandler = new DialogTriggersHandler(context);
    }

    public void startDialogTriggers() {
        mTriggersHandler.startTriggers();
    }

    public void stopDialogTriggers() {
        mTriggersHandler.stopTriggers();
    }

    /**
     * This method never runs openBookRunnable itself; on true it is handed to the dialog builder,
     * so the caller must not also open the book.
     */
    public static boolean showDialogIfBookmarkIsNotAccessible(Content content, Activity context, Runnable openBookRunnable) {
        if (content.getType() != ContentType.Volume) {
            return false;
        }

        BookSubscriptionEntitlement subsEntitlement = SubscriptionProvider.getInstance().getBookSubscriptionEntitlement(false);
        if (!hasApplicableInactiveSub((Volume) content, subsEntitlement)) { // normal book or active subscription book
            return false;
        }

        LibraryItem<Content> item = SaxLiveContentProvider.getInstance().getLibraryItem(content);
        if (item == null || !item.isPreview()) {
            return false;
        }

        if (isBookmarkAccessible((Volume) content, item)) {
            return false;
        }

        new BookmarkNotAccessibleDialogBuilder(context, item, subsEntitlement, openBookRunnable).show();
        return true;
    }

    /**
     * True only when an entitlement exists, is inactive, and its cross-revision id is among the
     * volume's applicable subscriptions; a null entitlement gives false.
     */
    private static boolean hasApplicableInactiveSub(Volume content, BookSubscriptionEntitlement subsEntitlement) {
        return (subsEntitlement != null && subsEntitlement.isInactive()) &&
                content.getApplicableSubscriptions().contains(subsEntitlement.mCrossRevisionId);
    }

    private static boolean isBookmarkAccessible(Volume content, LibraryItem<Content> item) {
        Bookmark bookmark = item.getBookmark();
        // A missing chapter number is treated as chapter 0.
        int chapterNumber = bookmark.getChapterNumber() == null ? 0 : bookmark.getChapterNumber();

        // A bookmark at the start is always reachable; otherwise its chapter must be unlocked in
        // the preview, e.g. a bookmark in a locked chapter 5 gives false and the dialog is shown.
        return !bookmark.notAtStart() || (EPubUtil.getInstance().getChapterState(content.getEPubInfo(), item.isPreview(), chapterNumber) == ChapterState.unlocked);
    }
}
