/*
 * ButterKnife view binder for the library book card holder. After the parent binder runs, it looks
 * up the finished-date, mark-as-finished and preview-text views on the source and stores them on
 * the holder. It also sends debounced clicks on the mark-as-finished view to the holder's
 * onFinishedClicked. unbind clears those three fields after the parent clears its own.
 */
package com.mirivio.android.views.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirivio.android.tw.R;

public class LibraryBookCardViewHolder$$ViewBinder<T extends com.mirivio.android.views.cards.LibraryBookCardViewHolder> extends com.mirivio.android.views.cards.PurchasableCardViewHolder$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    // findOptionalView with a null description returns null when the layout lacks the id, so each
    // of these fields may stay null and the holder has to check before use.
    view = finder.findOptionalView(source, R.id.date_finished, null);
    target.mDateFinished = finder.castView(view, R.id.date_finished, "field 'mDateFinished'");
    view = finder.findOptionalView(source, R.id.mark_as_finished, null);
    target.mMarkAsFinished = finder.castView(view, R.id.mark_as_finished, "field 'mMarkAsFinished'");
    // The listener is attached only when the view exists, so a layout without mark_as_finished
    // gets no click handling at all.
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onFinishedClicked();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.preview_text, null);
    target.mPreviewTextView = finder.castView(view, R.id.preview_text, "field 'mPreviewTextView'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mDateFinished = null;
    target.mMarkAsFinished = null;
    target.mPreviewTextView = null;
  }
}
