/*
 * Binds the post-review screen's views on top of AbstractReviewActivity's binder. bind runs the
 * parent binding first, then stores gridView and attaches the my-review button to
 * onMyReviewClicked. unbind clears the parent's fields, then gridView.
 */
package com.mirivio.android.reviews;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirivio.android.tw.R;
import com.mirivio.android.views.AutoSpanGridView;

public class ThankYouActivity$$ViewBinder<T extends ThankYouActivity> extends AbstractReviewActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.grid_view, "field 'gridView'");
    target.gridView = finder.castView(view, R.id.grid_view, "field 'gridView'");
    view = finder.findRequiredView(source, R.id.my_review_button, "method 'onMyReviewClicked'");
    // DebouncingOnClickListener ignores clicks that arrive too close together, so a quick double
    // tap calls onMyReviewClicked only once. The button itself is not stored in a field.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.onMyReviewClicked();
        }
      });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.gridView = null;
  }
}
