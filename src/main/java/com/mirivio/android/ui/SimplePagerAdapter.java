/*
 * Serves a fixed array of views to a ViewPager and keeps each view object for the adapter's whole
 * life, so a page that is destroyed and instantiated again shows the same view with its state.
 * Titles for the tab strip come from a separate array, which may be shorter than the views or
 * absent.
 */
package com.mirivio.android.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages a fixed list of views, each with an optional title for the tab strip.
 */
public class SimplePagerAdapter extends PagerAdapter {

    private final View[] views;
    private String[] viewTitles;

    public SimplePagerAdapter(View... views) {
        this.views = views;
    }

    public void setViewTitles(String[] viewTitles) {
        this.viewTitles = viewTitles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A title array shorter than the page count leaves the extra pages untitled. For example,
        // two titles for three views give page 2 a null title.
        return viewTitles != null && position < viewTitles.length ? viewTitles[position] : null;
    }

    @Override
    public int getCount() {
        return views.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views[position];
        // The parent check stops a view that is still attached from being added a second time,
        // which would make addView throw.
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
