/*
 * ButterKnife binder that runs the base card binding, then looks up the optional cover container
 * and series text on the source and assigns them to the series holder. unbind nulls both fields
 * after the parent unbinds.
 */
package com.mirivio.android.views.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class LibrarySeriesCardViewHolder$$ViewBinder<T extends com.mirivio.android.views.cards.LibrarySeriesCardViewHolder> extends com.mirivio.android.views.cards.CardViewHolder$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findOptionalView(source, R.id.cover_container, null);
    // The container is kept as a plain View, so it needs no cast; either lookup gives null when
    // the layout lacks the id.
    target.mCoverContainer = view;
    view = finder.findOptionalView(source, R.id.series_text, null);
    target.mSeriesTextView = finder.castView(view, R.id.series_text, "field 'mSeriesTextView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mCoverContainer = null;
    target.mSeriesTextView = null;
  }
}
