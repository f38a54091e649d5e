package com.garridex.readerlibrary.flow.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.R;
import com.garridex.readerlibrary.flow.ui.IFlowAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A Flow-like layout Mechanism to layout FlowListItem
 * The ListItem height can be variable
 * <ul>
 * <li>setVerticalGap(int)
 * <li>setMinColumnWidth(int)
 * <li>setColumnGap(int)
 * </ul>
 */
public class FlowView extends CustomAdapterView<IFlowAdapter> {

	/**
	 * Zero means no fixed count: getNumColumns derives the count from the width. Any positive
	 * value fixes the column count.
	 */
	private static final int DEFAULT_COLUMN_COUNT = 0;
	private static final int DEFAULT_MIN_COLUMN_WIDTH = 280;
	private static final int DEFAULT_COLUMN_GAP = 20;
	private static final int DEFAULT_VERTICAL_GAP = 20;

	/**
	 * Stands for the header in the first and last visible index. addViewInLayout also gets it as a
	 * child index, where -1 appends at the end.
	 */
	private static final int HEADER_INDEX = -1;
	public static final boolean HEADER_STYLE_HOVER = true;
	public static final boolean HEADER_STYLE_NORMAL = false;

	private boolean mIsHoveringHeader = false;

	private int mVerticalGap;
	private int mColumnGap;
	private int mMinColumnWidth;
	private int mColumnCount;

	private int[] mColumnHeightCache;
	private List<ItemPosition>[] mPositionCacheByColumn;

	private List<ItemPosition> mPositionCacheByIndex;
	private View mHeader;
	private int mHeaderHeight;

	/**
	 * Class that store the measured information of a given View
	 */
	private static class ItemPosition {
		int mIndex;
		int mYPos;
		int mHeight;
		int mColumn;

		public ItemPosition(int index, int column, int y, int h) {
			mIndex = index;
			mColumn = column;
			mYPos = y;
			mHeight = h;
		}

		@Override
		public String toString() {
			return mIndex + ":(" + mColumn + ", " + mYPos + "->" + (mYPos + mHeight) + ")";
		}
	}

	public FlowView(Context context) {
		this(context, null);
	}

