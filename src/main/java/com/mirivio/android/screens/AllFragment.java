/*
 * Library "all items" pager built from a fixed list of shelf ids: books, authors, series, plus
 * magazines when the tags provider allows them. A custom shelf list fragment is put at position 0
 * only while the library has content, which shifts every other page by one; getItemId undoes that
 * shift when mapping positions to ids. In onStart the fragment is found or created, its presence
 * is rechecked, and a broadcast receiver is registered. That receiver rechecks presence whenever
 * library contents change, and onStop unregisters it.
 */
package com.mirivio.android.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.tags.DefaultTagIds;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.sideloading.ImportSideLoadedItemsTask;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.PullToRefreshLayout;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllFragment extends ShelfPagingFragment {

    /**
     * Fixed per instance; the magazines entry depends on the tags provider at construction time.
     */
    private final List<String> mShelfIdList;
    private CustomShelfListFragment mCustomShelfListFragment;
    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the fragment is
     * started.
     */
    private BroadcastReceiver mLibraryItemAddedRemovedReceiver;

    public AllFragment() {
        List<String> shelfIdList = new ArrayList<String>();
        shelfIdList.add(DefaultTagIds.BOOKS_TAB);
        shelfIdList.add(DefaultTagIds.AUTHORS_TAB);
        shelfIdList.add(DefaultTagIds.SERIES_TAB);
        if (TagsProvider.shouldHaveMagazines()) {
            shelfIdList.add(DefaultTagIds.MAGAZINES_TAB);
        }

        mShelfIdList = Collections.unmodifiableList(shelfIdList);

        mLibraryItemAddedRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCustomShelfListVisibility();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mCustomShelfListFragment == null) {
            String tabTitle = Application.getContext().getString(R.string.shelves);
            // A fragment already registered under the shelves title is reused, so a new one is
            // created only if none exists.
            mCustomShelfListFragment = (CustomShelfListFragment) getExistingMainNavFragment(tabTitle);
            if(mCustomShelfListFragment == null) {
                mCustomShelfListFragment = new CustomShelfListFragment();
                Bundle bundle = new Bundle();
                // The new shelf list is told not to contribute its own options menu.
                bundle.putBoolean("ALLOW_OPTIONS_MENU_BUNDLE_PARAM", false);
                mCustomShelfListFragment.setArguments(bundle);
            }
        }
        updateCustomShelfListVisibility();
        String myTag = getTag();
        // When shown under the COLLECTIONS tag, the pager jumps without animation to the first
        // page, which is the shelf list when it is present.
        if (myTag != null && myTag.equals(MainNavType.COLLECTIONS.name())) {
            mViewPager.setCurrentItem(0, false);
        }
        // Listens for volume removal, book added, library sync finished, side-loaded import and
        // local data clear, each of which can change whether the library is empty.
        Helper.registerBroadcastReciever(getActivity(), mLibraryItemAddedRemovedReceiver,
                new IntentFilter(SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION),
                new IntentFilter("com.mirivio.android.tw.BookAddedToLibrary"),
                new IntentFilter("com.mirivio.android.tw.LibrarySyncFinishedAction"),
                new IntentFilter(ImportSideLoadedItemsTask.VOLUMES_IMPORTED_ACTION),
                LocalDataHelper.CLEAR_LOCAL_DATA_ACTION_FILTER);
    }

    /**
     * Used to add or remove CustomShelfListFragment to ViewPagerAdapter depending if the library is empty
     */
    private void updateCustomShelfListVisibility() {
        boolean isCustomShelfListAdded = getAdapter().getItem(0) instanceof CustomShelfListFragment;
        boolean isLibraryEmpty = SaxLiveContentProvider.getInstance().isLibraryEmpty();
        if (!isLibraryEmpty && !isCustomShelfListAdded) {
            // Inserting at 0 pushes every page one step right, so the saved position plus one
            // keeps the same page in view. For example, authors at position 1 is at position 2
            // after the insert.
            int currentPosition = mViewPager.getCurrentItem();
            getAdapter().addItem(0, mCustomShelfListFragment);
            mViewPager.setCurrentItem(currentPosition + 1, false);
        } else if (isLibraryEmpty && isCustomShelfListAdded) {
            // The shelf list is dropped once the library is empty, returning positions to a direct
            // mapping onto mShelfIdList.
            getAdapter().removeItemByPosition(0);
        }
    }

    @Override
    protected void showFTE() {
        // Outside this case, the FTE's persistence pref is set to true, recording it as already
        // shown.
        if (Application.IS_JAPAN_APP && !SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_ALL_ITEMS_FTE.get() && isAdded()) {
            UIHelper.INSTANCE.showBlueFTE(this, BlueFTEActivity.BlueFteType.ALL_FRAGMENT);
        } else {
            BlueFTEActivity.BlueFteType.ALL_FRAGMENT.getPersistencePref().put(true);
        }
    }

    @Override
    protected boolean isPullToRefreshEnabled(int position) {
        // Pull-to-refresh is offered only for pages whose fragment supports it.
        return mViewPagerAdapter.getItem(position) instanceof PullToRefreshLayout.PullToRefreshable;
    }

    @Override
    protected String getItemId(int position) {
        // With the shelf list at 0, positions 0 and 1 both map to the first id and position 2
        // gives AUTHORS_TAB; without it, positions map to ids directly.
        boolean isCustomShelfListAdded = getAdapter().getItem(0) instanceof CustomShelfListFragment;
        return mShelfIdList.get(isCustomShelfListAdded ? Math.max(0, position - 1) : position);
    }

    @Override
    protected List<String> getShelfIdList() {
        return mShelfIdList;
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.all_items);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        // No event while the pager is missing or has no valid current page.
        if (mViewPager == null || mViewPager.getCurrentItem() < 0) {
            return null;
        } else {
            String itemId = getItemId(mViewPager.getCurrentItem());
            if (DefaultTagIds.BOOKS_TAB.endsWith(itemId)) {
                return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_BOOKS_TAB;
            } else if (DefaultTagIds.AUTHORS_TAB.equals(itemId)) {
                return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_AUTHORS_TAB;
            } else if (DefaultTagIds.SERIES_TAB.equals(itemId)) {
                return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_SERIES_TAB;
            } else if (DefaultTagIds.MAGAZINES_TAB.equals(itemId)) {
                return AnalyticsConstants.AnalyticPageView.ALL_ITEMS_MAGAZINES_TAB;
            }
            // Reached when the current id matches none of the tab ids.
            return null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(mLibraryItemAddedRemovedReceiver);
    }

    @Override
    public boolean shouldExpandSearchItem() {
        // The Japan app always expands the search item; others use the parent's choice.
        return Application.IS_JAPAN_APP ? true : super.shouldExpandSearchItem();
    }
}
