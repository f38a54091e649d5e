/*
 * Copies views found in a source view into the fields of a HeaderCarousel, and clears them again.
 * bind looks up each of the five views by id and casts it to the type of its field. unbind sets
 * the same five fields back to null, so the carousel no longer holds those views.
 */
package com.mirivio.android.screens.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import org.chromium.content.R;

public class HeaderCarousel$$ViewBinder<T extends HeaderCarousel> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, so a missing id makes the bind fail instead of leaving the
   * field null. The quoted field name only says which field failed.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
    target.mTitle = finder.castView(view, R.id.title, "field 'mTitle'");
    view = finder.findRequiredView(source, com.facebook.android.R.id.button, "field 'mButton'");
    target.mButton = finder.castView(view, com.facebook.android.R.id.button, "field 'mButton'");
    view = finder.findRequiredView(source, com.mirivio.android.tw.R.id.subtitle, "field 'mSubtitle'");
    target.mSubtitle = finder.castView(view, com.mirivio.android.tw.R.id.subtitle, "field 'mSubtitle'");
    view = finder.findRequiredView(source, com.mirivio.android.tw.R.id.header_container, "field 'mHeaderContainer'");
    target.mHeaderContainer = finder.castView(view, com.mirivio.android.tw.R.id.header_container, "field 'mHeaderContainer'");
    view = finder.findRequiredView(source, com.mirivio.android.tw.R.id.content_container, "field 'mContentContainer'");
    target.mContentContainer = finder.castView(view, com.mirivio.android.tw.R.id.content_container, "field 'mContentContainer'");
  }

  @Override public void unbind(T target) {
    target.mTitle = null;
    target.mButton = null;
    target.mSubtitle = null;
    target.mHeaderContainer = null;
    target.mContentContainer = null;
  }
}
