/*
 * Wires the reviews header holder to its layout. bind looks up the rating bar and the rating-count
 * text by id, casts each one, and stores them in mRatingBar and mNumRatingsText. unbind sets both
 * fields to null.
 */
package com.mirivio.android.reviews;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garridex.readerlibrary.view.SimpleRatingBar;
import com.mirivio.android.tw.R;

public class ReviewsListAdapter$ReviewListHeaderViewHolder$$ViewBinder<T extends ReviewsListAdapter.ReviewListHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Both lookups are required, so the header layout must contain both ids, or binding stops with
    // an error that names the field.
    view = finder.findRequiredView(source, R.id.header_rating_bar, "field 'mRatingBar'");
    target.mRatingBar = finder.castView(view, R.id.header_rating_bar, "field 'mRatingBar'");
    view = finder.findRequiredView(source, R.id.header_num_ratings_text, "field 'mNumRatingsText'");
    target.mNumRatingsText = finder.castView(view, R.id.header_num_ratings_text, "field 'mNumRatingsText'");
  }

  @Override public void unbind(T target) {
    target.mRatingBar = null;
    target.mNumRatingsText = null;
  }
}
