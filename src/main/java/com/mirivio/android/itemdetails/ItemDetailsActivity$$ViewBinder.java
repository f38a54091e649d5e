/*
 * Looks up the activity's loading spinner, toolbar, tab strip and view pager by resource id and
 * stores them in its fields. All but the spinner are cast to their field types. Any missing id
 * makes bind fail, so it must run after the activity's content view is set. unbind clears all four
 * fields again.
 */
package com.mirivio.android.itemdetails;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.mirivio.android.tw.R;

public class ItemDetailsActivity$$ViewBinder<T extends com.mirivio.android.itemdetails.ItemDetailsActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_details_loading_spinner, "field 'mLoadingSpinner'");
    target.mLoadingSpinner = view;
    view = finder.findRequiredView(source, R.id.item_details_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.item_details_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.item_details_tab_strip, "field 'mTabStrip'");
    target.mTabStrip = finder.castView(view, R.id.item_details_tab_strip, "field 'mTabStrip'");
    view = finder.findRequiredView(source, R.id.item_details_view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.item_details_view_pager, "field 'mViewPager'");
  }

  /**
   * Drops the four view references so the activity no longer holds the views through these fields.
   */
  @Override public void unbind(T target) {
    target.mLoadingSpinner = null;
    target.mToolbar = null;
    target.mTabStrip = null;
    target.mViewPager = null;
  }
}
