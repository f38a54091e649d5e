/*
 * ButterKnife binder that fills a SocialLoginButton's mButton from the social_button view found in
 * the source, casting it to the field's type, and clears the field again on unbind.
 */
package com.mirivio.android.social.buttons;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class SocialLoginButton$$ViewBinder<T extends com.mirivio.android.social.buttons.SocialLoginButton> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error ButterKnife reports when the required
    // view is missing.
    view = finder.findRequiredView(source, R.id.social_button, "field 'mButton'");
    target.mButton = finder.castView(view, R.id.social_button, "field 'mButton'");
  }

  @Override public void unbind(T target) {
    target.mButton = null;
  }
}
