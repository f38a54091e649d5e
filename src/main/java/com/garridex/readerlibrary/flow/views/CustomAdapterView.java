/*
 * Shows an adapter's items in an area that it scrolls itself, keeping one live view per visible
 * index and a pool of taken-off views for each view type. Each layout clamps the scroll offset to
 * the cached content size, asks the subclass for the visible index range, recycles views outside
 * it, and lets the subclass place the rest through layoutChild. It repeats this up to ten times
 * while the subclass reports that sizes moved. Touch drags and OverScroller flings both go through
 * scrollToPosition, which clamps, lays out again and tells the scroll listener. Scroll bars follow
 * pixels once the content is fully measured, and item counts before that.
 */
package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.OverScroller;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.ui.RecyclerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter view that scrolls its content itself and reuses item views by view type. Subclasses
 * say which items are visible at the current scroll position, lay them out in content coordinates
 * through layoutChild, and give the content size. Content coordinates start inside the padding and
 * the content padding.
 */
public abstract class CustomAdapterView<T extends Adapter> extends AdapterView<T> {

    /**
     * Two kinds of callback: the pixel onScroll comes from scrollToPosition, and the item onScroll
     * comes at the end of every layout.
     */
    public interface OnScrollListener {
        /**
         * Called only when the clamped offset actually moved; the deltas are the clamped change,
         * and isFling is true when the scroller drives the move.
         */
        void onScroll(Point newOffset, int deltaX, int deltaY, boolean isFling);

        /**
         * The first index is raised to at least 0 and the count is never below 0, so the
         * subclass's own negative indexes never reach the listener.
         */
        void onScroll(CustomAdapterView<?> view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        /**
         * Receives AbsListView scroll state constants, and only when the state really changes.
         */
        void onScrollStateChanged(CustomAdapterView<?> view, int scrollState);
    }

    /**
     * Caps the re-layout loop, so a subclass that keeps returning false from layoutChildren cannot
     * spin forever; after the tenth pass the last layout stands.
     */
    private static final int MAX_LAYOUT_PASSES = 10;

    private T mAdapter;
    /**
     * A change and an invalidation both put every item view into the scrap pools and drop the
     * cached content size, so the next layout measures again and rebinds from the adapter.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            resetList();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };
    /**
     * Maps an item index to the view now on screen; its keys are exactly the indexes that
     * layoutItems recycles once they leave the visible range.
     */
    private final SparseArray<View> mActiveViews = new SparseArray<View>();
    /**
     * The view type each active view was made with, so recycle files the view under that type even
     * if the adapter now answers differently.
     */
    private final SparseIntArray mActiveTypes = new SparseIntArray();
    /**
     * For each view type, views taken off screen that wait to be passed back to getView as
     * convertView; the last one added is reused first.
     */
    private final SparseArray<List<View>> mScrapViews = new SparseArray<List<View>>();
    /**
     * One view per type kept only for measuring; these are never tracked in mActiveViews and never
     * recycled.
     */
    private final SparseArray<View> mMeasureViews = new SparseArray<View>();
    private RecyclerListener mRecyclerListener;
    private OnScrollListener mOnScrollListener;

    private int mContentPaddingLeft;
    private int mContentPaddingTop;
    private int mContentPaddingRight;
    private int mContentPaddingBottom;
    /**
     * Scroll offsets into the content in pixels; clampScroll keeps them between 0 and the maximum,
     * and sets them to 0 on an axis that cannot scroll.
     */
    private int mScrollXPosition;
    private int mScrollYPosition;
    /**
     * Filled lazily by getCachedContentSize; null means the subclass must be asked for the size
     * again.
     */
    private Point mContentSize;
    private boolean mUseSmoothScrollBars = true;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mLastX;
    private float mLastY;
    /**
     * Set once a move passes the touch slop, or when a down arrives while a fling is still
     * running.
     */
    private boolean mIsBeingDragged;
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    public CustomAdapterView(Context context) {
        this(context, null);
    }

    public CustomAdapterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Content padding comes from the view's attributes and defaults to 0 on each side.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomAdapterView);
        mContentPaddingLeft = a.getDimensionPixelOffset(R.styleable.CustomAdapterView_arl__leftContentPadding, 0);
        mContentPaddingTop = a.getDimensionPixelOffset(R.styleable.CustomAdapterView_arl__topContentPadding, 0);
        mContentPaddingRight = a.getDimensionPixelOffset(R.styleable.CustomAdapterView_arl__rightContentPadding, 0);
        mContentPaddingBottom = a.getDimensionPixelOffset(R.styleable.CustomAdapterView_arl__bottomContentPadding, 0);
        a.recycle();
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Slop and fling velocities come scaled for the screen density, so drags and flings behave
        // the same across devices.
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // View groups skip their own drawing by default; turning it on lets this view's drawing,
        // including its scroll bars, run.
        setWillNotDraw(false);
    }

