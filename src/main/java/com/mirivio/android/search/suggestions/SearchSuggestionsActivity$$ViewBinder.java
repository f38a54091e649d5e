/*
 * Fills the search-suggestions screen's view fields on top of the fade-in parent binder. bind lets
 * the parent bind its own views first, then looks up each required id and casts it to its field's
 * type. unbind clears the same three fields after the parent clears its own.
 */
package com.mirivio.android.search.suggestions;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.mirivio.android.itemdetails.AbstractContentFadeInActivity$$ViewBinder;
import com.mirivio.android.tw.R;

public class SearchSuggestionsActivity$$ViewBinder<T extends SearchSuggestionsActivity> extends AbstractContentFadeInActivity$$ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);
    View view;
    // The toolbar shadow field is a plain View, so it needs no castView step, unlike the other
    // two.
    view = (View) finder.findRequiredView(source, R.id.toolbar_shadow, "field 'mToolbarShadow'");
    target.mToolbarShadow = view;
    view = (View) finder.findRequiredView(source, R.id.suggestions_recycler_view, "field 'mSearchSuggestionsRecyclerView'");
    target.mSearchSuggestionsRecyclerView = (RecyclerView) finder.castView(view, R.id.suggestions_recycler_view, "field 'mSearchSuggestionsRecyclerView'");
    view = (View) finder.findRequiredView(source, R.id.container, "field 'mContainer'");
    target.mContainer = (ViewGroup) finder.castView(view, R.id.container, "field 'mContainer'");
  }

  @Override
  public void unbind(T target) {
    super.unbind(target);
    target.mToolbarShadow = null;
    target.mSearchSuggestionsRecyclerView = null;
    target.mContainer = null;
  }
}
