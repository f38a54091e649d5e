/*
 * Draws a row of five stars, filled up to the current rating and empty after it, and lets the user
 * change the rating by touching or dragging across the row or with the left and right d-pad keys.
 * Every change goes through the private setRating, which clamps the value and redraws.
 * Programmatic changes are reported to the listener at once, while user changes are reported only
 * when a drag ends or a key step succeeds. Measuring, hit-testing and drawing all treat one star
 * cell as the star size plus the spacing.
 */
package com.garridex.readerlibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.garridex.readerlibrary.R;

public class SimpleRatingBar extends View {

	/**
	 * A callback that notifies clients when the star rating has been changed. This includes changes made by the user and changes made by a call to {@link SimpleRatingBar#setRating(int)}
	 */
	public interface RatingChangeListener {

		/**
		 * Notification from the library that the star has been rated
		 * 
		 * @param rating The current rating of the star
		 * @param fromUser <code>true</code> if the change was made by the user, <code>false</code> if it was made programatically
		 */
		void onRatingChanged(int rating, boolean fromUser);

		/**
		 * Notification from the library that the user has begun or stopped dragging to change the star rating
		 * 
		 * @param isDragging <code>true</code> if the user has begun dragging, <code>false</code> if the user stopped dragging
		 */
		void onDragStateChanged(boolean isDragging);
	}

	public final static int MAX_STAR_COUNT = 5;
	public final static int MIN_STAR_COUNT = 1;
	private RatingChangeListener ratingChangeListener;

	private boolean mIsEditable;
	private int mRating;
	/**
	 * Starts at 0 and is applied only to user changes, never to programmatic ones.
	 */
	private int mMinRating;
	private int mSpacingBetweenStars;
	private int mStarImgHeight;
	private int mStarImgWidth;
	/**
	 * True from a touch down until the matching up or cancel.
	 */
	private boolean mIsDragging;

	private Drawable mEmptyStarDrawable;
	private Drawable mFilledStarDrawable;

	public SimpleRatingBar(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public SimpleRatingBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SimpleRatingBar(final Context context) {
		super(context);
		init(context, null);
	}

	private void init(final Context context, final AttributeSet attrs) {
		// default values.
		mIsEditable = true;

		if (attrs != null) {
			final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SimpleRatingBar);
			mIsEditable = ta.getBoolean(R.styleable.SimpleRatingBar_arl__isEditable, mIsEditable);
			mMinRating = ta.getInteger(R.styleable.SimpleRatingBar_arl__minRating, mMinRating);
			mSpacingBetweenStars = ta.getDimensionPixelSize(R.styleable.SimpleRatingBar_arl__spacingBetweenStars, mSpacingBetweenStars);
			final int rating = ta.getInteger(R.styleable.SimpleRatingBar_arl__startRating, 0);
			final int filledStar = ta.getResourceId(R.styleable.SimpleRatingBar_arl__filledStar, R.drawable.arl__star_large_blue);
			final int emptyStar = ta.getResourceId(R.styleable.SimpleRatingBar_arl__blankStar, R.drawable.arl__star_large_empty);
			ta.recycle();

			// A resource id of 0 leaves that drawable unset, and onDraw then draws nothing.
			if (filledStar != 0) {
				final Drawable d = getResources().getDrawable(filledStar);
				setFilledStarDrawable(d);
			}

			if (emptyStar != 0) {
				final Drawable d = getResources().getDrawable(emptyStar);
				setEmptyStarDrawable(d);
			}
			// The listener cannot be set yet during construction, so this start rating is not
			// reported.
			setRating(rating);
		}
	}

	public void setEmptyStarDrawable(final Drawable d) {
		// Sizes are computed only once both drawables are present.
		if (d != mEmptyStarDrawable) {
			mEmptyStarDrawable = d;
			calculateStarDimensions();
		}
	}

	public void setFilledStarDrawable(final Drawable d) {
		if (d != mFilledStarDrawable) {
			mFilledStarDrawable = d;
			calculateStarDimensions();
		}
	}

	public void setSpacingBetweenStars(int spacingBetweenStars) {
		// No layout or redraw is requested, so the new spacing shows at the next measure and draw.
		mSpacingBetweenStars = spacingBetweenStars;
	}

	private void calculateStarDimensions() {
		if (mEmptyStarDrawable == null || mFilledStarDrawable == null) {
			return;
		}
		// Both drawables get the larger size in each axis; with a 48x48 filled star and a 40x44
		// empty star, both are drawn at 48x48.
		mStarImgWidth = Math.max(mFilledStarDrawable.getIntrinsicWidth(), mEmptyStarDrawable.getIntrinsicWidth());
		mStarImgHeight = Math.max(mFilledStarDrawable.getIntrinsicHeight(), mEmptyStarDrawable.getIntrinsicHeight());

		mEmptyStarDrawable.setBounds(0, 0, mStarImgWidth, mStarImgHeight);
		mFilledStarDrawable.setBounds(0, 0, mStarImgWidth, mStarImgHeight);
		invalidate();
	}

	public void setEditable(boolean editable) {
		mIsEditable = editable;
	}

	public void setMinRating(int minRating) {
		mMinRating = minRating;
	}

	public void setRating(final int value) {
		setRating(value, false);
	}
	
