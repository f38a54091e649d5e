/*
 * Coordinates recommendation loading for the paging fragment and receives the loader's start and
 * finish callbacks. onActivityCreated must run first: it builds the pages, registers the receiver,
 * starts a load and subscribes to sync events. onDestroy undoes the receiver and the subscription.
 * Broadcasts either remove one recommendation in place or set the loader's dirty flag, and
 * refreshes run only while the fragment's window has focus.
 */
package com.mirivio.android.recommendations;

import android.content.Intent;
import android.text.TextUtils;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.api.onestore.sync.components.updates.SubscriptionHoldingEvent;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.SessionManager;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

final class RecommendationsPresenter implements RecommendationsLoadListener {
    private static final String TAG = RecommendationsPresenter.class.getSimpleName();

    private final RecommendationsPagingFragment mFragment;
    private final RecommendationsLoader mLoader = new RecommendationsLoader(this);

    /**
     * Kept so the stream can be cancelled on destroy or before resubscribing.
     */
    private Subscription mSubscriptionStatusSubscription;

    RecommendationsPresenter(RecommendationsPagingFragment pagingFragment) {
        mFragment = pagingFragment;
    }

    void onActivityCreated() {
        addFragments();
        mFragment.registerReceiver();
        // Passes false here, unlike onSyncClicked, which passes true.
        mLoader.loadRecommendations(false);
        subscribeToSubscriptionStatusChanges();
    }

    void onResume() {
        // Gives a dirty flag set by broadcasts that arrived while the window lacked focus a chance
        // to trigger a refresh.
        refreshIfNeeded();
    }

    public void onDestroy() {
        mFragment.unregisterReceiver();
        RxHelper.unsubscribe(mSubscriptionStatusSubscription);
    }

    /**
     * Clears the pages before adding them, so a rebuild after a subscription event does not
     * duplicate pages. The second page and the tab strip appear only when subscriptions are
     * available and the user is subscribed; otherwise there is one page and no strip.
     */
    private void addFragments() {
        mFragment.removeFragments();
        mFragment.addFragment(MainNavType.ALL_RECOMMENDATIONS);
        if (SubscriptionProvider.getInstance().areSubsAvailable()
                && SubscriptionProvider.getInstance().isUserSubscribed()) {
            mFragment.addFragment(MainNavType.SUBSCRIPTION_RECOMMENDATIONS);
            mFragment.showTagStrip();
        } else {
            mFragment.hideTabStrip();
        }
    }

    private void subscribeToSubscriptionStatusChanges() {
        // Cancels any earlier subscription, so repeated calls do not stack listeners.
        RxHelper.unsubscribe(mSubscriptionStatusSubscription);
        // Each SubscriptionHoldingEvent rebuilds the pages on the main thread, because
        // addFragments touches the adapter and views.
        mSubscriptionStatusSubscription = LibrarySyncManager.INSTANCE.subscribeToEvents()
                .filter(event -> event instanceof SubscriptionHoldingEvent)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> addFragments(),
                        RxHelper.errorAction(TAG, "Error while re-adding recommendations fragments"));
    }

    void onNewBroadcast(Intent intent) {
        String action = intent.getAction();
        String removedRecId
                = intent.getStringExtra("REMOVED_RECOMMENDATION_ID_INTENT_PARAM");
        // A changed-recommendations broadcast with a non-empty removed ID is handled in place.
        // Without an ID it falls through to the reload path.
        if ("com.mirivio.android.tw.RecommendationsChangedAction".equals(action)
                && !TextUtils.isEmpty(removedRecId)) {
            mFragment.removeRecommendationById(removedRecId);
            mFragment.invalidateOptionsMenu();
        } else {
            // While a load is running, dirty is false whatever the action, and setRecsDirty(false)
            // overwrites any earlier flag. Otherwise only the five registered actions set it true.
            boolean dirty = !mLoader.areRecsBeingRetrieved()
                    && (SessionManager.LOGIN_ACTION.equals(action)
                            || LocalDataHelper.CLEAR_LOCAL_DATA_ACTION.equals(action)
                            || "com.mirivio.android.tw.LibrarySyncFinishedAction".equals(action)
                            || "com.mirivio.android.tw.RecommendationsChangedAction".equals(action)
                            || "com.mirivio.android.tw.BookAddedToLibrary".equals(action));
            mLoader.setRecsDirty(dirty);
            refreshIfNeeded();
        }
    }

    private void refreshIfNeeded() {
        // Skipped without window focus; onResume retries.
        if (mFragment.hasFocus()) {
            mLoader.refreshIfDirty();
        }
    }

    boolean shouldEnableSyncOption() {
        return !mLoader.areRecsBeingRetrieved();
    }

    void onSyncClicked() {
        mLoader.loadRecommendations(true);
    }

    @Override
    public void onLoadStart() {
        // Invalidating the menu makes prepareOptionsMenu disable sync while loading.
        mFragment.invalidateOptionsMenu();
        mFragment.showLoadingStates();
    }

    @Override
    public void onLoadFinish(Iterable<Recommendation> recommendations) {
        // Invalidating again re-enables sync now that retrieval has ended.
        mFragment.invalidateOptionsMenu();
        mFragment.addRecommendations(recommendations);
        mFragment.hideLoadingStates();
    }
}
