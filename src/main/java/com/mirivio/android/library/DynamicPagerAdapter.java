/*
 * Pager adapter backed by a list of ViewGroups that callers add one at a time or clear all at
 * once. Each page object is the ViewGroup itself: instantiateItem adds it to the container and
 * returns it, isViewFromObject compares by identity, and getItemPosition finds a page by its index
 * in the list.
 */
package com.mirivio.android.library;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class DynamicPagerAdapter extends PagerAdapter {

    private ArrayList<ViewGroup> views = new ArrayList<ViewGroup>();

    private boolean shouldNotify = true;

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        if (index == -1) {
            // A page no longer in the list reports POSITION_NONE, which makes ViewPager drop it
            // after notifyDataSetChanged.
            index = POSITION_NONE;
        }
        return index;
    }

    public void addView(ViewGroup viewGroup) {
        views.add(viewGroup);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        if (shouldNotify) {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view found at position in the current list; the object argument is not used.
        ViewGroup viewToRemove = views.get(position);
        container.removeView(viewToRemove);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewGroup viewGroup = views.get(position);
        container.addView(viewGroup);
        return viewGroup;
    }

    /**
     * Removes all tabs
     */
    public void clear(ViewPager parentPager) {
        // A hack to force ViewPager to clear its tabs
        parentPager.setAdapter(null);
        // The list is emptied between detaching and reattaching the adapter, so the pager rebuilds
        // from an empty adapter.
        views.clear();

        // Revert the hack
        parentPager.setAdapter(this);
        this.notifyDataSetChanged();
    }

    /**
     * Tags are compared with equals; a null tag never matches, not even a view whose tag is null.
     */
    public boolean containsTag(Object tag) {
        if (tag != null) {
            for (ViewGroup viewGroup : views) {
                if (tag.equals(viewGroup.getTag())) {
                    return true;
                }
            }
        }
        return false;
    }
}
