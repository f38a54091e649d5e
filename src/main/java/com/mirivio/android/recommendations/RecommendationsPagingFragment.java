/*
 * Hosts the pager of recommendation pages and serves as the view that RecommendationsPresenter
 * drives through its package-private methods. Lifecycle callbacks and received broadcasts are
 * forwarded to the presenter. The presenter then calls back to build or clear pages, register the
 * receiver and show the tab strip. It also pushes loaded recommendations and loading state into
 * every page through visitFragments. The options menu combines a view-type delegate with a sync
 * item whose enabled state comes from the presenter.
 */
package com.mirivio.android.recommendations;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.ContextMenuDelegate;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.screens.AbstractMainNavFragmentPager;
import com.mirivio.android.screens.BaseFragmentPagerAdapter;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.screens.VolumeContextMenuDelegate;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.screens.nav.ViewTypeOptionsMenuDelegate;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.SessionManager;

import java.util.HashMap;
import java.util.Map;

import rx.functions.Action1;

public final class RecommendationsPagingFragment extends AbstractMainNavFragmentPager
        implements ViewTypeOptionsMenuDelegate.ViewTypeChangeListener {
    private static final String TAG = RecommendationsPagingFragment.class.getSimpleName();

    /**
     * Built at field initialisation with this fragment, so it exists before any lifecycle callback
     * forwards to it.
     */
    private final RecommendationsPresenter mPresenter = new RecommendationsPresenter(this);

    /**
     * Keeps one instance per MainNavType, so a rebuild by the presenter (removeFragments, then
     * addFragment again) reuses the same page objects instead of creating new ones.
     */
    private final Map<MainNavType, MainNavFragment> mFragmentCache = new HashMap<>(2);

    /**
     * Every matching broadcast goes straight to the presenter, which decides between removing one
     * recommendation and marking the list dirty.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPresenter.onNewBroadcast(intent);
        }
    };

    private final ViewTypeOptionsMenuDelegate mViewTypeOptionsMenuDelegate
            = new ViewTypeOptionsMenuDelegate(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Forwarded after super, so the presenter works on a fragment whose activity is already
        // created when it builds pages and registers the receiver.
        mPresenter.onActivityCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter unregisters the broadcast receiver and cancels its sync-event subscription
        // here.
        mPresenter.onDestroy();
    }

    /**
     * Appends the page for fragmentType to the adapter, creating it by reflection only on first
     * use. Arguments are set only at creation, so a cached page keeps the Bundle it got then.
     */
    void addFragment(MainNavType fragmentType) {
        try {
            MainNavFragment fragment = mFragmentCache.get(fragmentType);
            if (fragment == null) {
                fragment = (MainNavFragment) fragmentType.getMainNavClass().newInstance();
                mFragmentCache.put(fragmentType, fragment);
                Bundle args = new Bundle(1);
                args.putBoolean("ALLOW_OPTIONS_MENU_BUNDLE_PARAM", false);
                fragment.setArguments(args);
            }
            getAdapter().addItem(fragment);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "Error adding recommendations fragments to fragment pager", e);
        }
    }

    /**
     * Listens for the five actions that can change recommendations; all of them end up in
     * presenter.onNewBroadcast.
     */
    void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SessionManager.LOGIN_ACTION);
        filter.addAction(LocalDataHelper.CLEAR_LOCAL_DATA_ACTION);
        filter.addAction("com.mirivio.android.tw.BookAddedToLibrary");
        filter.addAction("com.mirivio.android.tw.RecommendationsChangedAction");
        filter.addAction("com.mirivio.android.tw.LibrarySyncFinishedAction");
        Helper.registerBroadcastReciever(getActivity(), mReceiver, filter);
    }

    void unregisterReceiver() {
        // The activity may already be gone by the time the presenter tears down, and then
        // unregistering is skipped.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Helper.unregisterBroadcastReceivers(activity, mReceiver);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recommendations_page_menu, menu);
    }

    @Override
    protected void prepareOptionsMenu(MainNavFragment fragment, Menu menu) {
        mViewTypeOptionsMenuDelegate.onPrepareOptionsMenu(menu);
        // Sync is disabled while the loader is retrieving; the presenter invalidates the menu at
        // load start and finish so this is re-evaluated.
        menu.findItem(R.id.sync_menu_item).setEnabled(mPresenter.shouldEnableSyncOption());
    }

    @Override
    public ContextMenuDelegate initContextMenuDelegate() {
        return new VolumeContextMenuDelegate(getKoboActivity(), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The view-type delegate gets the first chance; only items it does not handle can reach
        // the sync case, which returns true, while anything else returns false.
        boolean currentFragmentHandledSelection = mViewTypeOptionsMenuDelegate.onOptionsItemSelected(item);
        if (!currentFragmentHandledSelection) {
            switch (item.getItemId()) {
                case R.id.sync_menu_item:
                    mPresenter.onSyncClicked();
                    return true;
                default:
                    break;
            }
        }
        return currentFragmentHandledSelection;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The pager's fragments act on the intent (e.g. the taste profile thank-you).
        visitFragments(fragment -> fragment.setNewIntent(intent));
    }

    /**
     * Each page is cleared and then given the full list, replacing its contents. The update is
     * skipped when the fragment is not added, for example when a load finishes after it left its
     * activity.
     */
    void addRecommendations(Iterable<Recommendation> recommendations) {
        if (isAdded()) {
            visitFragments(fragment -> {
                fragment.clear();
                fragment.addAllRecs(recommendations);
            });
        }
    }

    void removeRecommendationById(String removedRecId) {
        visitFragments(fragment -> fragment.removeRecommendationById(removedRecId));
    }

    void showLoadingStates() {
        visitFragments(fragment -> fragment.showLoadingState());
    }

    void hideLoadingStates() {
        visitFragments(fragment -> fragment.hideLoadingState());
    }

    /**
     * Called by the presenter only when the subscription page is added as a second tab.
     */
    void showTagStrip() {
        mSlidingTabStrip.setVisibility(View.VISIBLE);
    }

    void hideTabStrip() {
        mSlidingTabStrip.setVisibility(View.GONE);
    }

    /**
     * Removes items from last to first, so each removal does not shift the positions still to be
     * visited.
     */
    void removeFragments() {
        BaseFragmentPagerAdapter<MainNavFragment> adapter = getAdapter();
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            adapter.removeItemByPosition(i);
        }
    }

    /**
     * Lets the presenter refresh only while the window is focused; it is false once detached.
     */
    boolean hasFocus() {
        Activity activity = getActivity();
        return activity != null && activity.hasWindowFocus();
    }

    void invalidateOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Casts every adapter item to AbstractRecommendationsFragment, so only such pages may be
     * added. The count is read once before the loop.
     */
    private void visitFragments(Action1<AbstractRecommendationsFragment> action) {
        int count = getAdapter().getCount();
        for (int i = 0; i < count; ++i) {
            AbstractRecommendationsFragment fragment
                    = (AbstractRecommendationsFragment) getAdapter().getItem(i);
            action.call(fragment);
        }
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.library_subnav_recommend);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.LIBRARY_RECOMMENDED;
    }

    @Override
    public void onViewTypeChanged(TabViewType newViewType) {
        // Each page receives the new view type.
        visitFragments(fragment -> fragment.onViewTypeChanged(newViewType));
    }
}
