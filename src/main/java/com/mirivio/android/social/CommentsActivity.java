package com.mirivio.android.social;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.User;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.screens.SlideOutActivity;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ImageHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Shows one comment with its replies and a reply field. Like/dislike changes are buffered here and
 * written out only when the activity pauses.
 */
public class CommentsActivity extends SlideOutActivity implements TextView.OnEditorActionListener, CommentListController {

	private static final String LOG_TAG = CommentsActivity.class.getSimpleName();

	private Comment comment;
	private CommentsListAdapter adapter;
	private CommentView commentView;
	/**
	 * Keyed by cloud id, so a second like/dislike on the same comment replaces the first and only
	 * the latest status is committed.
	 */
	private HashMap<String, Comment> pendingCommentsToCommit;
	/**
	 * One shared instance, either run directly or handed to the Facebook login as its callback.
	 */
	private Runnable sendReplyRunnable = () -> sendReply();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If sent from reading, then we will need to go full screen
		if (getIntent().getBooleanExtra("FROM_READING_EXTRA_KEY", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		pendingCommentsToCommit = new HashMap<>();
	}

	@Override
	protected void setupUI() {
		super.setupUI();
		if (getIntent().getBooleanExtra("LISTING_MODE_INTENT_PARAM", false)) {
			// Capture any focus that may be sitting in a field
			findViewById(R.id.focus_capture).setVisibility(View.VISIBLE);
		}
		// Set the header title
		((TextView) findViewById(R.id.header_title)).setText(R.string.public_note);

		final Intent intent = getIntent();
		// The comment is looked up off the UI thread, and onPostExecute reads it afterwards. If
		// neither id extra is present, comment stays null and the activity finishes.
		new StatelessAsyncTask() {
			@Override
			protected void doTask() {
				// Try grabbing comment via Cloud Id first
				String commentCloudId = intent.getStringExtra("COMMENT_CLOUD_ID_INTENT_PARAM");
				if (!TextUtils.isEmpty(commentCloudId)) {
					comment = SocialContentProvider.getInstance().getCommentByCloudId(commentCloudId);
				} else {
					// Otherwise try local Id
					String commentLocalId = intent.getStringExtra("COMMENT_LOCAL_ID_INTENT_PARAM");
					if (!TextUtils.isEmpty(commentLocalId)) {
						comment = SocialContentProvider.getInstance().getCommentByLocalId(commentLocalId);
					}
				}
			}

			@Override
			protected void onPostExecute() {
				// This isn't a good comment so just finish
				if (comment == null) {
					CommentsActivity.this.finish();
				} else {
					// One timestamp is shared so the header and the reply rows work out relative
					// dates against the same instant.
					long currentDate = DateUtil.getStandardDate();
					setupCurrentUserComment(currentDate);
					setupRepliesList(currentDate);
					setupReplyField();
				}
			}
		}.submit();

	}

	@Override
	protected int getLayoutId() {
		return R.layout.comments_page;
	}

	private void setupCurrentUserComment(long currentDate) {
		String userID = null;
		User user = UserProvider.getInstance().getUser();
		if (user != null) {
			userID = user.getUserID();
		}

		commentView = (CommentView) findViewById(R.id.comment_view);
		commentView.setComment(this, this, this, comment, currentDate, userID, false);

		UserProfile userProfile = comment.getUserProfile();
		// The delete button appears only for the current user's own comment. With no user signed
		// in, userID is null and the equals check fails.
		if (userProfile != null && !TextUtils.isEmpty(userProfile.getUserId())
				&& userProfile.getUserId().equals(userID)) {
			ImageView commentDeleteButton = (ImageView) findViewById(R.id.comment_delete_button_header);
			commentDeleteButton.setImageDrawable(ImageHelper.INSTANCE.getVectorSelector(this, R.drawable.delete_button_grey, R.drawable.delete_button_dark_grey));
			commentDeleteButton.setVisibility(View.VISIBLE);
			commentDeleteButton.setOnClickListener((View view) -> CommentHelper.INSTANCE.showDeleteCommentDialog(CommentsActivity.this, comment, CommentsActivity.this));
		}
	}

	private void setupRepliesList(long currentDate) {

		new StatelessAsyncTask() {
			private Collection<Comment> comments = null;

			@Override
			protected void doTask() {
				// Try grabbing comment via Cloud Id first
				if (!TextUtils.isEmpty(comment.getCloudId())) {
					comments = SocialContentProvider.getInstance().getRepliesToCommentByCloudId(comment.getCloudId());
				}
				// Otherwise try local Id
				else {
					comments = SocialContentProvider.getInstance().getRepliesToCommentByLocalId(comment.getLocalId());
				}
			}

			@Override
			protected void onPostExecute() {

				findViewById(R.id.comment_replies_list_spinner).setVisibility(View.GONE);

				ListView repliesListView = (ListView) findViewById(R.id.comment_replies_list);
				repliesListView.setVisibility(View.VISIBLE);

				// The adapter is created even when there are no replies, so a new reply can later
				// be added to it.
				adapter = new CommentsListAdapter(CommentsActivity.this, CommentsActivity.this, comment, currentDate);
				repliesListView.setAdapter(adapter);

				// A null or empty result leaves the list with no items.
				if (comments != null && !comments.isEmpty()) {
					adapter.setItems(new ArrayList<>(comments));
				}
			}
		}.submit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Flushes the likes buffered while the screen was open.
		commitPendingComments();
	}

	@Override
	public void addCommentToCommit(Comment comment, int newStatusValue) {
		// The status changes and the comment is queued only when this runs, which happens directly
		// or through the login callback.
		Runnable commitCommentRunnable = () -> {
			// Handles the backend support for a like/dislike button click
			comment.setPrivateLikeStatus(newStatusValue);

			// Keep track of the comments that have been liked/disliked so that
			// we can commit them when the activity pauses
			pendingCommentsToCommit.put(comment.getCloudId(), comment);
		};

		if (FacebookHelper.isLoggedIntoFacebook()) {
			commitCommentRunnable.run();
		} else {
			FacebookHelper.login(this, commitCommentRunnable, null);
		}
	}

	private void commitPendingComments() {
		// Swaps in a fresh map before the background commit. Likes made meanwhile go to the new
		// map, and the task's map is no longer touched here.
		final HashMap<String, Comment> pendingComments = pendingCommentsToCommit;
		// Initialize a new pending comments map so that the current comments
		// can be committed
		pendingCommentsToCommit = new HashMap<>();

		// No background work when nothing changed.
		if (!pendingComments.isEmpty()) {
			new StatelessAsyncTask() {
				@Override
				protected void doTask() {
					SocialContentProvider.getInstance().updateComments(pendingComments);
					SocialRequestHelper.getInstance().syncCommentLikes(pendingComments.values());
					CommentHelper.INSTANCE.sendLikeDislikeEvent(pendingComments);
				}
			}.submit();
		}
	}

	@Override
	public String getTrackingPageName() {
		return "/Comments";
	}

	@Override
	public boolean allowsListItemDeleteAction(Comment comment) {
		return true;
	}

	@Override
	public boolean allowsListItemClick(Comment comment) {
		return false;
	}

	@Override
	public boolean allowsCommentNotes(Comment comment) {
		// Replies never get notes; only top-level comments do.
		return !comment.isReply();
	}

	//region Replies handling

	private EditText commentReplyField;

	private void setupReplyField() {
		commentReplyField = (EditText) findViewById(R.id.comment_reply_field);
		commentReplyField.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Every editor action, whatever its actionId, tries to send, and returning true consumes
		// it.
		if (FacebookHelper.isLoggedIntoFacebook()) {
			sendReplyRunnable.run();
		} else {
			FacebookHelper.login(this, sendReplyRunnable, null);
		}

		return true;
	}

	final void sendReply() {
		// Trimmed, so whitespace-only text counts as blank and is rejected.
		String text = commentReplyField.getText().toString().trim();

		if (TextUtils.isEmpty(text)) {
			Log.e(LOG_TAG, "Reply text is blank");
			return;
		}

		// The reply copies the parent's chapter and percentage range; volume is passed as null.
		final Comment reply = SocialContentProvider.getInstance().createComment(text, comment, null, comment.getChapterNumber(), comment.getStartPercentage(), comment.getEndPercentage());

		if (reply == null) {
			Log.e(LOG_TAG, "Unable to create Comment for reply");
			return;
		}
		new StatelessAsyncTask() {
			@Override
			protected void doTask() {
				// Out of the gate, create it on the server
				ArrayList<Comment> replies = new ArrayList<>(1);
				replies.add(reply);

				// The server create comes first. The parent's reply count and last-reply date
				// follow it, then both comments are saved locally.
				SocialRequestHelper.getInstance().createComment(replies, true);
				// Bump count of replies for initial comment by one
				comment.addTotalReplies(1);
				// Update last reply date to match new reply date
				comment.setLastReplyDate(reply.getDateCreated());

				// Update database
				SocialContentProvider.getInstance().updateComment(comment);
				SocialContentProvider.getInstance().updateComment(reply);
				CommentHelper.INSTANCE.sendCommentAddedEvent(CommentsActivity.this, reply);
			}

			@Override
			protected void onPostExecute() {
				// Add comment to the list
				adapter.add(reply);
				// Refreshes the date so the new reply's age is measured from now.
				adapter.updateCurrentDate();
				adapter.notifyDataSetChanged();

				// Clear reply comment field text
				commentReplyField.setText("");
				UIHelper.INSTANCE.hideKeyboard(commentReplyField);

				// Update top comment view UI
				long currentDate = DateUtil.getStandardDate();
				// Redraws the header so it shows the bumped reply count.
				setupCurrentUserComment(currentDate);
			}
		}.submit();
	}
	//endregion


	//region CommentListController methods
	@Override
	public Comment onCommentDeleted(Comment comment) {
		// Identity check: only the exact host instance counts as the host.
		if (this.comment == comment) {
			// If the comment that was deleted was the host comment, then need to
			// close the activity
			onCancelButtonClicked();
			// Returning null tells the adapter the host is gone, so it removes no row.
			return null;
		}

		return this.comment;
	}

	@Override
	public void cleanUpCommentsOnDelete(Comment deletedComment) {
		// If parent was deleted, then that should be taken care of with the onCommentDeleted call,
		// so no need to worry about refreshing the UI; this just handles situations where a reply
		// is deleted
		if (this.comment != deletedComment) {
			// runOnUiThread keeps the header redraw on the UI thread whichever thread reports the
			// delete.
			runOnUiThread(() -> setupCurrentUserComment(DateUtil.getStandardDate()));
		}
	}

	@Override
	public void onItemClick(Comment comment) {
		// Do nothing
	}
	//endregion
}
