/*
 * Binds the indicator, pager, skip view and done button of BaseFullScreenFTEActivity to its
 * fields, and routes skip and done clicks to onFTESkip and onButtonClick. unbind clears all four
 * fields.
 */
package com.mirivio.android.screens;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirivio.android.tw.R;

public class BaseFullScreenFTEActivity$$ViewBinder<T extends com.mirivio.android.screens.BaseFullScreenFTEActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the layout lacks the id, using the description in its error
    // message.
    view = finder.findRequiredView(source, R.id.circle_page_indicator, "field 'mPageIndicator'");
    target.mPageIndicator = finder.castView(view, R.id.circle_page_indicator, "field 'mPageIndicator'");
    view = finder.findRequiredView(source, R.id.view_pager, "field 'mViewPager'");
    target.mViewPager = finder.castView(view, R.id.view_pager, "field 'mViewPager'");
    view = finder.findRequiredView(source, R.id.skip_fte, "field 'mSkip' and method 'onFTESkip'");
    target.mSkip = view;
    // The debouncing listener ignores a click that follows another too closely, so a double tap
    // does not call the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onFTESkip();
      }
    });
    view = finder.findRequiredView(source, R.id.done_fte, "field 'mFTEDone' and method 'onButtonClick'");
    target.mFTEDone = finder.castView(view, R.id.done_fte, "field 'mFTEDone'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onButtonClick();
      }
    });
  }

  /**
   * Only the fields are cleared; the click listeners stay on the views.
   */
  @Override public void unbind(T target) {
    target.mPageIndicator = null;
    target.mViewPager = null;
    target.mSkip = null;
    target.mFTEDone = null;
  }
}
