/*
 * Binds the five views of the empty-shelf layout into an EmptyStateBuilder's fields by resource
 * id, and clears them again on unbind. findRequiredView fails when an id is missing from source,
 * and castView converts each view it finds to the field's type; the quoted field names appear in
 * those failure messages.
 */
package com.mirivio.android.library;

import android.view.View;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class EmptyStateBuilder$$ViewBinder<T extends EmptyStateBuilder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.empty_library_icon, "field 'mImageView'");
    target.mImageView = finder.castView(view, R.id.empty_library_icon, "field 'mImageView'");
    view = finder.findRequiredView(source, R.id.empty_library_text, "field 'mTitleTextView'");
    target.mTitleTextView = finder.castView(view, R.id.empty_library_text, "field 'mTitleTextView'");
    view = finder.findRequiredView(source, R.id.empty_library_tip, "field 'mTipTextView'");
    target.mTipTextView = finder.castView(view, R.id.empty_library_tip, "field 'mTipTextView'");
    view = finder.findRequiredView(source, R.id.empty_library_button, "field 'mEmptyLibraryButton'");
    target.mEmptyLibraryButton = finder.castView(view, R.id.empty_library_button, "field 'mEmptyLibraryButton'");
    view = finder.findRequiredView(source, R.id.empty_library_get_recommendations, "field 'mViewRecommendationsButton'");
    target.mViewRecommendationsButton = finder.castView(view, R.id.empty_library_get_recommendations, "field 'mViewRecommendationsButton'");
  }

  /**
   * Nulls every bound field so the builder no longer holds the views.
   */
  @Override public void unbind(T target) {
    target.mImageView = null;
    target.mTitleTextView = null;
    target.mTipTextView = null;
    target.mEmptyLibraryButton = null;
    target.mViewRecommendationsButton = null;
  }
}
