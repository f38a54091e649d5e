package com.mirivio.android.social;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.content.Comment;
import com.mirivio.android.tw.R;

/**
 * A widget that displays the number of likes and dislikes for a particular comment and allows
 * users to toggle thumb up/down icons. If the configuration allows, it also displays a reply
 * count and a reply-related icon.
 */
public class CommentLikesDislikesView extends LinearLayout {

	private CommentLikesDislikesViewController controller;
	private Comment comment;			// The comment currently being viewed/rated
	private TextView likesTextView;
	private TextView dislikesTextView;
	private View thumbUp;
	private View thumbDown;
	private TextView replyCountView;
	private View replyImageView;		// The icon that shows up next to the reply count
	private boolean showReplyCounter;	// Controls whether the reply count is visible

	public CommentLikesDislikesView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		inflate(getContext(), R.layout.likes_dislikes_thumbs, this);

		likesTextView = (TextView) findViewById(R.id.likes);
		dislikesTextView = (TextView) findViewById(R.id.dislikes);

		// Like status values: 1 = like, -1 = dislike, 0 = neutral
		thumbUp = findViewById(R.id.thumb_up);
		// init must run before any click, since both listeners use comment and controller. A click
		// on a selected thumb clears it (status 0). Otherwise it selects the thumb and drops the
		// opposite one, so both are never selected. For example, with 5 likes and 2 dislikes and
		// thumb down selected, a click on thumb up gives 6 and 1.
		thumbUp.setOnClickListener(v -> {
			boolean isSelected = v.isSelected();					// whether the thumbUp was already selected BEFORE this click event
			comment.getPrivateLikeStatus();
			int newStatusValue;										// whether this user will mark the comment as a like/dislike/neutral after this click event

			if (isSelected) {
				comment.decrementPublicLikes();
				newStatusValue = 0;
			} else {
				comment.incrementPublicLikes();
				newStatusValue = 1;
			}

			thumbUp.setSelected(!isSelected);

			if (thumbDown.isSelected()) {
				comment.decrementPublicDislikes();
				thumbDown.setSelected(false);
			}
			updateLikesDislikesText();

			// The controller gets the new status on every click, including a return to 0.
			controller.addCommentToCommit(comment, newStatusValue);
		});

		thumbDown = findViewById(R.id.thumb_down);
		thumbDown.setOnClickListener(v -> {
			boolean isSelected = v.isSelected();
			comment.getPrivateLikeStatus();
			int newStatusValue;

			if (isSelected) {
				comment.decrementPublicDislikes();
				newStatusValue = 0;
			} else {
				comment.incrementPublicDislikes();
				newStatusValue = -1;
			}

			thumbDown.setSelected(!isSelected);

			if (thumbUp.isSelected()) {
				comment.decrementPublicLikes();
				thumbUp.setSelected(false);
			}
			updateLikesDislikesText();

			controller.addCommentToCommit(comment, newStatusValue);
		});
		replyCountView = (TextView) findViewById(R.id.comment_replies_count);
		replyImageView = findViewById(R.id.comment_replies_image);
	}

	/**
	 * Call this before init, because init writes the reply count only when the flag is set.
	 */
	public void setShowReplyCount(boolean on) {
		showReplyCounter = on;
		replyCountView.setVisibility(on ? VISIBLE : GONE);
		replyImageView.setVisibility(on ? VISIBLE : GONE);
	}

	public void init(final CommentLikesDislikesViewController controller, Comment comment) {
		this.controller = controller;
		this.comment = comment;
		updateLikesDislikesText();

		// 1 selects thumb up, -1 selects thumb down, and any other value selects neither.
		int privateStatus = comment.getPrivateLikeStatus();
		thumbUp.setSelected(privateStatus == 1);
		thumbDown.setSelected(privateStatus == -1);
		if (showReplyCounter) {
			replyCountView.setText(Integer.toString(comment.getTotalReplies()));
		}
	}

	private void updateLikesDislikesText() {
		likesTextView.setText(Integer.toString(comment.getPublicLikes()));
		dislikesTextView.setText(Integer.toString(comment.getPublicDislikes()));
	}

	public interface CommentLikesDislikesViewController {
		void addCommentToCommit(final Comment comment, int likeStatusValue);
	}
}
