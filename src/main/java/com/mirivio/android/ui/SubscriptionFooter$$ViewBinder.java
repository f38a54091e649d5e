/*
 * Binds SubscriptionFooter's three views by resource id when bind is called and clears them in
 * unbind. Each lookup is required, so a layout without one of these ids fails at bind time. Only
 * the body view is cast; the two buttons are kept as plain views.
 */
package com.mirivio.android.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class SubscriptionFooter$$ViewBinder<T extends SubscriptionFooter> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.subscription_footer_body, "field 'mBody'");
    target.mBody = finder.castView(view, R.id.subscription_footer_body, "field 'mBody'");
    view = finder.findRequiredView(source, R.id.subscription_footer_not_now, "field 'mNotNowButton'");
    target.mNotNowButton = view;
    view = finder.findRequiredView(source, R.id.subscription_footer_learn_more, "field 'mLearnMoreButton'");
    target.mLearnMoreButton = view;
  }

  @Override public void unbind(T target) {
    target.mBody = null;
    target.mNotNowButton = null;
    target.mLearnMoreButton = null;
  }
}
