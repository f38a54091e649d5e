/*
 * Binds the two annotated views of AbstractFragmentContainerActivity: bind looks up the toolbar
 * and the tab-strip shadow stub by id through findRequiredView, which reports the named field if a
 * view is absent, and casts each into the target's field. unbind sets both fields back to null.
 */
package com.mirivio.android.screens;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class AbstractFragmentContainerActivity$$ViewBinder<T extends AbstractFragmentContainerActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fragment_container_toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.fragment_container_toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.tab_strip_shadow, "field 'mTabStripShadow'");
    target.mTabStripShadow = finder.castView(view, R.id.tab_strip_shadow, "field 'mTabStripShadow'");
  }

  @Override public void unbind(final T target) {
    target.mToolbar = null;
    target.mTabStripShadow = null;
  }
}
