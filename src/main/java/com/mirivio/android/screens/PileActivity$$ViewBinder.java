/*
 * Binds four views from the source into PileActivity's fields by resource id, casting those whose
 * fields need a specific type, and unbind clears the same four fields.
 */
package com.mirivio.android.screens;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;
import com.mirivio.android.views.AutoSpanGridView;

public class PileActivity$$ViewBinder<T extends PileActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field name only labels the error ButterKnife reports when this id is missing from
    // the layout.
    view = finder.findRequiredView(source, R.id.suggestions_recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = finder.castView(view, R.id.suggestions_recycler_view, "field 'mRecyclerView'");
    view = finder.findRequiredView(source, R.id.pile_slideout_spinner, "field 'mLoadingSpinner'");
    // The spinner and shadow fields are plain View, so no cast is needed.
    target.mLoadingSpinner = view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_shadow, "field 'toolbarShadow'");
    target.toolbarShadow = view;
  }

  @Override public void unbind(T target) {
    target.mRecyclerView = null;
    target.mLoadingSpinner = null;
    target.mToolbar = null;
    target.toolbarShadow = null;
  }
}
