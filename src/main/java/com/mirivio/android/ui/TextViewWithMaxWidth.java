/*
 * A TextView whose measured width never exceeds a set maximum. The maximum comes from an attribute
 * in the AutofitTextView styleable or from setMaxContentWidth. onMeasure narrows the parent's
 * width limit before handing it to the normal TextView measurement; a maximum of 0 or less turns
 * the limit off.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mirivio.android.R;

public class TextViewWithMaxWidth extends TextView {

    private int maxContentWidth;

    public TextViewWithMaxWidth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public TextViewWithMaxWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TextViewWithMaxWidth(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        // With no attributes, as in the code-only constructor, the maximum stays 0, so no limit
        // applies.
        int maxWidth = 0;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutofitTextView);
            maxWidth = a.getDimensionPixelSize(R.styleable.AutofitTextView_aft_maxWidth, maxWidth);
            a.recycle();
        }

        setMaxContentWidth(maxWidth);
    }

    public void setMaxContentWidth(int maxWidth) {
        maxContentWidth = maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wms = widthMeasureSpec;
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        // An UNSPECIFIED width has no meaningful size to compare with, so it is passed through
        // unchanged.
        if (mode != MeasureSpec.UNSPECIFIED) {
            int parentWidth = MeasureSpec.getSize(wms);
            if (maxContentWidth > 0 && parentWidth > maxContentWidth) {
                // The parent's mode is kept and only the size is reduced; for example, EXACTLY
                // 1200 with a maximum of 800 becomes EXACTLY 800, while AT_MOST 600 stays as it
                // is.
                wms = MeasureSpec.makeMeasureSpec(maxContentWidth, mode);
            }
        }
        super.onMeasure(wms, heightMeasureSpec);
    }

}
