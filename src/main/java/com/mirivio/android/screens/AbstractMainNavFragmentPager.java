/*
 * Base tabbed page built from one layout: a pull-to-refresh wrapper that stays disabled, a sliding
 * tab strip and a ViewPager whose adapter holds child MainNavFragments. The view is inflated once
 * and cached in mLayout, so later onCreateView calls return the same tree. getAdapter creates the
 * adapter lazily, and an observer refreshes the tab strip whenever the pages change. Creating,
 * preparing and selecting options-menu items are passed on to the fragment on the current page,
 * and a visible tab strip gets the shadow while the host MainNavActivity's toolbar shadow is
 * turned off.
 */
package com.mirivio.android.screens;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.tw.R;

public abstract class AbstractMainNavFragmentPager extends MainNavFragment {

    protected SwipeRefreshLayout mPullToRefreshLayout;
    protected PagerSlidingTabStrip mSlidingTabStrip;
    protected ViewPager mViewPager;
    protected BaseFragmentPagerAdapter<MainNavFragment> mViewPagerAdapter;
    private View mLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Later calls return the cached layout as is, so the pager, adapter and observer are set
        // up only once.
        if (mLayout == null) {
            mLayout = inflater.inflate(R.layout.main_nav_tab_page, container, false);
            mPullToRefreshLayout = (SwipeRefreshLayout) mLayout.findViewById(R.id.pull_to_refresh_layout);
            mPullToRefreshLayout.setEnabled(false);
            mSlidingTabStrip = (PagerSlidingTabStrip) mLayout.findViewById(R.id.sliding_tabs);
            mViewPager = (ViewPager) mLayout.findViewById(R.id.view_pager);
            // getAdapter first runs here, after mViewPager is assigned, because the adapter's
            // constructor takes the pager.
            mViewPager.setAdapter(getAdapter());
            mSlidingTabStrip.setViewPager(mViewPager);
            // Every change in the adapter's data is passed on to the tab strip so its tabs match
            // the pages.
            getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    mSlidingTabStrip.notifyDataSetChanged();
                }
            });
            // Keeps up to four pages on each side of the current one alive instead of destroying
            // them as the user swipes.
            mViewPager.setOffscreenPageLimit(4);
        }
        return mLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With tabs showing, the shadow moves from the toolbar to the tab strip, so it sits below
        // the tabs.
        if (mSlidingTabStrip.getVisibility() == View.VISIBLE) {
            enableTabStripShadow();
            final FragmentActivity activity = getActivity();
            if (activity instanceof MainNavActivity) {
                MainNavActivity mainNavActivity = (MainNavActivity)activity;
                mainNavActivity.disableToolbarShadow();
            }
        }
    }

    protected BaseFragmentPagerAdapter<MainNavFragment> getAdapter() {
        // Needs mViewPager already set on the first call, since the pager goes into the adapter;
        // onCreateView calls this only after assigning it.
        if (mViewPagerAdapter == null) {
            mViewPagerAdapter = new BaseFragmentPagerAdapter<MainNavFragment>(mViewPager, getChildFragmentManager()) {
                @Override
                protected String getItemTitle(int position) {
                    return getItem(position).getTitle();
                }
                
                @Override
                public float getPageWidth(int position) {
                    // The page whose title equals the shelves string takes its width from a
                    // fraction resource, so a value of 0.5 would make it half the pager's width;
                    // other pages keep the default width.
                    return TextUtils.equals(getItem(position).getTitle(), getResources().getString(R.string.shelves)) ? getResources().getFraction(R.fraction.collections_tab_width, 1, 1) : super.getPageWidth(position);
                }

            };
        }
        return mViewPagerAdapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final int currentItem = mViewPager.getCurrentItem();
        final MainNavFragment item = mViewPagerAdapter.getItem(currentItem);
        if (item != null) {
            item.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final int currentItem = mViewPager.getCurrentItem();
        final MainNavFragment item = mViewPagerAdapter.getItem(currentItem);
        if (item != null) {
            prepareOptionsMenu(item, menu);
        }
    }

    protected void prepareOptionsMenu(MainNavFragment item, Menu menu) {
        item.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This fragment's own handling runs first; only unhandled items reach the current page,
        // and false is returned when there is no page.
        if (!super.onOptionsItemSelected(item)) {
            final int currentItem = mViewPager.getCurrentItem();
            final MainNavFragment theFragment = mViewPagerAdapter.getItem(currentItem);
            return theFragment != null ? theFragment.onOptionsItemSelected(item) : false;
        }
        return true;
    }

    private void enableTabStripShadow() {
        // Lollipop and later use elevation on the strip; older devices instead show the shadow
        // view from the layout.
        if (DeviceFactory.INSTANCE.isLollipopOrLater()) {
            mSlidingTabStrip.setElevation(getResources().getDimensionPixelSize(R.dimen.toolbar_elevation));
        } else {
            mLayout.findViewById(R.id.tab_strip_shadow).setVisibility(View.VISIBLE);
        }
        
    }

}
