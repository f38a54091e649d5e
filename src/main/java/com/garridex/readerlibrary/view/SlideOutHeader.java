/*
 * Black horizontal header bar that inflates its own children and lets callers set the title text.
 */
package com.garridex.readerlibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.R;

public class SlideOutHeader extends LinearLayout {

    private TextView mHeaderTitle;

    public SlideOutHeader(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(context.getResources().getColor(R.color.arl__header_bar_black));
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(HORIZONTAL);
        // Children are inflated here, so the header_title lookup in onFinishInflate finds them;
        // calling setTitle before that lookup throws a NullPointerException.
        View.inflate(context, R.layout.arl__slideout_header_layout, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHeaderTitle = (TextView) findViewById(R.id.header_title);
    }

    public void setTitle(final String title) {
        mHeaderTitle.setText(title);
    }

}
