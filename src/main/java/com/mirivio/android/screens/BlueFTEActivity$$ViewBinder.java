/*
 * Binds BlueFTEActivity's views with ButterKnife. After the superclass binding, it looks up each
 * required view by id, casts it into the matching target field and gives the close button a click
 * listener that calls onButtonClick. unbind first lets the superclass clear its own bindings, then
 * sets the four fields to null so the activity holds no view references.
 */
package com.mirivio.android.screens;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirivio.android.itemdetails.AbstractContentFadeInActivity$$ViewBinder;
import com.mirivio.android.tw.R;

public class BlueFTEActivity$$ViewBinder<T extends BlueFTEActivity> extends AbstractContentFadeInActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    // findRequiredView throws when the id is not in the layout, so each of these views must exist.
    view = finder.findRequiredView(source, R.id.blue_fte_title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.blue_fte_title, "field 'mTitle'");
    view = finder.findRequiredView(source, R.id.details, "field 'mDetails'");
    target.mDetails = finder.castView(view, R.id.details, "field 'mDetails'");
    view = finder.findRequiredView(source, R.id.button_close, "field 'mButton' and method 'onButtonClick'");
    target.mButton = finder.castView(view, R.id.button_close, "field 'mButton'");
    // The debouncing listener ignores clicks that follow one another too quickly, so a rapid
    // double tap calls onButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onButtonClick();
      }
    });
    view = finder.findRequiredView(source, R.id.linear_layout, "field 'mLinearLayout'");
    target.mLinearLayout = finder.castView(view, R.id.linear_layout, "field 'mLinearLayout'");
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.mTitle = null;
    target.mDetails = null;
    target.mButton = null;
    target.mLinearLayout = null;
  }
}
