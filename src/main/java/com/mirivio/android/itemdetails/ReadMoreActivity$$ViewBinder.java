/*
 * Binds ReadMoreActivity's view fields. After the superclass binds its own, bind looks up the
 * description text view and the toolbar shadow by id and reports the field name if either is
 * required but absent. unbind clears both references.
 */
package com.mirivio.android.itemdetails;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class ReadMoreActivity$$ViewBinder<T extends ReadMoreActivity> extends AbstractContentFadeInActivity$$ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.description_textview, "field 'mTextView'");
    target.mTextView = finder.castView(view, R.id.description_textview, "field 'mTextView'");
    view = finder.findRequiredView(source, R.id.toolbar_shadow, "field 'mToolbarShadow'");
    target.mToolbarShadow = view;
  }

  @Override public void unbind(T target) {
    super.unbind(target);
    target.mTextView = null;
    target.mToolbarShadow = null;
  }
}
