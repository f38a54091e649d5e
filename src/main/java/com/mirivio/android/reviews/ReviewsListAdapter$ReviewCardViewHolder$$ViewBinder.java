/*
 * Wires a review card holder to its layout. bind finds the required review_view view, casts it and
 * stores it in mReviewView. unbind sets that field back to null.
 */
package com.mirivio.android.reviews;

import android.view.View;

import butterknife.ButterKnife;

import com.mirivio.android.itemdetails.ItemDetailReviewView;
import com.mirivio.android.tw.R;

public class ReviewsListAdapter$ReviewCardViewHolder$$ViewBinder<T extends ReviewsListAdapter.ReviewCardViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name is only used in the error raised when the layout has no review_view.
    view = finder.findRequiredView(source, R.id.review_view, "field 'mReviewView'");
    target.mReviewView = finder.castView(view, R.id.review_view, "field 'mReviewView'");
  }

  @Override public void unbind(T target) {
    target.mReviewView = null;
  }
}
