/*
 * LinearLayout that caps its measured width and height at dimension resources named in XML
 * attributes or set through the setters. A resource ID of 0 means no cap on that axis. onMeasure
 * first shrinks the incoming specs with limitSpec, then clamps the measured size again after
 * LinearLayout measures.
 */
package com.mirivio.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mirivio.android.R;

public class MaxSizeLinearLayout extends LinearLayout {

    /**
     * Resource IDs of dimensions, not pixel sizes; they are resolved to pixels on each measure
     * pass.
     */
    private int maxWidthID;
    private int maxHeightID;

    public MaxSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public MaxSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MaxSizeLinearLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Without attrs, as in the code-only constructor, both IDs stay 0 and the layout is not
     * capped.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.MaxSizeLinearLayout, defStyle, 0);

            // A missing attribute yields 0, meaning no cap.
            maxWidthID = a.getResourceId(R.styleable.MaxSizeLinearLayout_msl_maxWidth, 0);
            maxHeightID = a.getResourceId(R.styleable.MaxSizeLinearLayout_msl_maxHeight, 0);

            a.recycle();
        }
    }

    /**
     * Only AT_MOST and EXACTLY specs are capped, and the mode is kept. For example, AT_MOST 800px
     * with a 600px cap becomes AT_MOST 600px. UNSPECIFIED has no size to cap and is returned
     * unchanged, as is any spec when the resolved cap is 0 or less.
     */
    private int limitSpec(int spec, int maxSizeId) {
        if (maxSizeId == 0) {
            return spec;
        }

        int mode = MeasureSpec.getMode(spec);
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                return spec;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                int max = getResources().getDimensionPixelSize(maxSizeId);
                int value = MeasureSpec.getSize(spec);
                if (value > max && max > 0) {
                    return MeasureSpec.makeMeasureSpec(max, mode);
                }
                return spec;
        }

        return spec;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        widthMeasureSpec = limitSpec(widthMeasureSpec, maxWidthID);
        heightMeasureSpec = limitSpec(heightMeasureSpec, maxHeightID);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With no caps there is nothing to clamp, so LinearLayout's own measurement stands.
        if (maxWidthID == 0 && maxHeightID == 0) {
            return;
        }

        int maxWidth = maxWidthID == 0 ? 0 : getResources().getDimensionPixelSize(maxWidthID);
        int maxHeight = maxHeightID == 0 ? 0 : getResources().getDimensionPixelSize(maxHeightID);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // This second clamp covers sizes the spec did not bound, such as an UNSPECIFIED height.
        // For example, content measuring 900px against a 600px cap ends at 600px.
        if (maxWidth > 0 && w > maxWidth) {
            w = maxWidth;
        }
        if (maxHeight > 0 && h > maxHeight) {
            h = maxHeight;
        }

        setMeasuredDimension(w, h);
    }

    /**
     * The new cap takes effect on the next measure pass.
     */
    public void setMaxWidthID(int maxWidthResourceId) {
        maxWidthID = maxWidthResourceId;
    }

    public void setMaxHeightID(int maxHeightResourceId) {
        maxHeightID = maxHeightResourceId;
    }
}
