/*
 * Connects a BannerViewHolder's two text fields to the views found under the inflated banner root.
 */
package com.mirivio.android.itemdetails.bannerscontroller;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class BannerViewHolder$$ViewBinder<T extends BannerViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The top text is required, so binding fails if the layout lacks banner_top_text.
    view = finder.findRequiredView(source, R.id.banner_top_text, "field 'mTopTextView'");
    target.mTopTextView = finder.castView(view, R.id.banner_top_text, "field 'mTopTextView'");
    // The bottom text is looked up as optional, so a banner layout without it leaves
    // mBottomTextView null.
    view = finder.findOptionalView(source, R.id.banner_bottom_text, null);
    target.mBottomTextView = finder.castView(view, R.id.banner_bottom_text, "field 'mBottomTextView'");
  }

  /**
   * Clears both view references, undoing bind.
   */
  @Override public void unbind(T target) {
    target.mTopTextView = null;
    target.mBottomTextView = null;
  }
}
