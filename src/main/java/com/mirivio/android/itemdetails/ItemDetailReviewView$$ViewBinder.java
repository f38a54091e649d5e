/*
 * Connects an ItemDetailReviewView to the child views of its inflated layout: bind looks up each
 * child by resource id and stores it in the matching field, and unbind sets every field back to
 * null. Each lookup is required, so bind fails with the given field description if the layout
 * lacks any of these ids, and it must run only after the layout has been inflated into the source.
 */
package com.mirivio.android.itemdetails;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garridex.readerlibrary.view.SimpleRatingBar;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.EllipsisTextView;

public class ItemDetailReviewView$$ViewBinder<T extends com.mirivio.android.itemdetails.ItemDetailReviewView> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // castView converts the found view to the declared field type, here SimpleRatingBar, and the
    // same pattern gives the EllipsisTextView and TextView fields their types.
    view = finder.findRequiredView(source, R.id.review_rating_bar, "field 'ratingBar'");
    target.ratingBar = finder.castView(view, R.id.review_rating_bar, "field 'ratingBar'");
    view = finder.findRequiredView(source, R.id.review_title, "field 'title'");
    target.title = finder.castView(view, R.id.review_title, "field 'title'");
    view = finder.findRequiredView(source, R.id.review_body, "field 'body'");
    target.body = finder.castView(view, R.id.review_body, "field 'body'");
    view = finder.findRequiredView(source, R.id.review_author, "field 'author'");
    target.author = finder.castView(view, R.id.review_author, "field 'author'");
    view = finder.findRequiredView(source, R.id.review_time, "field 'time'");
    target.time = finder.castView(view, R.id.review_time, "field 'time'");
    view = finder.findRequiredView(source, R.id.likes_dislikes_bar, "field 'likesDislikesBar'");
    // Fields declared as plain View need no cast, so the found view is stored as it is; the same
    // holds for flag, divider and fbShareButton.
    target.likesDislikesBar = view;
    view = finder.findRequiredView(source, R.id.likes, "field 'likes'");
    target.likes = finder.castView(view, R.id.likes, "field 'likes'");
    view = finder.findRequiredView(source, R.id.dislikes, "field 'dislikes'");
    target.dislikes = finder.castView(view, R.id.dislikes, "field 'dislikes'");
    view = finder.findRequiredView(source, R.id.flag, "field 'flag'");
    target.flag = view;
    view = finder.findRequiredView(source, R.id.divider, "field 'divider'");
    target.divider = view;
    view = finder.findRequiredView(source, R.id.fb_share_button, "field 'fbShareButton'");
    target.fbShareButton = view;
  }

  /**
   * Clears all eleven fields that bind set, so the target stops holding references into the view
   * tree.
   */
  @Override public void unbind(T target) {
    target.ratingBar = null;
    target.title = null;
    target.body = null;
    target.author = null;
    target.time = null;
    target.likesDislikesBar = null;
    target.likes = null;
    target.dislikes = null;
    target.flag = null;
    target.divider = null;
    target.fbShareButton = null;
  }
}
