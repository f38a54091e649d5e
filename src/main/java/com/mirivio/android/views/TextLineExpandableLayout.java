package com.mirivio.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.R;

/**
 * This Layout can be used to expand and collapse a TextView based on a number of text lines.
 *
 * You just add the maxLines attribute and this custom view will ensure that the collapsedHeight will be as tall
 * as would be needed to display that number of lines
 */
public class TextLineExpandableLayout extends ExpandableLayout {


    private int maxLines;

    public TextLineExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // maxLines defaults to 0, which means no collapsed height is computed.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout, 0, 0);

        maxLines = a.getInt(R.styleable.ExpandableLayout_el_maxLines, 0);

        a.recycle();
    }

    /**
     * Here maxLines stays 0 unless setMaxLines is called, and it only has an effect if called
     * before onFinishInflate.
     */
    public TextLineExpandableLayout(Context context) {
        super(context);
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }


    @Override
    protected void onFinishInflate() {
        if(maxLines > 0) {
            // maxLines - 1 newlines make exactly maxLines empty lines. For example, 3 gives
            // "\n\n", which is three lines.
            StringBuilder lines = new StringBuilder(maxLines);
            for (int i = 1; i < maxLines; i++) {
                lines.append('\n');
            }
            // UNSPECIFIED in both directions measures the natural height of those lines.
            int testSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            TextView contentView = (TextView) findViewById(getContentViewId());
            CharSequence data = contentView.getText();
            // The finally block restores the original text and lifts the line limit even if
            // measuring throws.
            try {
                contentView.setText(lines);
                contentView.setMaxLines(maxLines);
                contentView.measure(testSpec, testSpec);
                int height = contentView.getMeasuredHeight();

                // A zero height leaves the collapsed height unchanged.
                if (height > 0) {
                    setCollapsedHeight(height);
                }
            } finally {
                contentView.setText(data);
                contentView.setMaxLines(Integer.MAX_VALUE);
            }
        }

        // Runs after the collapsed height has been set.
        super.onFinishInflate();
    }
}
