/*
 * Pager of reading-life tabs. The stats tab always comes first, and the awards tab is second
 * unless the user is a child or Application.IS_BOL_APP is set. Tabs are created only when the
 * adapter is empty at activity creation. The awards tab is added or removed again on every
 * loaded-user-profile broadcast, since the user type may change. When awards are hidden the tab
 * strip is hidden too, before the base class sets up the view.
 */
package com.mirivio.android.readinglife.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.AbstractMainNavFragmentPager;
import com.mirivio.android.screens.BaseFragmentPagerAdapter;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;

public class ReadingActivityFragment extends AbstractMainNavFragmentPager {

    private static final String TAG = ReadingActivityFragment.class.getSimpleName();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateChildSpecificItems();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        hideTabStripIfNeeded();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BaseFragmentPagerAdapter<MainNavFragment> adapter = getAdapter();
        // An empty adapter means first creation; otherwise the existing tabs are kept.
        if (adapter.getCount() == 0) {
            addItem(MainNavType.STATS);
            updateChildSpecificItems();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UserProvider.LOADED_USER_PROFILE);

        getActivity().registerReceiver(receiver, filter);
    }

    private void updateChildSpecificItems() {
        BaseFragmentPagerAdapter<MainNavFragment> adapter = getAdapter();

        if (shouldHideAwards()) {
            // Position 1 is the awards tab, because stats is always added first.
            adapter.removeItemByPosition(1);
        } else {
            // getItem(1) returns null when there is no second tab; only then is awards added,
            // keeping it at position 1.
            if (adapter.getItem(1) == null) {
                addItem(MainNavType.AWARDS);
            }
        }
    }

    private void addItem(MainNavType type) {
        try {
            Bundle args = new Bundle();
            args.putBoolean("ALLOW_OPTIONS_MENU_BUNDLE_PARAM", false);
            // Reflection needs a public no-argument constructor; instantiation failures are
            // rethrown unchecked.
            MainNavFragment fragment = (MainNavFragment) type.getMainNavClass().newInstance();
            fragment.setArguments(args);
            getAdapter().addItem(fragment);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void hideTabStripIfNeeded() {
        if (shouldHideAwards()) {
            mSlidingTabStrip.setVisibility(View.GONE);
        }
    }

    private boolean shouldHideAwards() {
        return UserProvider.getInstance().isUserChild() || Application.IS_BOL_APP;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onActivityCreated.
        Helper.unregisterBroadcastReceivers(getActivity(), receiver);
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.homepage_dropdown_readinglife);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.READING_ACTIVITY;
    }


}
