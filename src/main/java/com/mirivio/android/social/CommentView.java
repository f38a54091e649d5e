package com.mirivio.android.social;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.R;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.ReaderDateUtil;

/**
 * A View that is a row representing an individual comment. Can be set up to support deletion,
 * display of replies, likes and dislikes, etc.
 */
public class CommentView extends LinearLayout {

	private TextView authorView;
	private TextView bodyView;
	private TextView dateView;
	private ImageView avatarView;
	private View deleteButton;
	private CommentLikesDislikesView likesDislikesView;
	private CommentListController controller;
	private Comment comment;
	private boolean needsClickEvent;

	public CommentView(Context context) {
		super(context);
		// Code-created rows pass null attrs, so the avatar keeps its size and margins from the
		// layout.
		init(context, null);
	}

	public CommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.HORIZONTAL);

		int commentPadding = getResources().getDimensionPixelSize(R.dimen.spec_size_30);
		int commentBottomPadding = getResources().getDimensionPixelSize(R.dimen.spec_size_10);
		// The bottom padding is smaller than the other three sides.
		setPadding(commentPadding, commentPadding, commentPadding, commentBottomPadding);

		inflate(getContext(), com.mirivio.android.tw.R.layout.comments_page_reply, this);

		authorView = (TextView) findViewById(com.mirivio.android.tw.R.id.comment_author);
		bodyView = (TextView) findViewById(com.mirivio.android.tw.R.id.comment_body);
		dateView = (TextView) findViewById(com.mirivio.android.tw.R.id.comment_date);
		avatarView = (ImageView) findViewById(com.mirivio.android.tw.R.id.comment_avatar);
		deleteButton = findViewById(com.mirivio.android.tw.R.id.comment_delete_button);
		likesDislikesView = (CommentLikesDislikesView) findViewById(com.mirivio.android.tw.R.id.comment_likes_dislikes);

		// If user provided attributes, apply the avatar size and margins from them
		if (attrs != null) {
			// The array is recycled once the values are read.
			TypedArray ta = context.obtainStyledAttributes(attrs, com.mirivio.android.R.styleable.CommentView);

			int defaultAvatarSize = getResources().getDimensionPixelSize(R.dimen.spec_size_50);
			int avatarWidth = ta.getDimensionPixelSize(com.mirivio.android.R.styleable.CommentView_cv_avatarWidth, defaultAvatarSize);
			int avatarHeight = ta.getDimensionPixelSize(com.mirivio.android.R.styleable.CommentView_cv_avatarHeight, defaultAvatarSize);
			int defaultAvatarMargin = getResources().getDimensionPixelSize(R.dimen.spec_size_20);
			int avatarLeftMargin = ta.getDimensionPixelSize(com.mirivio.android.R.styleable.CommentView_cv_avatarLeftMargin, defaultAvatarMargin);
			int avatarRightMargin = ta.getDimensionPixelSize(com.mirivio.android.R.styleable.CommentView_cv_avatarRightMargin, defaultAvatarMargin);

			// This cast requires the avatar's parent in the inflated layout to be a LinearLayout.
			LinearLayout.LayoutParams avatarLayoutParams = (LinearLayout.LayoutParams) avatarView.getLayoutParams();
			avatarLayoutParams.width = avatarWidth;
			avatarLayoutParams.height = avatarHeight;
			avatarLayoutParams.leftMargin = avatarLeftMargin;
			avatarLayoutParams.rightMargin = avatarRightMargin;

			ta.recycle();
		}
	}

	public void setComment(final Activity activity,
						   final CommentListController controller,
						   CommentHelper.CommentDeleteListener deleteListener,
						   Comment comment,
						   long currentDate,
						   String currentUserID,
						   boolean allowDeletes) {
		this.controller = controller;
		this.comment = comment;

		UserProfile userProfile = comment.getUserProfile();

		// A missing profile or display name shows an empty author instead of null.
		String authorText = userProfile != null && userProfile.getDisplayName() != null
				? userProfile.getDisplayName()
				: "";
		authorView.setText(authorText);

		// A deleted comment keeps its row but shows placeholder text, which differs for replies
		// and top-level comments.
		if (comment.isDeleted()) {
			bodyView.setText(comment.isReply() ? com.mirivio.android.tw.R.string.reply_deleted_text
					: com.mirivio.android.tw.R.string.comments_deleted_text);
		} else {
			bodyView.setText(comment.getText());
		}

		// The elapsed time is measured against currentDate, then wrapped in the caps
		// string.
		String timeDiffString = ReaderDateUtil.INSTANCE.getTimeDifference(activity, comment.getDateCreated(), currentDate, true);
		timeDiffString = activity.getString(com.mirivio.android.tw.R.string.comments_list_time_caps, timeDiffString);
		dateView.setText(timeDiffString);

		boolean isAvatarSet = ImageHelper.INSTANCE.setFacebookAvatar(avatarView, userProfile);
		if (!isAvatarSet) {
			avatarView.setImageResource(com.mirivio.android.tw.R.drawable.rate_review_default_avatar);
		}

		// An empty or missing profile id never counts as the current user, even when
		// currentUserID is also empty.
		final boolean isCurrentUserComment =
				userProfile != null
						&& !TextUtils.isEmpty(userProfile.getUserId())
						&& userProfile.getUserId().equals(currentUserID);

		// Both branches set visibility, so a rebound row never keeps a delete button from an
		// earlier comment.
		if (allowDeletes && isCurrentUserComment) {
			deleteButton.setVisibility(View.VISIBLE);

			deleteButton.setOnClickListener(view -> {
				CommentHelper.INSTANCE.showDeleteCommentDialog(activity, comment, deleteListener);
			});
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		// This must come before init, because init reads the reply-count flag.
		likesDislikesView.setShowReplyCount(controller.allowsCommentNotes(comment));
		likesDislikesView.init(controller, comment);

		// Add a click event for the row, but keep track of whether the user of this class asked for click events
		setOnClickListener(view -> onClickItem());
		// The listener is always installed. needsClickEvent, refreshed on each setComment, gates
		// both the click callback and the pressed overlay.
		this.needsClickEvent = controller.allowsListItemClick(comment);
	}

	private void onClickItem() {
		if (needsClickEvent) {
			controller.onItemClick(comment);
		}
	}

	// Override setPressed() to redraw when the user engages with the row
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (needsClickEvent) {
			// postInvalidate makes dispatchDraw run again, so the overlay appears and disappears
			// with the pressed state.
			postInvalidate();
		}
	}

	// Override dispatchDraw() to draw the pressed state when the user engages with the row
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (needsClickEvent) {
			drawStateOverlay(canvas);
		}
	}

	private void drawStateOverlay(Canvas canvas) {
		if (isPressed()) {
			// SRC_ATOP tints only pixels the children have already drawn, leaving transparent
			// areas untouched.
			canvas.drawColor(getResources().getColor(com.mirivio.android.tw.R.color.arl__flow_pressed_state_overlay_color), PorterDuff.Mode.SRC_ATOP);
		}
	}
}
