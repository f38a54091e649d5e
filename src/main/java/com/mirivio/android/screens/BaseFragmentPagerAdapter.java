/*
 * Pager adapter over a list of navigation fragments that can be inserted or removed at any
 * position. Each change detaches the adapter from its ViewPager, edits the list, reattaches it and
 * notifies the change.
 */
package com.mirivio.android.screens;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.garridex.readerlibrary.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFragmentPagerAdapter<T extends MainNavFragment> extends FragmentPagerAdapter {
    private List<T> mItems = new ArrayList<T>();
    private ViewPager mViewPager;

    BaseFragmentPagerAdapter(ViewPager viewPager, FragmentManager mgr) {
        super(mgr);
        mViewPager = viewPager;
    }

    public void addItem(T fragment) {
        // Appends after the current last page.
        addItem(getCount(), fragment);
    }

    void addItem(int position, T fragment) {
        try {
            mViewPager.setAdapter(null);
            mItems.add(position, fragment);
            mViewPager.setAdapter(this);
            notifyDataSetChanged();
        } catch (Exception e) {
            // Failures such as a position past the end are logged, and the change is dropped.
            Log.e(BaseFragmentPagerAdapter.class.getSimpleName(), "Error adding fragment " + fragment + " to FragmentPagerAdapter", e);
        }
    }

    public T removeItemByPosition(int position) {
        T result = null;
        // An out-of-range position returns null and leaves the pager untouched.
        if (position >= 0 && position < mItems.size()) {
            mViewPager.setAdapter(null);
            result = mItems.remove(position);
            mViewPager.setAdapter(this);
            notifyDataSetChanged();
        }
        return result;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getItemTitle(position);
    }

    @Override
    public T getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from page titles rather than positions, so a fragment keeps its id after pages
        // are inserted or removed before it.
        return getItem(position).getTitle().hashCode();
    }

    protected abstract String getItemTitle(int position);

    public static String getFragmentTag(int viewId, int index) {
        // Matches the tag format FragmentPagerAdapter gives fragments, in which the last part is
        // the item id value.
        return "android:switcher:" + viewId + ":" + index;
    }
}