	public void setRatingChangeListener(RatingChangeListener ratingChangeListener) {
		this.ratingChangeListener = ratingChangeListener;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean handled = false;
		// An ongoing drag keeps receiving events even if editing is turned off midway, and every
		// event is consumed so the move and up events that follow the down arrive here.
		if (mIsDragging || mIsEditable && isEnabled()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				onStartTrackingTouch();
				trackTouchEvent(event);
				attemptClaimDrag();
				break;

			case MotionEvent.ACTION_MOVE:
				if (mIsDragging) {
					trackTouchEvent(event);
				}
				break;

			case MotionEvent.ACTION_UP:
				if (mIsDragging) {
					trackTouchEvent(event);
					onStopTrackingTouch();
				}
				setPressed(false);
				invalidate();
				break;

			// The rating from the last move stands and is still reported through
			// onStopTrackingTouch.
			case MotionEvent.ACTION_CANCEL:
				if (mIsDragging) {
					onStopTrackingTouch();
				}
				setPressed(false);
				invalidate();
				break;
			}

			handled = true;
		}

		return handled;
	}

	private void trackTouchEvent(MotionEvent event) {
		// Touches left of the padding count as position 0.
		final float x = Math.max(0.f, event.getX() - getPaddingLeft());
		final int progress;
		final int WIDTH = mStarImgWidth + mSpacingBetweenStars;
		// With no star size known yet, a touch maps to 0 instead of dividing by zero.
		if (WIDTH == 0) {
			progress = 0;
		} else {
			// Rounding up selects the touched star: with 40px stars and 10px spacing, x = 120
			// gives ceil(2.4) = 3 stars, and touches past the row are capped at 5 by setRating.
			progress = (int) Math.ceil(x / WIDTH);
		}
		setRating(progress, true);
	}

	/**
	 * Tries to claim the user's drag motion, and requests disallowing any ancestors from stealing events in the drag.
	 */
	private void attemptClaimDrag() {
		ViewParent p = getParent();
		if (p != null) {
			p.requestDisallowInterceptTouchEvent(true);
		}
	}

	/**
	 * This method will be invoked when the user touches the thumb; the start of a drag.
	 */
	protected void onStartTrackingTouch() {
		mIsDragging = true;
		if(ratingChangeListener != null) {
			ratingChangeListener.onDragStateChanged(mIsDragging);
		}
	}

	/**
	 * This method will be invoked when the user releases the thumb; the end of a drag.
	 */
	protected void onStopTrackingTouch() {
		mIsDragging = false;
		if(ratingChangeListener != null) {
			ratingChangeListener.onDragStateChanged(mIsDragging);
		}
		// The rating is reported once per gesture, after the drag state has been set to false.
		dispatchRatingChange(true);
	}

	/**
	 * This method will be invoked when the progress changed by using keyboard.
	 */
	protected void onKeyChange() {
		dispatchRatingChange(true);
	}
	
	private void dispatchRatingChange(boolean fromUser) {
		if(ratingChangeListener != null) {
			ratingChangeListener.onRatingChanged(getRating(), fromUser);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (isEnabled() && mIsEditable) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// A step that changes nothing, such as left at rating 0 or at the minimum rating,
				// falls through to the default key handling.
				if (setRating(mRating - 1, true)) {
					onKeyChange();
					return true;
				}
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (setRating(mRating + 1, true)) {
					onKeyChange();
					return true;
				}
				break;
			}
		}
		handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	public int getRating() {
		return mRating;
	}

	private synchronized boolean setRating(int value, boolean fromUser) {
		final int prev = mRating;

		// The order gives: 7 becomes 5; a user value of 0 with a minimum of 1 becomes 1; a
		// programmatic -2 becomes 0.
		if (value > MAX_STAR_COUNT) {
			value = MAX_STAR_COUNT;
		}

		if (fromUser && value < mMinRating) {
			value = mMinRating;
		}

		if (value < 0) {
			value = 0;
		}
		
		// onKeyDown uses this to decide whether the key press was handled.
		boolean rating_changed = prev != value;
		mRating = value;

		// Called even when the value is unchanged, so a programmatic setRating always notifies the
		// listener.
		onRatingChange(value, fromUser);

		return rating_changed;
	}

	protected void onRatingChange(int value, boolean fromUser) {
		if (!fromUser) {
			dispatchRatingChange(false);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The measure specs are ignored; five cells minus one trailing gap, so 40px stars with
		// 10px spacing give 240px before padding.
		final int contentWidth = (mStarImgWidth + mSpacingBetweenStars) * MAX_STAR_COUNT - mSpacingBetweenStars;
		int width = getPaddingLeft() + contentWidth + getPaddingRight();
		int heigth = mStarImgHeight + getPaddingTop() + getPaddingBottom();
		this.setMeasuredDimension(width, heigth);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final int WIDTH = mStarImgWidth + mSpacingBetweenStars;
		final Drawable filledDrawable = mFilledStarDrawable;
		final Drawable emptyDrawable = mEmptyStarDrawable;

		if (WIDTH == 0 || filledDrawable == null || emptyDrawable == null) {
			return;
		}

		canvas.save();

		// Each star is drawn at the origin of its bounds and the canvas moves one cell right after
		// it; save and restore undo all these translations.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		final int rating = mRating;

		for (int i = 0; i < rating; i++) {
			filledDrawable.draw(canvas);
			canvas.translate(WIDTH, 0);
		}
		// The remaining cells up to five are drawn empty.
		for (int i = rating; i < MAX_STAR_COUNT; i++) {
			emptyDrawable.draw(canvas);
			canvas.translate(WIDTH, 0);
		}
		canvas.restore();
	}
}
