/*
 * Grid list that works out its column count from its measured width and an item width set by
 * callers. Each measure pass divides the width inside the padding by the item width and gives the
 * result to the GridLayoutManager. Header adapters also get a span-size lookup.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.android.views.adapters.HeaderAdapter;

/**
 * A grid view that handles dynamically determining the number of spans/columns in a grid
 * based on a configured column width
 */
public class AutoSpanGridView extends EmptyStateRecyclerView {

    /**
     * Stays zero until setItemWidth is called, and while it is zero the span count is not
     * recomputed.
     */
    private int mItemWidth;

    private GridLayoutManager mLayoutManager;

    public AutoSpanGridView(Context context) {
        this(context, null);
    }

    public AutoSpanGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSpanGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setHasFixedSize(true);
        // Starts with one span until a measure with a known item width sets the real count.
        mLayoutManager = new GridLayoutManager(getContext(), 1);
        setLayoutManager(mLayoutManager);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof HeaderAdapter) {
            mLayoutManager.setSpanSizeLookup(new HeaderAdapter.HeaderSpanLookup(mLayoutManager, (HeaderAdapter) adapter));
        }
    }

    public void setItemWidth(int itemWidth) {
        mItemWidth = itemWidth;
        // requestLayout triggers a new measure, so the span count follows the new item width.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int availableWidth = getMeasuredWidth();
        if (availableWidth != 0 && mItemWidth != 0) {
            availableWidth -= getPaddingLeft();
            availableWidth -= getPaddingRight();
            // Integer division drops the remainder: 1000 px measured, 20 px padding on each side
            // and 300 px items gives 960 / 300 = 3 columns.
            int spanCapacity = availableWidth / mItemWidth;
            // When one item is wider than the available space the capacity is 0, and the previous
            // span count is kept.
            if (spanCapacity > 0) {
                mLayoutManager.setSpanCount(spanCapacity);
            }
        }
    }

    public static class PaddingItemDecoration extends ItemDecoration {
        private int mLeftPadding = 0;
        private int mRightPadding = 0;
        private int mTopPadding = 0;
        private int mBottomPadding = 0;

        /**
         * The arguments run left, right, top, bottom, which is not Android's usual left, top,
         * right, bottom order.
         */
        public void setPadding(int left, int right, int top, int bottom) {
            mLeftPadding = left;
            mRightPadding = right;
            mTopPadding = top;
            mBottomPadding = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = mLeftPadding;
            outRect.right = mRightPadding;
            outRect.bottom = mBottomPadding;
            outRect.top = mTopPadding;
        }

    }
}
