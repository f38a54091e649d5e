/*
 * Layout works in two passes over one array of item left edges. getContentSize measures every
 * adapter item and records running x positions, and the visible-range and layout methods then read
 * only that array. The array holds one more entry than there are items, the last being the total
 * row width, so item i spans itemLefts[i] to itemLefts[i + 1]. The centring offset is added when
 * children are placed and subtracted from the scroll position when visible items are found, so
 * both agree on where items sit.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.garridex.readerlibrary.flow.views.CustomAdapterView;

/**
 * A row of item views that scrolls sideways, each item as high as the row and as wide as it
 * measures. With centreContent a row narrower than the view is centred in it.
 */
public class HorizontalListView extends CustomAdapterView<Adapter> {

    /**
     * Starts as {0}, meaning no items and zero width, so the index methods work before the first
     * measure.
     */
    private int[] itemLefts = new int[1];
    private boolean centreContent;

    public HorizontalListView(Context context) {
        super(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCentreContent(boolean centreContent) {
        this.centreContent = centreContent;
        requestLayout();
    }

    @Override
    protected boolean canScrollHorizontal() {
        return true;
    }

    private int getRowHeight() {
        // Clamped at zero so that a view smaller than its padding measures items at height 0
        // rather than with a negative exact spec.
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom() - getContentPaddingTop() - getContentPaddingBottom());
    }

    private int getViewportWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - getContentPaddingLeft() - getContentPaddingRight();
    }

    private void measureItem(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
            view.setLayoutParams(params);
        }
        // A positive fixed width is kept exactly. A negative width (match or wrap) or zero lets
        // the item take its natural width.
        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, MeasureSpec.makeMeasureSpec(getRowHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected Point getContentSize() {
        int count = getAdapter().getCount();
        itemLefts = new int[count + 1];
        int x = 0;
        for (int i = 0; i < count; i++) {
            View view = obtainView(i, true);
            measureItem(view);
            itemLefts[i] = x;
            x += view.getMeasuredWidth();
        }
        itemLefts[count] = x;
        return new Point(x, getRowHeight());
    }

    @Override
    protected boolean isContentFullyMeasured() {
        return true;
    }

    private int getItemCount() {
        return itemLefts.length - 1;
    }

    private int getCentreOffset() {
        int total = itemLefts[getItemCount()];
        // Example: with centring on, a viewport of 600 and items totalling 400 give an offset of
        // 100; items totalling 700 give 0, and the row scrolls.
        return centreContent && total < getViewportWidth() ? (getViewportWidth() - total) / 2 : 0;
    }

    @Override
    public int getFirstVisibleIndex() {
        // Finds the first item whose right edge lies past the scroll position; when there is none
        // it returns the item count, meaning nothing is visible.
        int scrollX = getScrollXPosition() - getCentreOffset();
        for (int i = 0; i < getItemCount(); i++) {
            if (itemLefts[i + 1] > scrollX) {
                return i;
            }
        }
        return getItemCount();
    }

    @Override
    public int getLastVisibleIndex() {
        // right is the first x beyond the viewport in row coordinates; the result stays -1 when no
        // item starts before it.
        int right = getScrollXPosition() - getCentreOffset() + getViewportWidth();
        int last = -1;
        for (int i = 0; i < getItemCount() && itemLefts[i] < right; i++) {
            last = i;
        }
        return last;
    }

    @Override
    protected boolean layoutChildren(int newFirst, int newLast, int l, int t, int r, int b) {
        int offset = getCentreOffset();
        int height = getRowHeight();
        for (int i = Math.max(newFirst, 0); i <= newLast && i < getItemCount(); i++) {
            View view = obtainView(i, false);
            measureItem(view);
            if (view.getParent() == null) {
                addViewInLayout(view, -1, view.getLayoutParams(), true);
            }
            // The edges were cached by getContentSize, and a child whose width has changed since
            // then shifts every later edge.
            if (view.getMeasuredWidth() != itemLefts[i + 1] - itemLefts[i]) {
                // A size changed: measure the row again and lay it out anew.
                onContentSizeChanged();
                // Rebuilds itemLefts right away; returning false tells the base view that this
                // layout pass did not complete.
                getContentSize();
                return false;
            }
            layoutChild(view, itemLefts[i] + offset, 0, itemLefts[i + 1] + offset, height);
        }
        return true;
    }
}
