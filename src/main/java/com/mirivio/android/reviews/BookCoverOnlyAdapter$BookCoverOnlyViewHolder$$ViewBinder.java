/*
 * Binds the cover ImageView of a cover-only view holder and clears it on unbind; findRequiredView
 * fails when the layout lacks cover_container.
 */
package com.mirivio.android.reviews;

import android.view.View;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class BookCoverOnlyAdapter$BookCoverOnlyViewHolder$$ViewBinder<T extends BookCoverOnlyAdapter.BookCoverOnlyViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cover_container, "field 'coverContainer'");
    target.coverContainer = finder.castView(view, R.id.cover_container, "field 'coverContainer'");
  }

  @Override public void unbind(T target) {
    target.coverContainer = null;
  }
}