	public FlowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.FlowView);
		mVerticalGap = myAttrs.getDimensionPixelOffset(R.styleable.FlowView_arl__verticalGap,
				DEFAULT_VERTICAL_GAP);
		mColumnGap = myAttrs.getDimensionPixelOffset(R.styleable.FlowView_arl__columnGap,
				DEFAULT_COLUMN_GAP);
		mMinColumnWidth = myAttrs.getDimensionPixelSize(R.styleable.FlowView_arl__minColumnWidth,
				DEFAULT_MIN_COLUMN_WIDTH);
		mColumnCount = myAttrs.getInt(R.styleable.FlowView_arl__columnCount, DEFAULT_COLUMN_COUNT);
		myAttrs.recycle();
		mPositionCacheByIndex = new ArrayList<ItemPosition>();
		setUseSmoothScrollBars(false);
	}

	// ---------------------------
	// Custom Attributes getter/setter
	// ---------------------------

	/**
	 * Set the vertical space between each list item
	 * 
	 * @param verticalGap
	 *            space in px
	 */
	public void setVerticalGap(int verticalGap) {
		mVerticalGap = verticalGap;
		// Every cached y position includes the vertical gap, so the whole cache must be rebuilt.
		resetCache();
		requestLayout();
	}

	/**
	 * Get the vertical space between each list item
	 * 
	 * @return space in px
	 */
	public int getVerticalGap() {
		return mVerticalGap;
	}

	/**
	 * Set the mininum column width. Column width will be automatically deducted
	 * from the available width
	 * 
	 * @param columnWidth
	 */
	public void setMinColumnWidth(int columnWidth) {
		// The cache is dropped only when the column count changes. Stale cached heights from a new
		// column width are caught in layoutChildren.
		int oldColumnCount = getNumColumns();
		mMinColumnWidth = columnWidth;
		int newColumnCount = getNumColumns();
		if (oldColumnCount != newColumnCount) {
			resetCache();
		}
		requestLayout();
	}

	/**
	 * Return the minimum column Width specified {@link #setMinColumnWidth}
	 */
	public int getMinColumnWidth() {
		return mMinColumnWidth;
	}

	/**
	 * Return the actual column width
	 */
	public int getColumnWidth() {
		int columnCount = getNumColumns();
		// One gap before each column plus one after the last. Example: width 1000, gap 20, 3
		// columns gives (1000 - 80) / 3 = 306. The 2 px left over stay unused.
		int totalWidth = getAvailableWidth() - (columnCount + 1) * getColumnGap();
		return totalWidth / columnCount;
	}

	/**
	 * Set the horizontal gap between each column
	 * 
	 * @param columnGap
	 *            in px
	 */
	public void setColumnGap(int columnGap) {
		int oldColumnCount = getNumColumns();
		mColumnGap = columnGap;
		int newColumnCount = getNumColumns();
		if (oldColumnCount != newColumnCount) {
			resetCache();
		}
		requestLayout();
	}

	/**
	 * Return the column gap specified {@link #setColumnGap(int)}
	 */
	public int getColumnGap() {
		return mColumnGap;
	}

	/**
	 * Return the number of columns which is depending on the width of the view
	 */
	public int getNumColumns() {
		int numColumns;
		if (mColumnCount > 0) {
			numColumns = mColumnCount;
		} else {
			// Each column takes its minimum width plus one gap, after a leading gap. Example:
			// width 1000, gap 20, min 280 gives (1000 - 20) / 300 = 3 columns. The result is never
			// below 1.
			int totalWidth = getAvailableWidth() - getColumnGap(); // minus left padding / margin
			int colWidth = getMinColumnWidth() + getColumnGap();
			numColumns = totalWidth / colWidth;
			if (numColumns < 1)
				numColumns = 1;
		}
		return numColumns;
	}

	protected int getAvailableWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight()
				- getContentPaddingLeft() - getContentPaddingRight();
	}

	public void setHeader(View header) {
		mHeader = header;
		// Every column starts at the header height, so all cached positions become invalid.
		resetList();
		requestLayout();
	}

	public View getHeader() {
		return mHeader;
	}

	// ---------------------------
	// Soft Reset implementation
	// ---------------------------
	/**
	 * Reset all internal cache
	 */
	private void resetCache() {
		mPositionCacheByColumn = null;
		mPositionCacheByIndex.clear();
		mColumnHeightCache = null;
	}

	@Override
	protected void resetList() {
		resetCache();
		super.resetList();
	}

	@Override
	public void setAdapter(IFlowAdapter adapter) {
		super.setAdapter(adapter);
		setRecyclerListener(adapter);
	}

	/**
	 * Reset cache if the number of column has changed
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int columns = getNumColumns();
		// The cache is kept if the column count is unchanged. Heights measured at the old width
		// are corrected lazily in layoutChildren.
		if (mColumnHeightCache != null && mColumnHeightCache.length != columns) {
			resetCache();
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}

	// ------------------------
	// Initialization and Auto-Measuring
	// ------------------------
	/**
	 * Initialize the cache. The cache will store the Y position of the child
	 * for each column and also the column and height of each item
	 */
	private void initializeCache() {
		int numColumns = getNumColumns();
		if (mPositionCacheByColumn == null) {
			mPositionCacheByColumn = new ArrayList[numColumns];
			for (int i = 0; i < numColumns; i++) {
				mPositionCacheByColumn[i] = new ArrayList<ItemPosition>();
			}
		}
		// The header is re-measured on every call. A changed header height drops the cached
		// positions, so every column starts again below the header.
		int oldHeaderHeight = mHeaderHeight;
		measureHeader();
		if (mColumnHeightCache != null && oldHeaderHeight != mHeaderHeight) {
			invalidateCacheFromIndex(0);
		}
		if (mColumnHeightCache == null) {
			// Every column starts below the header
			mColumnHeightCache = new int[numColumns];
			for (int i = 0; i < numColumns; i++) {
				mColumnHeightCache[i] = mHeaderHeight;
			}
		}
	}

	/**
	 * Auto measure the item using the list view constraint and save the height.
	 * The auto measured position information will be saved in a cache until
	 * {@link #resetCache()} is called
	 * 
	 * @param height
	 */
	private void fillCacheUpToHeight(int height, boolean firstVisible) {
		initializeCache();
		if (firstVisible) {
			/*
			 * Add items until the tallest column goes past the given height
			 * (or at least one item is cached).
			 */
			while ((mColumnHeightCache[getMaxHeightColumn()] <= height
					|| mPositionCacheByIndex.isEmpty()) && mPositionCacheByIndex.size() < getAdapter().getCount()) {
				addItem();
			}
		} else {
			/*
			 * Add items until the shortest column reaches the given height.
			 */
			while ((mColumnHeightCache[getMinHeightColumn()] < height)
					&& mPositionCacheByIndex.size() < getAdapter().getCount()) {
				addItem();
			}
		}
	}

	/**
	 * Add an item to the cache using the next column found by {@link #getNextColumn()}
	 */
	private void addItem() {
		int column = getNextColumn();
		int y = mColumnHeightCache[column];
		int index = mPositionCacheByIndex.size();
		// A column at zero height gets no leading gap. This only happens with no header and no
		// items in the column.
		if (mColumnHeightCache[column] != 0) {
			// Do not add the vertical gap while the column height is still zero
			y += getVerticalGap();
			mColumnHeightCache[column] += getVerticalGap();
		}
		View view = obtainView(index, true);
		measureView(view);
		ItemPosition position = new ItemPosition(index, column, y, view.getMeasuredHeight());
		mPositionCacheByColumn[column].add(position);
		mPositionCacheByIndex.add(position);
		// The column now ends at y + height. The gap is added before the next item, never after
		// this one.
		mColumnHeightCache[column] += view.getMeasuredHeight();
	}

	/**
	 * Handle the Column Priority policy here by looking the adapter getColumnBias.
	 * If the returned column == -1, will just take the column with the lowest height.
	 * 
	 * @return The select column index according to the policy
	 */
	private int getNextColumn() {
		int index = mPositionCacheByIndex.size();
		int column = getAdapter().getColumnBias(index);
		// A bias past the last column is clamped to it. Exactly -1 picks the shortest column.
		column = Math.min(column, mColumnHeightCache.length - 1);
		if (column == -1) {
			column = getMinHeightColumn();
		}
		return column;
	}

	private int getMinHeightColumn() {
		int minHeight = Integer.MAX_VALUE;
		int minCol = 0;
		for (int i = 0; i < mColumnHeightCache.length; i++) {
			// Strict comparison: on ties the lowest column index wins.
			if (mColumnHeightCache[i] < minHeight) {
				minHeight = mColumnHeightCache[i];
				minCol = i;
			}
		}
		return minCol;
	}

	private int getMaxHeightColumn() {
		// Starting at 0 returns column 0 when all columns are empty.
		int maxHeight = 0;
		int maxCol = 0;
		for (int i = 0; i < mColumnHeightCache.length; i++) {
			if (mColumnHeightCache[i] > maxHeight) {
				maxHeight = mColumnHeightCache[i];
				maxCol = i;
			}
		}
		return maxCol;
	}

	private void measureHeader() {
		if (mHeader != null) {
			int width = getAvailableWidth();
			measureViewWithWidth(mHeader, width);
			mHeaderHeight = mHeader.getMeasuredHeight();
		} else {
			mHeaderHeight = 0;
		}
	}

	/**
	 * Measure the given view
	 * 
	 * @param view
	 */
	private void measureView(View view) {
		int width = getColumnWidth();
		measureViewWithWidth(view, width);
	}

	private void measureViewWithWidth(View view, int width) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
			view.setLayoutParams(params);
		}
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int heightSpec;
		// Zero, MATCH_PARENT and WRAP_CONTENT all get an unbounded height, so the view picks its
		// own height.
		if (params.height <= 0) { // View has no fixed height
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else { // View is fixed-height
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		}
		view.measure(widthSpec, heightSpec);
	}

	/**
	 * Fill the cache until the given index
	 * 
	 * @param index
	 */
	private void fillCacheUpToIndex(int index) {
		initializeCache();
		// Does nothing if the index is already cached. An empty adapter passes -1 and adds
		// nothing.
		for (int i = mPositionCacheByIndex.size(); i <= index; i++) {
			addItem();
		}
	}

	/**
	 * Invalidate the Cache after the given index
	 * 
	 * @param index
	 */
	private void invalidateCacheFromIndex(int index) {
		// Drops the entry at index and everything after it. Each column height is then recomputed
		// from its last remaining entry, or the header height if the column is empty.
		while (mPositionCacheByIndex.size() > index) {
			ItemPosition position = mPositionCacheByIndex.remove(index);
			mPositionCacheByColumn[position.mColumn].remove(position);
		}
		for (int i = 0; i < mPositionCacheByColumn.length; i++) {
			List<ItemPosition> list = mPositionCacheByColumn[i];
			int height = 0;
			if (list.isEmpty()) {
				height = mHeaderHeight;
			} else {
				ItemPosition position = list.get(list.size() - 1);
				height = position.mYPos + position.mHeight;
			}
			mColumnHeightCache[i] = height;
		}
	}

	// ---------------
	// Range Calculation
	// ---------------

	/**
	 * Return rangeStart for the visible item range
	 */
	private int getRangeStart() {
		// Converts the scroll offset into content coordinates, the same space as the cached y
		// positions.
		return (getScrollYPosition() - getContentPaddingTop());
	}

	/**
	 * Return rangeEnd for the visible item range
	 */
	private int getRangeEnd(int rangeStart) {
		// Spans twice the view height, so about one extra screen below the viewport also counts as
		// visible. Example: height 800, no padding, start 0 gives end 1600.
		return rangeStart + 2 * getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/**
	 * Return index of the first visible item
	 * 
	 */
	@Override
	public int getFirstVisibleIndex() {
		int rangeStart = getRangeStart();
		int rangeEnd = getRangeEnd(rangeStart);
		// The header is the first visible index as long as any part of it is in range.
		if (mHeader != null && rangeStart < mHeaderHeight) {
			return FlowView.HEADER_INDEX;
		}

		// fill the cache if required
		fillCacheUpToHeight(rangeStart, true);
		// Returned when no cached item overlaps the range.
		int index = Integer.MIN_VALUE;
		for (int i = 0; i < mPositionCacheByIndex.size(); i++) {
			ItemPosition position = mPositionCacheByIndex.get(i);
			if (isVisibleInRange(position, rangeStart, rangeEnd)) {
				return i;
			}
		}
		return index;
	}

	/**
	 * Return index of the last visible item
	 * 
	 */
	@Override
	public int getLastVisibleIndex() {
		int rangeStart = getRangeStart();
		int rangeEnd = getRangeEnd(rangeStart);

		// fill the cache if required using bottom
		fillCacheUpToHeight(rangeEnd, false);
		for (int i = mPositionCacheByIndex.size() - 1; i >= 0; i--) {
			ItemPosition position = mPositionCacheByIndex.get(i);
			if (isVisibleInRange(position, rangeStart, rangeEnd)) {
				return i;
			}
		}

		// The header is the last visible index only when no item is visible.
		if (mHeader != null && rangeStart < mHeaderHeight) {
			return FlowView.HEADER_INDEX;
		}

		return Integer.MIN_VALUE;
	}

	public void setHeaderStyle(boolean isHoveringEnabled) {
		mIsHoveringHeader = isHoveringEnabled;
	}

	/**
	 * Return true if the given position is in the visible item range
	 * 
	 * @param position
	 */
	private boolean isVisibleInRange(ItemPosition position, int rangeStart, int rangeEnd) {
		int yStart = position.mYPos;
		int yEnd = position.mYPos + position.mHeight;

		// Edges are inclusive: an item ending exactly at rangeStart still counts as visible.
		boolean onPlace = (yStart <= rangeStart && rangeStart <= yEnd)
				|| (yStart <= rangeEnd && rangeEnd <= yEnd);

		boolean isContained = yStart > rangeStart && yEnd < rangeEnd;
		return onPlace || isContained;
	}

	@Override
	protected boolean layoutChildren(int newFirst, int newLast, int l, int t, int r, int b) {
		if (mHeader != null) {
			// A hovering header is attached and placed only once. A normal header is placed at the
			// top every pass.
			if ((mIsHoveringHeader && mHeader.getParent() == null) || !mIsHoveringHeader) {
				if (mHeader.getParent() == null) {
					addViewInLayout(mHeader, HEADER_INDEX, mHeader.getLayoutParams());
				}
				int left = getPaddingLeft();
				int top = 0;
				layoutChild(mHeader, left, top, left + mHeader.getMeasuredWidth(), top + mHeaderHeight);
			}
		}
		boolean layoutIsOK = true;
		for (int i = newFirst; i <= newLast; i++) {
			if (i == HEADER_INDEX) {
				continue;
			}
			View view = obtainView(i, false);
			measureView(view);
			if (view.getParent() == null) {
				addViewInLayout(view, HEADER_INDEX, view.getLayoutParams());
			}
			ItemPosition position = mPositionCacheByIndex.get(i);
			// A height change shifts every later item in this column. The cache from i on is
			// dropped, the content size is refreshed, and the pass stops early with false.
			if (view.getMeasuredHeight() != position.mHeight) {
				/**
				 * If the measured height is different from what we have in the cache, recompute
				 * the positions and layout them
				 */
				invalidateCacheFromIndex(i);
				onContentSizeChanged();
				layoutIsOK = false;
				break;
			} else {
				// Example: column 2, width 306, gap 20 gives 2 * 306 + 3 * 20 = 672.
				int left = position.mColumn * getColumnWidth() + (position.mColumn + 1) * getColumnGap();
				int top = position.mYPos;
				layoutChild(view, left, top, left + getColumnWidth(), top + position.mHeight);
			}
		}
		if (mHeader != null) {
			// Keeps the header drawn above the items when it hovers.
			mHeader.bringToFront();
		}
		return layoutIsOK;
	}

	@Override
	protected Point getContentSize() {
		if (getAdapter() != null) {
			// Measures every adapter item, so the cost grows with the item count. Only the height
			// is meaningful; the width is a placeholder.
			fillCacheUpToIndex(getAdapter().getCount() - 1);
			int height = mColumnHeightCache[getMaxHeightColumn()];
			return new Point(1, height);
		}
		return new Point();
	}

	@Override
	protected boolean isContentFullyMeasured() {
		return mPositionCacheByIndex.size() == getAdapter().getCount();
	}

	@Override
	protected boolean canScrollVertical() {
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		TouchDelegate delegate = getTouchDelegate();
		if (delegate != null) {
			// The touch delegate gets first pick; an event it consumes is intercepted from the
			// children.
			if (delegate.onTouchEvent(ev)) {
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

}
