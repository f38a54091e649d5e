/*
 * Decides in an Rx Single whether to show a subscription promotion footer, then shows or hides it
 * from the subscriber. The footer view is created on its first show and attached to the given
 * container. Its visibility stream then sets the scroll view's bottom padding, so the content can
 * scroll clear of the expanded footer. handleFooter can run more than once, and release drops both
 * Rx subscriptions.
 */
package com.mirivio.android.screens.home;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.mirivio.android.helpers.WebStoreHelper;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.ui.SubscriptionFooter;
import com.mirivio.android.util.RxHelper;

import rx.Single;
import rx.Subscription;

final class SubscriptionFooterHandler {
    private static final String TAG = SubscriptionFooterHandler.class.getSimpleName();

    private final Activity mActivity;
    private final FrameLayout mContainer;
    private final View mScrollView;
    /**
     * Subscription for the latest show-or-hide decision; cancelled in release.
     */
    private Subscription mSubscription;
    /**
     * Subscription to the footer's visibility stream, rebuilt on each show so only one padding
     * handler is active.
     */
    private Subscription mFooterVisibility;
    private SubscriptionFooter mSubscriptionFooter;

    SubscriptionFooterHandler(Activity activity, FrameLayout container, View scrollView) {
        mActivity = activity;
        mContainer = container;
        mScrollView = scrollView;
    }

    void handleFooter() {
        // fromCallable defers determineShouldShow until subscription. The result passes through
        // the helper transformer before the show or hide branch runs, and any error is logged
        // under TAG.
        mSubscription = Single.fromCallable(() -> determineShouldShow())
                .compose(RxHelper.getAsyncToUiSingleTransformer())
                .subscribe(shouldShowFooter -> {
                    if (shouldShowFooter) {
                        showFooter();
                    } else {
                        hideFooter();
                    }
                }, RxHelper.errorAction(TAG, "Error displaying subscription footer"));
    }

    void release() {
        RxHelper.unsubscribe(mSubscription);
        RxHelper.unsubscribe(mFooterVisibility);
    }

    /**
     * Bottom padding equals the footer's expanded height while it is visible, and zero otherwise.
     * The left, top and right padding are kept. This relies on the footer already existing, which
     * showFooter ensures before it subscribes to visibility changes.
     */
    final void handleScrollViewBottomPadding(boolean addPadding) {
        mScrollView.setPadding(mScrollView.getPaddingLeft(),
                mScrollView.getPaddingTop(),
                mScrollView.getPaddingRight(),
                addPadding ? mSubscriptionFooter.getExpandedHeight() : 0);

    }

    /**
     * All five checks must pass, and they are evaluated left to right with short-circuiting. The
     * user has not dismissed the footer, a library sync has succeeded, subscriptions are
     * available, there is no book subscription entitlement (null), and the subscription books page
     * URL is non-empty. The first failing check stops any further provider calls.
     */
    final boolean determineShouldShow() {
        return !SettingsProvider.BooleanPrefs.SETTINGS_HAS_DISMISSED_SUBSCRIPTION_FOOTER.get()
                && SettingsHelper.getInstance().hasCompletedSuccessfulLibrarySync()
                && SubscriptionProvider.getInstance().areSubsAvailable()
                && SubscriptionProvider.getInstance().getBookSubscriptionEntitlement(false) == null
                && !TextUtils.isEmpty(WebStoreHelper.INSTANCE.getSubscriptionBooksPageUrl());
    }

    private void showFooter() {
        if (mSubscriptionFooter == null) {
            prepareView();
        }

        subscribeToVisibilityChanges();

        mSubscriptionFooter.show();
    }

    private void subscribeToVisibilityChanges() {
        // Dropping the previous subscription first keeps repeated shows from stacking several
        // padding handlers on the same footer.
        RxHelper.unsubscribe(mFooterVisibility);
        mFooterVisibility = mSubscriptionFooter.visibilityChanges()
                .subscribe(visible -> handleScrollViewBottomPadding(visible), RxHelper.errorAction(TAG, "Error observing visibility changes"));
    }


    private void prepareView() {
        mSubscriptionFooter = new SubscriptionFooter(mActivity);
        mSubscriptionFooter.prepareAndAttachToContainer(mContainer);
    }

    private void hideFooter() {
        // Nothing to hide if the footer was never created; hide leaves it attached so a later show
        // reuses it.
        if (mSubscriptionFooter != null) {
            mSubscriptionFooter.hide();
        }
    }
}
