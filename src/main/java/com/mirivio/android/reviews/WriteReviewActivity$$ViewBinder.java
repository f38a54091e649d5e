/*
 * Binds the write-review screen's views to the activity's fields for the ButterKnife view-binding
 * library, and clears them again. bind first lets the parent binder fill the inherited fields,
 * then looks up each view by its id in the source and casts it to the field's declared type.
 * unbind mirrors this: it calls the parent first and then nulls every field this class set.
 */
package com.mirivio.android.reviews;

import android.view.View;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class WriteReviewActivity$$ViewBinder<T extends com.mirivio.android.reviews.WriteReviewActivity> extends com.mirivio.android.reviews.AbstractReviewActivity$$ViewBinder<T> {
  /**
   * findRequiredView fails with an error that includes the given field text if the id is absent
   * from the source, so every view listed here must exist in the layout.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.review_create_page_content_scroll, "field 'scrollBody'");
    target.scrollBody = finder.castView(view, R.id.review_create_page_content_scroll, "field 'scrollBody'");
    view = finder.findRequiredView(source, R.id.rate_review_ratings_widget, "field 'ratingBar'");
    target.ratingBar = finder.castView(view, R.id.rate_review_ratings_widget, "field 'ratingBar'");
    view = finder.findRequiredView(source, R.id.rate_review_name_container, "field 'nameViewContainer'");
    target.nameViewContainer = finder.castView(view, R.id.rate_review_name_container, "field 'nameViewContainer'");
    view = finder.findRequiredView(source, R.id.rate_review_name, "field 'nameView'");
    target.nameView = finder.castView(view, R.id.rate_review_name, "field 'nameView'");
    view = finder.findRequiredView(source, R.id.rate_review_title_container, "field 'titleViewContainer'");
    target.titleViewContainer = finder.castView(view, R.id.rate_review_title_container, "field 'titleViewContainer'");
    view = finder.findRequiredView(source, R.id.rate_review_title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.rate_review_title, "field 'titleView'");
    view = finder.findRequiredView(source, R.id.rate_review_body_container, "field 'bodyViewContainer'");
    // No cast is needed here or for submitButton, because both fields are declared as plain View.
    target.bodyViewContainer = view;
    view = finder.findRequiredView(source, R.id.rate_review_body, "field 'bodyView'");
    target.bodyView = finder.castView(view, R.id.rate_review_body, "field 'bodyView'");
    view = finder.findRequiredView(source, R.id.rate_review_char_count, "field 'charCountView'");
    target.charCountView = finder.castView(view, R.id.rate_review_char_count, "field 'charCountView'");
    view = finder.findRequiredView(source, R.id.rate_review_char_min_count, "field 'charMinMaxCountView'");
    target.charMinMaxCountView = finder.castView(view, R.id.rate_review_char_min_count, "field 'charMinMaxCountView'");
    view = finder.findRequiredView(source, R.id.submit_review_button, "field 'submitButton'");
    target.submitButton = view;
    view = finder.findRequiredView(source, R.id.rate_cta, "field 'ratingCta'");
    target.ratingCta = finder.castView(view, R.id.rate_cta, "field 'ratingCta'");
  }

  /**
   * Nulling the fields drops this target's references to the views, so the activity must not touch
   * these fields again until bind runs.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

    target.scrollBody = null;
    target.ratingBar = null;
    target.nameViewContainer = null;
    target.nameView = null;
    target.titleViewContainer = null;
    target.titleView = null;
    target.bodyViewContainer = null;
    target.bodyView = null;
    target.charCountView = null;
    target.charMinMaxCountView = null;
    target.submitButton = null;
    target.ratingCta = null;
  }
}
