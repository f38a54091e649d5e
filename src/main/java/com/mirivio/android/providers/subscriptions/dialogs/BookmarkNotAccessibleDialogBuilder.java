/*
 * Shows a three-button dialog (open preview, cancel, renew subscription) with the
 * bookmark-not-accessible title and message, for one library item and its subscription
 * entitlement. The constructor captures everything the buttons need. show() builds the labels and
 * two actions, then posts the dialog to the UI thread. The preview action rewinds and saves the
 * item's bookmark before running the caller's open-book callback. The renew action opens the
 * purchase page for the entitlement's subscription and tier.
 */
package com.mirivio.android.providers.subscriptions.dialogs;

import android.app.Activity;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.BaseDialog;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.tw.R;

final class BookmarkNotAccessibleDialogBuilder {
    private final Activity mActivity;
    private final LibraryItem<Content> mLibraryItem;
    private final BookSubscriptionEntitlement mSubsEntitlement;
    private final Runnable mOpenBookRunnable;

    BookmarkNotAccessibleDialogBuilder(Activity activity, LibraryItem<Content> libraryItem, BookSubscriptionEntitlement entitlement, Runnable openBookRunnable) {
        mActivity = activity;
        mLibraryItem = libraryItem;
        mSubsEntitlement = entitlement;
        mOpenBookRunnable = openBookRunnable;
    }

    void show() {
        String title = mActivity.getString(R.string.bookmark_not_accessible_dialog_title);
        String message = SubscriptionUtils.getStringWithSubName(R.string.bookmark_not_accessible_dialog_message);
        String openPreviewBtn = mActivity.getString(R.string.open_preview);
        String renewSubBtn = SubscriptionUtils.getStringWithSubName(R.string.renew_subscription_camel);
        String cancelBtn = mActivity.getString(R.string.cancel_camelcase);

        Runnable openPreviewRunnable = getOpenPreviewAction();
        Runnable renewSubRunnable = getRenewAction();
        // On a device where Application.isKoboAndNotZeusLauncher() is true, dismissing the dialog
        // also finishes the activity.
        boolean shouldFinishActivityOnDismiss = Application.isKoboAndNotZeusLauncher();
        // Buttons map in order: preview is first, cancel second with a null action (it only closes
        // the dialog), renew third.
        final BaseDialog dialog = DialogFactory.getThreeButtonDialog(mActivity, title, message, openPreviewBtn, cancelBtn, renewSubBtn, openPreviewRunnable, null, renewSubRunnable, true, null, shouldFinishActivityOnDismiss);

        // The dialog is built on the calling thread but shown through runOnUiThread, so show() may
        // be called from a background thread.
        mActivity.runOnUiThread(() -> dialog.show(mActivity));
    }

    private Runnable getOpenPreviewAction() {
        return () -> {
            // Resetting comes first so that the bookmark saved on the next line, and then opened
            // by the callback, is the first page.
            mLibraryItem.resetBookmarkToFirstPage();
            BookmarkProvider.getInstance().saveBookmark(mLibraryItem.getBookmark(), mLibraryItem.isPreview());
            mOpenBookRunnable.run();
        };
    }

    private Runnable getRenewAction() {
        return () -> PurchaseHelper.INSTANCE.launchPurchaseSubscriptionPage(mActivity, mSubsEntitlement.mSubscriptionId, mSubsEntitlement.mTierId, mLibraryItem.getId());
    }
}