    // ---- what subclasses provide ----

    public abstract int getFirstVisibleIndex();

    /**
     * Either end may be Integer.MIN_VALUE; layoutItems then turns the pair into a partial or empty
     * range.
     */
    public abstract int getLastVisibleIndex();

    /**
     * Lays out the items from newFirst to newLast (indexes below 0 are the subclass's own views).
     *
     * @return false when the layout has to be done again, e.g. because item sizes changed
     */
    protected abstract boolean layoutChildren(int newFirst, int newLast, int l, int t, int r, int b);

    /**
     * Content size in pixels without any padding; it is cached until onContentSizeChanged, a size
     * change, a data change or resetList clears it.
     */
    protected abstract Point getContentSize();

    /**
     * Decides between pixel scroll bars and scroll bars counted in items.
     */
    protected abstract boolean isContentFullyMeasured();

    /**
     * Both axes are fixed by default; clampScroll pins a fixed axis to 0, and drags and flings
     * ignore motion along it.
     */
    protected boolean canScrollVertical() {
        return false;
    }

    protected boolean canScrollHorizontal() {
        return false;
    }

    // ---- adapter and views ----

    @Override
    public T getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(T adapter) {
        // The old observer is removed first, so later changes in the old adapter no longer reset
        // this view; the pools are cleared because the new adapter's view types need not match the
        // old ones.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        resetList();
        mScrapViews.clear();
        mMeasureViews.clear();
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        // A new adapter starts at the top left; the next layout clamps the offset anyway.
        mScrollXPosition = 0;
        mScrollYPosition = 0;
        requestLayout();
    }

