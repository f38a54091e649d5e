/*
 * Looks up the activity's toolbar, toolbar shadow, spinner container and confirm button in the
 * source view tree and stores them in the target's fields. It also routes confirm-button clicks to
 * onConfirm. unbind clears the same four fields.
 */
package com.mirivio.android.reading.epub3.photoquote;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mirivio.android.tw.R;

public class CreatePhotoQuoteActivity$$ViewBinder<T extends com.mirivio.android.reading.epub3.photoquote.CreatePhotoQuoteActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws, naming the quoted field, if the id is absent, so every bound view
    // must exist in the inflated layout before bind runs.
    view = finder.findRequiredView(source, R.id.photo_quote_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.photo_quote_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_shadow, "field 'mToolbarShadow'");
    target.mToolbarShadow = view;
    view = finder.findRequiredView(source, R.id.container, "field 'mSpinnerContainer'");
    target.mSpinnerContainer = finder.castView(view, R.id.container, "field 'mSpinnerContainer'");
    view = finder.findRequiredView(source, R.id.confirm, "field 'mConfirmButton' and method 'onConfirm'");
    target.mConfirmButton = view;
    // The debouncing listener drops rapid repeat clicks, so a quick double tap reaches onConfirm
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirm(p0);
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Clearing the fields stops the target from holding views of a layout it no longer shows.
    target.mToolbar = null;
    target.mToolbarShadow = null;
    target.mSpinnerContainer = null;
    target.mConfirmButton = null;
  }
}
