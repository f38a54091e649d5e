/*
 * Butter Knife binder for FilterFooter. bind finds the footer's text view and button by id in the
 * source and assigns them to the target's fields, and it fails if either view is missing. unbind
 * sets both fields back to null.
 */
package com.mirivio.android.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

// Generated code from Butter Knife. Do not modify!
public class FilterFooter$$ViewBinder<T extends com.mirivio.android.ui.FilterFooter> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name identifies the field in the error raised when the view is missing.
    view = (View) finder.findRequiredView(source, R.id.filter_footer_textview, "field 'mTextView'");
    target.mTextView = (TextView) finder.castView(view, R.id.filter_footer_textview, "field 'mTextView'");
    view = (View) finder.findRequiredView(source, R.id.filter_footer_button, "field 'mButton'");
    target.mButton = (TextView) finder.castView(view, R.id.filter_footer_button, "field 'mButton'");
  }

  @Override public void unbind(T target) {
    target.mTextView = null;
    target.mButton = null;
  }
}
