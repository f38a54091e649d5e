/*
 * Builds a pager with one shelf page per id from the subclass's shelf list, and ties a
 * pull-to-refresh layout to the library sync. onActivityCreated reuses shelf fragments the
 * fragment manager still holds, or makes new ones, and adds them to the adapter once. A broadcast
 * receiver registered there and unregistered in onDetach lets shelves show or clear the spinner.
 * Each pull replaces the current sync subscription, which onDestroy releases. Page changes update
 * the refresh state, the options menu, analytics and the fragment observer.
 */
package com.mirivio.android.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.library.AuthorCardViewShelfFragment;
import com.mirivio.android.library.CardViewShelfFragment;
import com.mirivio.android.library.MagazineCardViewShelfFragment;
import com.mirivio.android.library.SeriesCardViewShelfFragment;
import com.mirivio.android.library.ShelfFragment;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.tags.DefaultTagIds;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

public abstract class ShelfPagingFragment extends AbstractMainNavFragmentPager {

    /**
     * SHOW_REFRESHING only affects this pager when its SHELF_ID extra is one of getShelfIdList's
     * ids. The setRefreshing call is posted to the layout so it runs on the view's queue.
     * ON_FINISHED_REFRESHING goes through onFinishedRefreshing, which may keep the spinner on.
     */
    private final BroadcastReceiver pullToRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ON_FINISHED_REFRESHING":
                    onFinishedRefreshing();
                    break;
                case "SHOW_REFRESHING":
                    String shelfId = intent.getStringExtra("SHELF_ID");
                    if (getShelfIdList().contains(shelfId)) {
                        mPullToRefreshLayout.post(() -> mPullToRefreshLayout.setRefreshing(true));
                    }
                    break;
            }
        }
    };
    /**
     * Holds the sync started by the latest pull; a new pull unsubscribes it before replacing it.
     */
    protected Subscription mLibrarySyncSubscription;
    /**
     * Stays null until the first onActivityCreated builds it, so a later call does not add
     * duplicate pages to the adapter.
     */
    private List<ShelfFragment> mShelfFragments;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("ON_FINISHED_REFRESHING");
        receiverFilter.addAction("SHOW_REFRESHING");
        getActivity().registerReceiver(pullToRefreshBroadcastReceiver, receiverFilter);

        // Clears any leftover spinner and enables the gesture only if the current page allows it.
        mPullToRefreshLayout.setEnabled(isPullToRefreshEnabled(mViewPager.getCurrentItem()));
        mPullToRefreshLayout.setRefreshing(false);

        if (mShelfFragments == null) {
            List<String> shelfIds = getShelfIdList();
            mShelfFragments = new ArrayList<>(shelfIds.size());
            for (String shelfId : shelfIds) {
                ShelfFragment fragment = null;
                // The shelf's name is the key for a fragment the manager may have restored, so it
                // is reused instead of duplicated.
                Shelf shelf = TagsProvider.getInstance().getDefaultShelf(shelfId);
                if (shelf != null) {
                    fragment = (ShelfFragment) getExistingMainNavFragment(shelf.getName());
                }

                // Magazines, authors and series get their own card fragments; any other id gets
                // the generic card shelf.
                if (fragment == null) {
                    if (shelfId.equals(DefaultTagIds.MAGAZINES_TAB)) {
                        fragment = new MagazineCardViewShelfFragment();
                    } else if(shelfId.equals(DefaultTagIds.AUTHORS_TAB)) {
                        fragment = new AuthorCardViewShelfFragment();
                    } else if (shelfId.equals(DefaultTagIds.SERIES_TAB)) {
                        fragment = new SeriesCardViewShelfFragment();
                    } else {
                        fragment = new CardViewShelfFragment();
                    }
                }
                // Reused and new fragments alike get both flags set to false, their shelf id and
                // this pager as parent, in that order, before joining the adapter.
                Bundle args = fragment.getArguments();
                args.putBoolean("RECEIVE_CUSTOM_SHELF_ACTIONS", false);
                args.putBoolean("ALLOW_OPTIONS_MENU_BUNDLE_PARAM", false);
                fragment.setShelf(shelfId, true);
                fragment.setParentFragment(this);
                mShelfFragments.add(fragment);
                getAdapter().addItem(fragment);
            }
        }

        // Only ShelfFragment pages start a sync. Status events become the spinner state:
        // SYNC_STARTED maps to true and any other status to false. So a STARTED event followed by
        // a finished one turns the spinner on, then off.
        mPullToRefreshLayout.setOnRefreshListener(() -> {
            MainNavFragment fragment = getAdapter().getItem(mViewPager.getCurrentItem());
            if (fragment instanceof ShelfFragment) {
                if (fragment.getTrackingEvent() != null) {
                    Analytics.trackManualSync(AnalyticsConstants.Origin.PullToRefresh, LibrarySyncManager.INSTANCE.getTimeSincePrevSync(), fragment.getTrackingEvent().getUrl());
                }
                // Drops the previous sync subscription so two pulls never drive the spinner at
                // once.
                RxHelper.unsubscribe(mLibrarySyncSubscription);
                mLibrarySyncSubscription = LibrarySyncManager.INSTANCE.doLibrarySyncWithErrorToast()
                        .filter(event -> event instanceof LibrarySyncStatusChangedEvent)
                        .cast(LibrarySyncStatusChangedEvent.class)
                        .doOnNext(syncEvent -> {
                            // A finished sync gives the subclass a chance to show its first-time
                            // experience.
                            if (syncEvent.isFinished()) {
                                showFTE();
                            }
                        })
                        .map(syncEvent -> syncEvent.get())
                        .map(syncStatus -> syncStatus == LibrarySyncStatus.SYNC_STARTED)
                        .compose(RxHelper.getAsyncToUiTransformer())
                        .subscribe(mPullToRefreshLayout::setRefreshing, RxHelper.errorAction(ShelfPagingFragment.class.getSimpleName(), "Error doing library sync"));
            }
        });

        mPullToRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mPullToRefreshLayout.setSize(SwipeRefreshLayout.LARGE);

        mSlidingTabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // The gesture is off while a page swipe is in progress and is turned back on only
                // when scrolling is idle and the page allows it.
                mPullToRefreshLayout.setEnabled(state == ViewPager.SCROLL_STATE_IDLE && isPullToRefreshEnabled(mViewPager.getCurrentItem()));
            }
            @Override
            public void onPageSelected(int position) {
                mPullToRefreshLayout.setEnabled(isPullToRefreshEnabled(position));
                // Rebuilding the menu makes prepareOptionsMenu run for the newly selected page.
                getActivity().invalidateOptionsMenu();
                Analytics.trackPageView(mViewPagerAdapter.getItem(position).getTrackingEvent());
                MainNavFragment fragment = getAdapter().getItem(position);
                FragmentChangeObserver.INSTANCE.updateFragmentShowing(fragment);
            }

        });

        showFTE();
    }

    MainNavFragment getExistingMainNavFragment(String tag) {
        // The tag is built from the pager's id and the name's hashCode, the same way the adapter
        // tags its pages.
        String tagString = BaseFragmentPagerAdapter.getFragmentTag(mViewPager.getId(), tag.hashCode());
        return (MainNavFragment) getFragmentManager().findFragmentByTag(tagString);
    }

    /**
     * The default allows refresh on every page; subclasses can turn it off by position.
     */
    protected boolean isPullToRefreshEnabled(int pagerPosition) {
        return true;
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onActivityCreated, so no broadcast reaches a detached
        // pager.
        getKoboActivity().unregisterBroadcastReceivers(pullToRefreshBroadcastReceiver);
        super.onDetach();
    }

    private void onFinishedRefreshing() {
        // The spinner stays on while a sync runs or any shelf is loading; a later
        // ON_FINISHED_REFRESHING clears it. For example, with two shelves and one still loading,
        // the first broadcast leaves it spinning.
        if (!LibrarySyncManager.INSTANCE.isSyncInProgress() && !areFragmentsLoading() && getActivity() != null) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns true at the first shelf that is loading; an empty list gives false.
     */
    private boolean areFragmentsLoading() {
        for (ShelfFragment fragment : mShelfFragments) {
            if (fragment.isLoading()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        LibrarySyncManager.INSTANCE.doLibrarySyncIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pull-to-refresh sync so its callbacks cannot touch the layout after
        // destruction.
        RxHelper.unsubscribe(mLibrarySyncSubscription);
    }

    @Override
    protected void prepareOptionsMenu(MainNavFragment fragment, Menu menu) {
        super.prepareOptionsMenu(fragment, menu);
        // These four items are hidden for every page, after the parent has prepared the menu.
        menu.findItem(R.id.library_sort_menu_item).setVisible(false);
        menu.findItem(R.id.grid_view_type_menu_item).setVisible(false);
        menu.findItem(R.id.list_view_type_menu_item).setVisible(false);
        menu.findItem(R.id.rate_kobo_menu_item).setVisible(false);
    }

    protected abstract String getItemId(int pos);
    /**
     * The order of this list sets the page order, and the receiver checks SHELF_ID against it.
     */
    protected abstract List<String> getShelfIdList();
    protected abstract void showFTE();
}
