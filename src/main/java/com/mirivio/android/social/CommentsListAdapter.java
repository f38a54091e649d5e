/*
 * Shows reply comments as CommentView rows and passes delete events up to a CommentListController.
 * Each row either reuses the convert view or builds a new one through viewCreator, and gets this
 * adapter as its delete listener, so deletions come back through onCommentDeleted. That method
 * asks the controller which comment is still active and removes the row only when that comment is
 * still the parent. currentDate is set once in the constructor and refreshed before each redraw.
 */
package com.mirivio.android.social;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.BaseListAdapter;
import com.mirivio.android.tw.R;

import java.util.concurrent.Callable;

public class CommentsListAdapter extends BaseListAdapter implements CommentHelper.CommentDeleteListener {

	private Activity activity;
	private CommentListController controller;
	private long currentDate;
	private String userID;
	private Callable<CommentView> viewCreator;
	private Comment parentComment;

	public CommentsListAdapter(Activity activity, CommentListController controller, Comment parentComment, long currentDate) {
		super(activity);
		this.activity = activity;
		this.controller = controller;
		this.parentComment = parentComment;
		this.currentDate = currentDate;
		User user = UserProvider.getInstance().getUser();
		if (user != null) {
			userID = user.getUserID();
		}
		// The id set here is the one reuseIfPossible checks below, so only views built by this
		// creator are reused.
		viewCreator = () -> {
			CommentView v = new CommentView(activity);
			v.setId(R.id.comments_page_reply_layout_id);
			return v;
		};
	}

	public void updateCurrentDate() {
		currentDate = DateUtil.getStandardDate();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null item yields a null row view.
		CommentView v = null;
		Comment comment = (Comment) getItem(position);
		if (comment != null) {
			v = reuseIfPossible((CommentView) convertView, R.id.comments_page_reply_layout_id, viewCreator);
			v.setComment(activity, controller, this, comment, currentDate, userID, true);
		}
		return v;
	}

	@Override
	public Comment onCommentDeleted(Comment comment) {
		// Trickle the event up the chain through the CommentListController
		Comment activeComment = controller.onCommentDeleted(comment);
		// The controller returns null when the parent itself was deleted; then the row is left in
		// place.
		if (activeComment == parentComment) {
			removeItemByID(comment.getId());
		}
		// Refresh the current date before redrawing
		updateCurrentDate();
		notifyDataSetChanged();
		return activeComment;
	}

	@Override
	public void cleanUpCommentsOnDelete(Comment deletedComment) {
		// Pass the clean-up on to the controller if it allows deleting list items
		if (controller.allowsListItemDeleteAction(deletedComment)) {
			controller.cleanUpCommentsOnDelete(deletedComment);
		}
	}
}
