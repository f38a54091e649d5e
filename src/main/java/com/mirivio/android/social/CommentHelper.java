package com.mirivio.android.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.content.Comment;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.tw.R;

import java.util.Map;

/**
 * Deleting a comment triggers an update of a row in the {@link SocialContentProvider}. To let
 * interested components remove the element from their lists, a broadcast intent is fired.
 * The same class handles both the deletion of parent comments and replies.
 */
public class CommentHelper {

	/**
	 * Each action string is prefixed with the package name and built when the class loads, so the
	 * Application context must exist before this class is first used.
	 */
	public static final String COMMENT_DELETED_ACTION = Application.getContext().getPackageName() + ".commentDeleted";
	public static final String REPLIES_DELETED_ACTION = Application.getContext().getPackageName() + ".repliesDeleted";
	public static final String COMMENT_LIKE_OR_DISLIKE_ACTION = Application.getContext().getPackageName() + ".commentLikeOrDislike";
	public static final String NEW_COMMENT_ADDED_ACTION = Application.getContext().getPackageName() + ".newCommentAdded";
	public static final String NEW_REPLY_ADDED_ACTION = Application.getContext().getPackageName() + ".newReplyAdded";

	public static CommentHelper INSTANCE = new CommentHelper();

	private CommentHelper() {
		// singleton class, make ctor private
	}

	/**
	 * Only the left button deletes. The right button has no Runnable, so cancelling just dismisses
	 * the dialog and the comment is left untouched.
	 */
	public void showDeleteCommentDialog(final Activity activity, final Comment comment, final CommentDeleteListener listener) {
		DialogFactory.getTwoButtonDialog(
				activity.getString(R.string.comments_delete_dialog_title),		// header
				activity.getString(R.string.comments_delete_dialog_message),	// body message
				activity.getString(R.string.comments_delete_dialog_action),		// left button text
				activity.getString(R.string.cancel),							// right button text
				() -> handleCommentDelete(activity, comment, listener),			// left button Runnable
				null,															// right button Runnable
				true)															// cancelable
				.show(activity);
	}

	/**
	 * The in-memory flag and the listener callback run before the task is submitted. The parent
	 * returned by the listener decides whether a reply count is decremented and whether cleanup
	 * runs.
	 */
	private void handleCommentDelete(final Activity activity, final Comment comment, final CommentDeleteListener listener) {
		// Mark the comment deleted in memory
		comment.setDeleted(true);

		// Give the listener a chance to do something with the comment now that it's been deleted. Note that onCommentDeleted
		// returns the comment's parent it it exists because we'll need it for our DB updates and notifications.
		final Comment parentComment = listener.onCommentDeleted(comment);

		new StatelessAsyncTask() {
			@Override
			protected void doTask() {
				// If the comment being deleted is a reply, decrement the total reply count on the parent.
				// Note that the parent may be null if the comment being deleted is a parent comment.
				if (parentComment != null) {
					// For example, a parent stored with 3 replies is saved with 2, before the
					// deleted row itself is written.
					parentComment.addTotalReplies(-1);
					SocialContentProvider.getInstance().updateComment(parentComment);
				}

				// Update the existing row to indicate that it's been deleted, then send the deletion request.
				SocialContentProvider.getInstance().updateComment(comment);
				// The local row is marked deleted before the delete request is sent.
				SocialRequestHelper.getInstance().deleteComment(comment);

				// Clean up for parent comments, and for replies whose parent comment is known.
				if (parentComment != null || !comment.isReply()) {
					// This is skipped only for a reply whose listener returned no parent.
					listener.cleanUpCommentsOnDelete(comment);
				}

				// Receivers read the deleted comment from the "COMMENT_INTENT_PARAM" extra.
				Intent intent = new Intent(COMMENT_DELETED_ACTION);
				intent.putExtra("COMMENT_INTENT_PARAM", comment);
				activity.sendBroadcast(intent);
			}
		}.submit();
	}

	/**
	 * Map keys are ignored; only the values are pushed into CommentPageMap. The broadcast carries
	 * no extras and fires even for an empty map.
	 */
	public void sendLikeDislikeEvent(Map<String, Comment> commentsChanged) {
		for (Map.Entry<String, Comment> e : commentsChanged.entrySet()) {
			CommentPageMap.INSTANCE.update(e.getValue());
		}

		Intent intent = new Intent(COMMENT_LIKE_OR_DISLIKE_ACTION);
		Application.getContext().sendBroadcast(intent);
	}

	public void sendCommentAddedEvent(Context ctx, Comment comment) {
		// The action depends on isReply, so receivers of one action never see the other kind.
		Intent intent = new Intent(comment.isReply() ? NEW_REPLY_ADDED_ACTION : NEW_COMMENT_ADDED_ACTION);
		ctx.sendBroadcast(intent);
	}

	public interface CommentDeleteListener {
		/**
		 * Callback method to allow an interested object to do something in the event
		 * of a comment deletion.
		 *
		 * @param comment The comment being deleted.
		 * @return The parent comment if the deleted comment is a reply.
		 */
		Comment onCommentDeleted(Comment comment);
		/**
		 * This is called only for a parent comment, or for a reply whose parent onCommentDeleted
		 * returned.
		 */
		void cleanUpCommentsOnDelete(Comment comment);
	}
}
