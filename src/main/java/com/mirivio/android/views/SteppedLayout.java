/*
 * Each child is measured with the layout's own specs, and the widths are summed. Layout then
 * compares that sum with the space inside the padding. Spare space becomes a centring margin, and
 * missing space becomes an equal overlap at each gap between children.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children side by side in steps: when they don't fit, each overlaps the one before by
 * the same amount so that together they fill the width; they are aligned at the bottom and
 * centred when they fit.
 */
public class SteppedLayout extends ViewGroup {

    public SteppedLayout(Context context) {
        super(context);
    }

    public SteppedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SteppedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Passes the layout's own spec, so children are not shrunk to fit; onLayout handles
            // any overflow by overlapping them.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            totalWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int totalWidth = 0;
        for (int i = 0; i < count; i++) {
            totalWidth += getChildAt(i).getMeasuredWidth();
        }
        // Example: three 100-px children in 240 px overlap by (300 - 240) / 2 = 30, so their lefts
        // are 0, 70 and 140 and the last ends at 240. A single child that is too wide gets no
        // overlap.
        int overlap = totalWidth > available && count > 1 ? (totalWidth - available) / (count - 1) : 0;
        // Centred only when the children are narrower than the space; an exact fit starts at the
        // left padding.
        int x = getPaddingLeft() + (totalWidth < available ? (available - totalWidth) / 2 : 0);
        // All children share this bottom edge, so a shorter child leaves empty space above it.
        int bottom = b - t - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            child.layout(x, bottom - child.getMeasuredHeight(), x + child.getMeasuredWidth(), bottom);
            x += child.getMeasuredWidth() - overlap;
        }
    }
}
