package com.garridex.readerlibrary.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.garridex.readerlibrary.R;

/**
 * Closes on a tap outside the content or on a qualifying horizontal fling. It must be set as the
 * touch listener of the parent view.
 */
public class RightFlingCloseDetector implements GestureDetector.OnGestureListener, View.OnTouchListener {

	private GestureDetector mGestureDetector;
	private CloseDetectorListener mCloseObject;

	private int mFlingDistanceThreshold;
	private int mFlingVelocityThreshold;

	private int mLayoutLeftOffset;
	private final boolean mIsLeftToRight;

	protected boolean mIgnoreNextFling;

	public interface CloseDetectorListener {
		void onClose(boolean isFromSwipe);
	}

	public RightFlingCloseDetector(Context context,CloseDetectorListener closeObject, int leftOffset,boolean isLeftToRightSwipe) {
		mGestureDetector = new GestureDetector(context, this);
		mCloseObject = closeObject;
		mFlingDistanceThreshold = context.getResources().getDimensionPixelSize(R.dimen.arl__fling_distance_threshold);
		mFlingVelocityThreshold = context.getResources().getDimensionPixelSize(R.dimen.arl__fling_velocity_threshold);
		mIsLeftToRight = isLeftToRightSwipe;
		mLayoutLeftOffset = leftOffset;
	}

	public void setIgnoreNextFling(boolean ignore) {
		mIgnoreNextFling = ignore;
	}

	public void setLayoutLeftOffset(int leftOffset) {
		mLayoutLeftOffset = leftOffset;
	}

	/**
	 * We need to register this as the parent view's touch listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Returning false leaves the down unconsumed here, so later events of the gesture arrive only
	 * if the view itself claims the down. A new gesture is no fling that was under way when
	 * setIgnoreNextFling was called.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		mIgnoreNextFling = false;
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// Ignore
	}

	/**
	 * Close when there is a tap in the non-content area.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		boolean consumed = false;
		if (mIsLeftToRight) {
			// Left to right: a tap left of the content's left edge closes.
			if (e.getX() < mLayoutLeftOffset) {
				close(false);
				consumed = true;
			}
		}
		else{
            // For rtl, the content will be align right by default
            // thus layout left maybe negative.
			if (e.getX() > mLayoutLeftOffset) {
                close(false);
                consumed = true;
            }

		}

		return consumed;
	}

	/**
	 * Close on right fling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A negative value means the finger moved right. Raw coordinates are not affected by the
		// view itself moving.
		float dist = (e1.getRawX() - e2.getRawX());
		float velX = Math.abs(velocityX);
		// A mostly horizontal fling past both thresholds, rightward for left to right and leftward
		// otherwise, closes, unless it began before setIgnoreNextFling.
		boolean consumed = !mIgnoreNextFling && velX > Math.abs(velocityY)
				&& Math.abs(dist) > mFlingDistanceThreshold && velX > mFlingVelocityThreshold
				&& (mIsLeftToRight ? dist < 0 : dist > 0);
		mIgnoreNextFling = false;
		if (consumed) {
			// Reported as a swipe in both directions.
			close(true);
		}

		return consumed;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Ignore
	}

	private void close(boolean isFromSwipe) {
        mCloseObject.onClose(isFromSwipe);
	}
}
