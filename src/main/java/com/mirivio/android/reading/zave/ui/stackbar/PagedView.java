/*
 * Lays out every adapter item in one row or column, page starts pageOffset apart, and scrolls its
 * content with scrollTo instead of moving children. All touches are taken from the children and
 * fed to a GestureDetector: a drag moves the content within clamped bounds, a fling moves one page
 * in its direction, and a release without a fling settles on the nearest page. toPage keeps
 * currentPage and notifies the change listener. populate rebuilds every child whenever the
 * adapter's data changes.
 */
package com.mirivio.android.reading.zave.ui.stackbar;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A row (or column) of the adapter's views, one page apart, scrolled page by page: a drag moves
 * it, a release or fling settles on a page. It takes all touches itself, so its items do not; a
 * tap is reported with the item under it.
 */
public class PagedView extends LinearLayout {

    /**
     * onStartTracking fires at a drag's first scroll, onStopTracking at its release or fling, and
     * onPageChanged only when the target page differs from the current one.
     */
    public interface OnPagedViewChangeListener {
        void onStartTracking(PagedView pagedView);

        void onStopTracking(PagedView pagedView);

        void onPageChanged(PagedView pagedView, int previousPage, int newPage);
    }

    public interface OnPagedItemClickListener {
        /** location: the tap's x in the coordinates of this view's parent's parent. */
        void onPagedItemClick(View view, int position, double location);
    }

    /** Turns the pager's own scroll bar on or off. */
    public class ScrollBarAdapter {
        public void setEnabled(boolean enabled) {
            setHorizontalScrollBarEnabled(enabled);
            setVerticalScrollBarEnabled(enabled);
        }
    }

