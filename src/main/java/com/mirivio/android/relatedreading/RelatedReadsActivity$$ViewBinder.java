/*
 * Wires the toolbar shadow view into the related reads activity on top of the parent binder's
 * fields, and clears it after the parent unbinds. findRequiredView fails when the layout lacks
 * toolbar_shadow.
 */
package com.mirivio.android.relatedreading;

import android.view.View;

import com.mirivio.android.tw.R;

public class RelatedReadsActivity$$ViewBinder<T extends com.mirivio.android.relatedreading.RelatedReadsActivity> extends com.mirivio.android.itemdetails.AbstractContentFadeInActivity$$ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.toolbar_shadow, "field 'toolbarShadow'");
    target.toolbarShadow = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.toolbarShadow = null;
  }
}
