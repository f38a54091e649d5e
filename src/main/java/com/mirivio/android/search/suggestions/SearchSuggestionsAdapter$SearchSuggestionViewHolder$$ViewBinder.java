/*
 * Binds the icon and text views of one suggestion row into its view holder: bind finds each
 * required id in the source and casts it to ImageView or TextView, and unbind nulls both fields so
 * the holder no longer refers to the row's views.
 */
package com.mirivio.android.search.suggestions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class SearchSuggestionsAdapter$SearchSuggestionViewHolder$$ViewBinder<T extends SearchSuggestionsAdapter.SearchSuggestionViewHolder> implements ButterKnife.ViewBinder<T> {

  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.auto_complete_icon, "field 'suggestionIcon'");
    target.suggestionIcon = (ImageView) finder.castView(view, R.id.auto_complete_icon, "field 'suggestionIcon'");
    view = (View) finder.findRequiredView(source, R.id.auto_complete_text, "field 'suggestionTextView'");
    target.suggestionTextView = (TextView) finder.castView(view, R.id.auto_complete_text, "field 'suggestionTextView'");
  }

  @Override
  public void unbind(T target) {
    target.suggestionIcon = null;
    target.suggestionTextView = null;
  }
}
