/*
 * Looks up the four views the activity uses by their ids in the given source and stores them in
 * its package-visible fields. castView converts the comment input and the notes container to their
 * field types. unbind sets all four fields back to null, so the activity stops holding the views.
 */
package com.mirivio.android.btb;

import android.view.View;

import butterknife.ButterKnife;

import com.mirivio.android.tw.R;

public class BeyondBookActivity$$ViewBinder<T extends BeyondBookActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing, and the quoted field name is used in its
    // error message.
    view = finder.findRequiredView(source, R.id.btb_root, "field 'root'");
    target.root = view;
    view = finder.findRequiredView(source, R.id.btb_window_lock, "field 'lockView'");
    target.lockView = view;
    view = finder.findRequiredView(source, R.id.comment_input_field, "field 'commentInput'");
    target.commentInput = finder.castView(view, R.id.comment_input_field, "field 'commentInput'");
    view = finder.findRequiredView(source, R.id.notes_flow_container, "field 'notesFlowContainer'");
    target.notesFlowContainer = finder.castView(view, R.id.notes_flow_container, "field 'notesFlowContainer'");
  }

  @Override public void unbind(T target) {
    target.root = null;
    target.lockView = null;
    target.commentInput = null;
    target.notesFlowContainer = null;
  }
}