    public void setRecyclerListener(RecyclerListener listener) {
        mRecyclerListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /**
     * No selection is kept, so there is never a selected view and setSelection does nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Takes every item view off and keeps it for reuse; the content is measured again.
     */
    protected void resetList() {
        // recycle removes the key it is given, so taking key 0 again and again empties the map.
        while (mActiveViews.size() > 0) {
            recycle(mActiveViews.keyAt(0));
        }
        mContentSize = null;
    }

    /**
     * The view for the item at index: the one on screen, else one made from a reused view.
     *
     * @param forMeasure the view is only measured, not laid out
     */
    protected View obtainView(int index, boolean forMeasure) {
        // An index already on screen gets its view back unchanged, even when forMeasure is true,
        // so the adapter is not asked to bind it again.
        View view = mActiveViews.get(index);
        if (view != null) {
            return view;
        }
        int type = mAdapter.getItemViewType(index);
        // Measure views are reused across all indexes of a type and never enter the active map, so
        // measuring items far off screen leaves the visible ones alone.
        if (forMeasure) {
            view = mAdapter.getView(index, mMeasureViews.get(type), this);
            mMeasureViews.put(type, view);
            return view;
        }
        List<View> scrap = mScrapViews.get(type);
        // Takes the most recently recycled view of that type, or null so that the adapter makes a
        // new one.
        View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        view = mAdapter.getView(index, convertView, this);
        // Recorded as active under its index and type; the view is not attached as a child here.
        mActiveViews.put(index, view);
        mActiveTypes.put(index, type);
        return view;
    }

    /**
     * Expects index to be in mActiveViews. It detaches the view without asking for a layout, files
     * it under the type it was made with, and tells the recycler listener only after the view is
     * already in the pool.
     */
    private void recycle(int index) {
        View view = mActiveViews.get(index);
        int type = mActiveTypes.get(index);
        mActiveViews.remove(index);
        mActiveTypes.delete(index);
        removeViewInLayout(view);
        List<View> scrap = mScrapViews.get(type);
        if (scrap == null) {
            scrap = new ArrayList<View>();
            mScrapViews.put(type, scrap);
        }
        scrap.add(view);
        if (mRecyclerListener != null) {
            mRecyclerListener.onViewRecycled(type, view);
        }
    }

    /**
     * Places a child given in content coordinates.
     */
    protected void layoutChild(View child, int l, int t, int r, int b) {
        // Turns content coordinates into view coordinates: with left padding 8, left content
        // padding 4 and scroll x 100, dx is -88, so a child at content x 100 lands at x 12.
        int dx = getPaddingLeft() + mContentPaddingLeft - mScrollXPosition;
        int dy = getPaddingTop() + mContentPaddingTop - mScrollYPosition;
        child.layout(l + dx, t + dy, r + dx, b + dy);
    }

    /**
     * Called by subclasses when the content size they gave has changed.
     */
    protected void onContentSizeChanged() {
        // Only clears the cache; the new size takes effect when layout next clamps the scroll
        // offset.
        mContentSize = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The viewport changed, so the next clamp asks the subclass for the content size again.
        mContentSize = null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutItems();
    }

    private void layoutItems() {
        // With no adapter, or before the view has a width, nothing is laid out and the scroll
        // listener is not called.
        if (mAdapter == null || getWidth() == 0) {
            return;
        }
        int first = 0;
        int last = -1;
        for (int pass = 0; pass < MAX_LAYOUT_PASSES; pass++) {
            // Clamping runs at the start of every pass because the previous pass may have changed
            // the content size.
            clampScroll();
            first = getFirstVisibleIndex();
            last = getLastVisibleIndex();
            // Integer.MIN_VALUE means the subclass has no answer for that end. First MIN_VALUE
            // with last 5 gives the range -1..5; both MIN_VALUE give -1..-2, which is empty, so
            // every active view is recycled.
            if (first == Integer.MIN_VALUE || last == Integer.MIN_VALUE) {
                first = Math.max(first, -1);
                last = Math.max(last, first - 1);
            }
            // Walks backwards because recycle removes map entries, and a forward walk would skip
            // the entry that moves into the removed slot.
            for (int i = mActiveViews.size() - 1; i >= 0; i--) {
                int index = mActiveViews.keyAt(i);
                if (index < first || index > last) {
                    recycle(index);
                }
            }
            // Passes the view's bounds in parent coordinates; true ends the loop, and false runs
            // another pass with freshly read indexes.
            if (layoutChildren(first, last, getLeft(), getTop(), getRight(), getBottom())) {
                break;
            }
        }
        // Children moved by layoutChild are drawn at their new places on the next frame.
        invalidate();
        if (mOnScrollListener != null) {
            // Example: first -1 and last 4 report firstItem 0 with 5 visible items.
            int firstItem = Math.max(first, 0);
            mOnScrollListener.onScroll(this, firstItem, Math.max(last - firstItem + 1, 0), mAdapter.getCount());
        }
    }

    // ---- scrolling ----

    public int getContentPaddingLeft() {
        return mContentPaddingLeft;
    }

    public int getContentPaddingTop() {
        return mContentPaddingTop;
    }

    public int getContentPaddingRight() {
        return mContentPaddingRight;
    }

    public int getContentPaddingBottom() {
        return mContentPaddingBottom;
    }

    public int getScrollXPosition() {
        return mScrollXPosition;
    }

    public int getScrollYPosition() {
        return mScrollYPosition;
    }

    /**
     * With smooth scroll bars the bars follow the content in pixels, else in items.
     */
    public void setUseSmoothScrollBars(boolean useSmoothScrollBars) {
        mUseSmoothScrollBars = useSmoothScrollBars;
    }

    private Point getCachedContentSize() {
        if (mContentSize == null) {
            // Without an adapter the size is 0 by 0, so both scroll maxima are 0.
            mContentSize = mAdapter == null ? new Point() : getContentSize();
        }
        return mContentSize;
    }

    private int getMaxScrollX() {
        int viewport = getWidth() - getPaddingLeft() - getPaddingRight();
        // The content plus its padding, less the area inside the view's padding, and never below
        // 0. For a content width of 1000, content padding of 10 on each side and a 500 wide view
        // with padding 20 on each side, the viewport is 460 and the maximum is 1020 - 460 = 560.
        return Math.max(0, getCachedContentSize().x + mContentPaddingLeft + mContentPaddingRight - viewport);
    }

    private int getMaxScrollY() {
        int viewport = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(0, getCachedContentSize().y + mContentPaddingTop + mContentPaddingBottom - viewport);
    }

    private void clampScroll() {
        // A fixed axis is forced to 0 rather than clamped, so a value left over from before still
        // reads as 0.
        mScrollXPosition = canScrollHorizontal() ? Math.max(0, Math.min(mScrollXPosition, getMaxScrollX())) : 0;
        mScrollYPosition = canScrollVertical() ? Math.max(0, Math.min(mScrollYPosition, getMaxScrollY())) : 0;
    }

    /**
     * Clamps first and then compares with the old offset, so pushing against an edge causes no
     * layout and no listener call.
     */
    private void scrollToPosition(int x, int y, boolean isFling) {
        int oldX = mScrollXPosition;
        int oldY = mScrollYPosition;
        mScrollXPosition = x;
        mScrollYPosition = y;
        clampScroll();
        int dx = mScrollXPosition - oldX;
        int dy = mScrollYPosition - oldY;
        if (dx != 0 || dy != 0) {
            layoutItems();
            awakenScrollBars();
            if (mOnScrollListener != null) {
                mOnScrollListener.onScroll(new Point(mScrollXPosition, mScrollYPosition), dx, dy, isFling);
            }
        }
    }

    public void scrollToTop() {
        // Stops any running fling so that its end position does not compete with the move back to
        // 0,0.
        mScroller.forceFinished(true);
        // Uses the scroller's default duration; computeScroll then steps toward 0,0 on each frame
        // and reports the steps as a fling.
        mScroller.startScroll(mScrollXPosition, mScrollYPosition, -mScrollXPosition, -mScrollYPosition);
        setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the scroller's current point; frames stop being posted, and the
        // state goes to idle, once the scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollToPosition(mScroller.getCurrX(), mScroller.getCurrY(), true);
            if (mScroller.isFinished()) {
                setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    private void setScrollState(int scrollState) {
        if (mScrollState != scrollState) {
            mScrollState = scrollState;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, scrollState);
            }
        }
    }

    /**
     * A drag starts only when movement along an axis that can scroll exceeds the slop. The start
     * point is then reset, so the first scroll step leaves out the slop distance, and the parent
     * is kept from taking over the gesture.
     */
    private boolean startDragIfMoved(MotionEvent ev) {
        float dx = ev.getX() - mLastX;
        float dy = ev.getY() - mLastY;
        if ((canScrollVertical() && Math.abs(dy) > mTouchSlop) || (canScrollHorizontal() && Math.abs(dx) > mTouchSlop)) {
            mIsBeingDragged = true;
            mLastX = ev.getX();
            mLastY = ev.getY();
            setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = ev.getX();
                mLastY = ev.getY();
                // A down during a running fling counts as catching it: the fling stops and the
                // gesture is intercepted at once, so the children don't get a tap.
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfMoved(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture away from the child under the finger.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The tracker lives from the first touch event until endTouch.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            // Returning true on a down keeps the later events of the gesture coming here, even
            // when no child took it.
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastX = ev.getX();
                mLastY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged || startDragIfMoved(ev)) {
                    // The deltas are the finger's movement reversed: moving the finger up by 30.7
                    // pixels gives dy 30 and scrolls 30 further into the content. Only the whole
                    // pixels are taken off mLastX and mLastY, so the 0.7 carries over into the
                    // next move.
                    int dx = canScrollHorizontal() ? (int) (mLastX - ev.getX()) : 0;
                    int dy = canScrollVertical() ? (int) (mLastY - ev.getY()) : 0;
                    mLastX -= canScrollHorizontal() ? dx : 0;
                    mLastY -= canScrollVertical() ? dy : 0;
                    scrollToPosition(mScrollXPosition + dx, mScrollYPosition + dy, false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    // Velocity is in pixels per second and capped at the system maximum; it is
                    // negated because the scroll offset moves opposite to the finger.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int vx = canScrollHorizontal() ? (int) -mVelocityTracker.getXVelocity() : 0;
                    int vy = canScrollVertical() ? (int) -mVelocityTracker.getYVelocity() : 0;
                    if (Math.abs(vx) > mMinFlingVelocity || Math.abs(vy) > mMinFlingVelocity) {
                        // The fling's bounds are 0 and the current maximum, so it stops at the
                        // content edges.
                        mScroller.fling(mScrollXPosition, mScrollYPosition, vx, vy, 0, getMaxScrollX(), 0, getMaxScrollY());
                        setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
                        postInvalidateOnAnimation();
                    } else {
                        setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                    }
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    setScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                }
                endTouch();
                return true;
        }
        return true;
    }

    /**
     * Clears the drag flag and returns the tracker to its pool; the next touch event obtains a new
     * one.
     */
    private void endTouch() {
        mIsBeingDragged = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    // ---- scroll bars ----

    private boolean usePixelScrollBars() {
        // Pixel scroll bars need smooth mode, an adapter and a content size that the subclass
        // reports as complete.
        return mUseSmoothScrollBars && mAdapter != null && isContentFullyMeasured();
    }

    @Override
    protected int computeVerticalScrollRange() {
        if (!usePixelScrollBars()) {
            // Item mode counts each item as 100 units: 40 items give a range of 4000, a first
            // visible index of 10 gives an offset of 1000, and 6 active views give an extent of
            // 600.
            return mAdapter == null ? 0 : mAdapter.getCount() * 100;
        }
        return getCachedContentSize().y + mContentPaddingTop + mContentPaddingBottom;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        if (!usePixelScrollBars()) {
            return mAdapter == null ? 0 : Math.max(getFirstVisibleIndex(), 0) * 100;
        }
        return mScrollYPosition;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        if (!usePixelScrollBars()) {
            return mActiveViews.size() * 100;
        }
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }
}
