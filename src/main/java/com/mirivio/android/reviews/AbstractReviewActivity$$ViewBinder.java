/*
 * Binds the review toolbar and its shadow view onto a review activity. When the layout contains
 * the Facebook share button, its clicks are routed to onFbShareClicked.
 */
package com.mirivio.android.reviews;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirivio.android.tw.R;

public class AbstractReviewActivity$$ViewBinder<T extends com.mirivio.android.reviews.AbstractReviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.review_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.review_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_shadow, "field 'toolbarShadow'");
    target.toolbarShadow = view;
    // The optional lookup returns null when the layout has no share button, so such layouts still
    // bind; the debouncing listener drops rapid repeat clicks.
    view = finder.findOptionalView(source, R.id.fb_share_button, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.onFbShareClicked();
        }
      });
    }
  }

  /**
   * Only the two fields are cleared; the share button keeps its listener.
   */
  @Override public void unbind(T target) {
    target.mToolbar = null;
    target.toolbarShadow = null;
  }
}
