/*
 * Draws reading progress as two views laid out side by side, whose LinearLayout weights split the
 * bar between read and unread parts. Both views come from the inflated layout, and their parent
 * must use LinearLayout.LayoutParams for the casts in setProgress to hold.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

public class CustomProgressBar extends RelativeLayout {
    private View progressBarLeftMargin;
    private View progressBarRightMargin;
    private boolean isReversed;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) Application.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.custom_progress_bar_layout, this);

        progressBarLeftMargin = findViewById(R.id.custom_progress_bar_left_margin);
        progressBarRightMargin = findViewById(R.id.custom_progress_bar_right_margin);
    }

    public void setProgress(double progress) {
        // progress is expected as a fraction. For example, 0.3 gives 30 read and 70 unread;
        // reversed, the left view gets 70 and the right gets 30.
        float percentageProgressRead = (float) (100.0 * progress);
        float percentageUnRead = 100 - percentageProgressRead;

        float leftMarginWeight = !isReversed()? percentageProgressRead: percentageUnRead;
        float rightMarginWeight = !isReversed()? percentageUnRead: percentageProgressRead;

        ((LinearLayout.LayoutParams)progressBarLeftMargin.getLayoutParams()).weight = leftMarginWeight;
        ((LinearLayout.LayoutParams)progressBarRightMargin.getLayoutParams()).weight = rightMarginWeight;
        // A new layout pass is needed for the changed weights to take effect.
        requestLayout();
    }

    public boolean isReversed() {
        return isReversed;
    }

    public void setReversed(boolean isReversed) {
        // Takes effect only at the next setProgress call, which recomputes the weights.
        this.isReversed = isReversed;
    }
}