    private final ScrollBarAdapter scrollBarAdapter = new ScrollBarAdapter();
    private final GestureDetector gestures;
    private BaseAdapter adapter;
    private OnPagedViewChangeListener changeListener;
    private OnPagedItemClickListener clickListener;
    /**
     * Pixels between page starts and, when positive, each child's exact size along the axis; at
     * zero children keep their own size and fling and release paging is off.
     */
    private int pageOffset;
    /**
     * The page last targeted by a page scroll; dragging alone does not change it.
     */
    private int currentPage;
    /**
     * Kept alongside LinearLayout's gravity because onLayout reads it.
     */
    private int gravity = Gravity.START | Gravity.TOP;
    /**
     * When true, drags and flings are ignored but taps are still reported.
     */
    private boolean lockScroll;
    private boolean tracking;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down lets the detector follow the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children sit at unscrolled positions, so the scroll offset is added: with
                // scrollX 600 and pageOffset 300, a tap at x 50 hits content x 650, which is child
                // 2.
                int index = indexAt(e.getX() + getScrollX(), e.getY() + getScrollY());
                if (clickListener != null && index >= 0) {
                    View parent = (View) getParent();
                    double location = e.getX() + getLeft() + (parent != null ? parent.getLeft() : 0);
                    clickListener.onPagedItemClick(getChildAt(index), index, location);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (lockScroll) {
                    return false;
                }
                // Tracking starts at the first scroll callback, so a plain tap never reports start
                // or stop.
                if (!tracking) {
                    tracking = true;
                    if (changeListener != null) {
                        changeListener.onStartTracking(PagedView.this);
                    }
                }
                if (isHorizontal()) {
                    // dx is positive when the finger moves toward the start, so adding it moves
                    // the content with the finger.
                    scrollTo(clamp(getScrollX() + (int) dx), 0);
                } else {
                    scrollTo(0, clamp(getScrollY() + (int) dy));
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (lockScroll || pageOffset <= 0) {
                    return false;
                }
                float v = isHorizontal() ? vx : vy;
                // pos is the fractional page; a negative velocity goes to the page after
                // floor(pos), a positive one to the page before ceil(pos). With pageOffset 300 and
                // scrollX 450, pos 1.5 gives page 2 or page 1; at exactly 1.0 it gives 2 or 0.
                float pos = scrollPosition() / (float) pageOffset;
                smoothScrollToPage(v < 0 ? (int) Math.floor(pos) + 1 : (int) Math.ceil(pos) - 1);
                // Clearing tracking here stops onTouchEvent's release step from replacing the
                // fling target with the nearest page.
                stopTracking();
                return true;
            }
        });
    }

    private boolean isHorizontal() {
        return getOrientation() == HORIZONTAL;
    }

    private int scrollPosition() {
        return isHorizontal() ? getScrollX() : getScrollY();
    }

    private int clamp(int position) {
        // The last child's start is the furthest scroll: 4 children at 300 px allow 0 to 900, and
        // no children allow only 0.
        int max = Math.max(0, (getChildCount() - 1) * pageOffset);
        return Math.max(0, Math.min(position, max));
    }

    private int indexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
                return i;
            }
        }
        // -1 for a point between children or past the last one.
        return -1;
    }

    private void stopTracking() {
        if (tracking) {
            tracking = false;
            if (changeListener != null) {
                changeListener.onStopTracking(this);
            }
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        populate();
    }

    /**
     * Every view is created again with no convertView, and the scroll position is left as it was.
     */
    private void populate() {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        this.gravity = gravity;
    }

    /** The distance from one page to the next, in pixels. */
    public void offsetForPage(int offset) {
        // Child sizes and positions depend on the offset, so a new layout pass is needed.
        pageOffset = offset;
        requestLayout();
    }

    public ScrollBarAdapter getScrollBarAdapter() {
        return scrollBarAdapter;
    }

    public View getViewByIndex(int index) {
        return getChildAt(index);
    }

    public void setLockScroll(boolean lock) {
        lockScroll = lock;
    }

    public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPagedItemClickListener(OnPagedItemClickListener listener) {
        clickListener = listener;
    }

    private int toPage(int page) {
        // Clamped into the children; with none, the min gives -1 and the next line raises it to 0.
        // With 3 children, page 5 becomes 2.
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        int previous = currentPage;
        currentPage = Math.max(0, page);
        // The listener is told before the scroll or animation starts; the return value is the
        // clamped pixel position of the page.
        if (previous != currentPage && changeListener != null) {
            changeListener.onPageChanged(this, previous, currentPage);
        }
        return clamp(currentPage * pageOffset);
    }

    public void scrollToPage(int page) {
        int target = toPage(page);
        scrollTo(isHorizontal() ? target : 0, isHorizontal() ? 0 : target);
    }

    public void smoothScrollToPage(int page) {
        int target = toPage(page);
        // Animates the scrollX or scrollY property over 250 ms.
        ObjectAnimator.ofInt(this, isHorizontal() ? "scrollX" : "scrollY", target).setDuration(250).start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercepting keeps touches from children; taps reach them only through the click
        // listener.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = gestures.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && tracking) {
            stopTracking();
            if (pageOffset > 0) {
                // Settles on the nearest page: with pageOffset 300, scrollX 420 gives 1.4 and page
                // 1, and 460 gives 1.53 and page 2.
                smoothScrollToPage(Math.round(scrollPosition() / (float) pageOffset));
            }
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean horizontal = isHorizontal();
        // Own size comes from the measure specs, not from the children.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            LayoutParams lp = (LayoutParams) c.getLayoutParams();
            // Along the axis each child is exactly pageOffset, or unconstrained at zero; across it
            // the child's layout params are resolved against this view's size minus padding.
            int along = pageOffset > 0 ? MeasureSpec.makeMeasureSpec(pageOffset, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            if (horizontal) {
                c.measure(along, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
                        getPaddingTop() + getPaddingBottom(), lp.height));
            } else {
                c.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        getPaddingLeft() + getPaddingRight(), lp.width), along);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = isHorizontal();
        int size = horizontal ? r - l - getPaddingLeft() - getPaddingRight() : b - t - getPaddingTop() - getPaddingBottom();
        int total = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            // Total content length along the axis, one page or one child size per child.
            total += pageOffset > 0 ? pageOffset : (horizontal ? c.getMeasuredWidth() : c.getMeasuredHeight());
        }
        int along = (horizontal ? getPaddingLeft() : getPaddingTop());
        int centerMask = horizontal ? Gravity.HORIZONTAL_GRAVITY_MASK : Gravity.VERTICAL_GRAVITY_MASK;
        int center = horizontal ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL;
        // Centring applies only when the content is shorter than the space; longer content starts
        // at the padding and is scrolled.
        if (total < size && (gravity & centerMask) == center) {
            // For example, 1000 px of space and 3 pages of 200 px total 600, so the first page
            // starts 200 px in.
            along += (size - total) / 2;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            int w = c.getMeasuredWidth();
            int h = c.getMeasuredHeight();
            if (horizontal) {
                int top = getPaddingTop();
                if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                    // Cross-axis centring spans the whole height, padding included; any other
                    // vertical gravity puts the child at the top padding.
                    top = (b - t - h) / 2;
                }
                c.layout(along, top, along + w, top + h);
                // Steps by pageOffset when set, otherwise by the child's measured width.
                along += pageOffset > 0 ? pageOffset : w;
            } else {
                int left = getPaddingLeft();
                if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    left = (r - l - w) / 2;
                }
                c.layout(left, along, left + w, along + h);
                along += pageOffset > 0 ? pageOffset : h;
            }
        }
    }
}
