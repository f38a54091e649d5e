/*
 * Draws a horizontal progress bar by giving an inflated child bar a layout weight out of a total
 * weight sum of 1.0, so that weight is the fraction of the width the bar fills. setProgress takes
 * a fraction from 0 to 1, setComplete fills the bar and switches it to the completed color, and
 * setReverse anchors the filled part to the right edge.
 */
package com.garridex.readerlibrary.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.garridex.readerlibrary.R;

public class ProgressIndicatorBar extends LinearLayout {

	private final static float MAX_PROGRESS_PERCENT = 1.0f;

	private LinearLayout completedBar;
	private int barColorId;
	private int completedColorId;

	public ProgressIndicatorBar(final Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// With the sum fixed at 1.0, a weight of 0.25 gives the completed bar a quarter of the
		// width; the value is not clamped here.
		setWeightSum(MAX_PROGRESS_PERCENT);
		inflate(context, R.layout.arl__progress_indicator_bar, this);
		completedBar = (LinearLayout) findViewById(R.id.completed_bar);
		TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.ProgressBarIndicatorParameters);
		barColorId = myAttrs.getResourceId(R.styleable.ProgressBarIndicatorParameters_arl__barColor, R.color.arl__book_tile_progressbar_color);
		completedColorId = myAttrs.getResourceId(R.styleable.ProgressBarIndicatorParameters_arl__completedColor, R.color.arl__light_magenta);
		int bgColorId = myAttrs.getResourceId(R.styleable.ProgressBarIndicatorParameters_arl__bgColor, R.color.arl__light_beige);
		myAttrs.recycle();
		completedBar.setBackgroundColor(context.getResources().getColor(barColorId));
		setBackgroundColor(context.getResources().getColor(bgColorId));

	}

	public void setReverse(boolean isReverse) {
		// Gravity decides which edge the completed bar grows from.
		setGravity(isReverse ? Gravity.RIGHT : Gravity.LEFT);
	}

	public void setProgress(float progressPercent) {
		((LayoutParams) completedBar.getLayoutParams()).weight = progressPercent;
		completedBar.requestLayout();
		// The normal bar color is set on every call, so a bar turned to the completed color by
		// setComplete goes back to it.
		completedBar.setBackgroundColor(getResources().getColor(barColorId));
	}
	
	public void setComplete() {
		setProgress(MAX_PROGRESS_PERCENT);
		// This must follow setProgress, which would otherwise overwrite the completed color.
		completedBar.setBackgroundColor(getResources().getColor(completedColorId));
	}
}
