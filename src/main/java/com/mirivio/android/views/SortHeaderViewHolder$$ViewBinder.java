/*
 * Binds SortHeaderViewHolder's anchor and sort text views through ButterKnife finder lookups,
 * failing on a missing id, and clears both fields on unbind.
 */
package com.mirivio.android.views;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class SortHeaderViewHolder$$ViewBinder<T extends SortHeaderViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.anchor_view, "field 'mAnchor'");
    target.mAnchor = view;
    view = finder.findRequiredView(source, R.id.sort_header_textview, "field 'mSortTextView'");
    // castView checks that the found view is a TextView and uses the field name in its error
    // message.
    target.mSortTextView = finder.castView(view, R.id.sort_header_textview, "field 'mSortTextView'");
  }

  @Override public void unbind(T target) {
    target.mAnchor = null;
    target.mSortTextView = null;
  }
}
