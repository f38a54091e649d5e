/*
 * Fills a CardViewHolder's view fields from a root view; ButterKnife.bind in the holder's
 * constructor runs it. Each id is looked up with findOptionalView, so a layout without that id
 * leaves the field null, which is why BaseContentCardView checks every field before use. unbind
 * clears all seven fields.
 */
package com.mirivio.android.views.cards;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;
import com.mirivio.android.views.CoverItemView;

public class CardViewHolder$$ViewBinder<T extends CardViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.cover_item_view, null);
    // castView converts the found view to the field's declared type, with the field name given for
    // its error message.
    target.mCoverItemView = finder.castView(view, R.id.cover_item_view, "field 'mCoverItemView'");
    view = finder.findOptionalView(source, R.id.title_text, null);
    target.mTitleTextView = finder.castView(view, R.id.title_text, "field 'mTitleTextView'");
    view = finder.findOptionalView(source, R.id.author_text, null);
    target.mAuthorTextView = finder.castView(view, R.id.author_text, "field 'mAuthorTextView'");
    view = finder.findOptionalView(source, R.id.item_count, null);
    target.mItemCount = finder.castView(view, R.id.item_count, "field 'mItemCount'");
    view = finder.findOptionalView(source, R.id.progress_text, null);
    target.mProgressTextView = finder.castView(view, R.id.progress_text, "field 'mProgressTextView'");
    view = finder.findOptionalView(source, R.id.card_options_menu_button, null);
    // The menu button field is a plain View, so no cast is needed.
    target.mOptionMenuButton = view;
    view = finder.findOptionalView(source, R.id.author_name_icon, null);
    target.mAuthorNameIcon = finder.castView(view, R.id.author_name_icon, "field 'mAuthorNameIcon'");
  }

  @Override public void unbind(T target) {
    target.mCoverItemView = null;
    target.mTitleTextView = null;
    target.mAuthorTextView = null;
    target.mItemCount = null;
    target.mProgressTextView = null;
    target.mOptionMenuButton = null;
    target.mAuthorNameIcon = null;
  }
}
