package com.mirivio.android.views.adapters;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mirivio.android.content.SortType;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView Adapter with headers and footers at the start and end of the
 * list. Also manages the backend data in an easy to use format.
 *
 * @param <T>
 *            object class to populate ItemViews with
 * @param <VH>
 *            most 'parent' class of object to pass into holder.
 */
public abstract class HeaderAdapter<T, VH extends RecyclerView.ViewHolder>
		extends
			RecyclerView.Adapter<VH> {

	// hijacking the view types to signify header and footer values.
	public static final int	TYPE_HEADER	= -1;
	/**
	 * The negative values keep these apart from item view types, which the subclasses here take
	 * from positive layout resource ids.
	 */
	public static final int	TYPE_FOOTER	= -2;

	/**
	 * Holds items only. Adapter position = data index + 1 while useHeader() is true; the footer,
	 * if any, follows the last item.
	 */
	private final List<T>	mData;

	public HeaderAdapter() {
		mData = new ArrayList<T>();
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == TYPE_HEADER) {
			return onCreateHeaderViewHolder(parent);
		}
		else if (viewType == TYPE_FOOTER) {
			return onCreateFooterViewHolder(parent);
		}

		return onCreateItemViewHolder(parent, viewType);
	}

	public abstract VH onCreateHeaderViewHolder(ViewGroup parent);

	public abstract VH onCreateFooterViewHolder(ViewGroup parent);

	public abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

	@Override
	public void onBindViewHolder(VH holder, int position) {
		// The header is always adapter position 0 and the footer always the last one. Checking
		// them first keeps get() from seeing their positions.
		if (position == 0 && useHeader()) {
			onBindHeader(holder);
		}
		else if (position == getItemCount() - 1 && useFooter()) {
			onBindFooter(holder);
		}
		else {
			onBindItem(holder, get(adjustPosition(position, true)));
		}
	}

	/**
	 * @param position
	 *            position to adjust
	 * @param fromRecyclerViewPositionToDataPosition
	 *            whether to adjust from the RecyclerView view position, or from
	 *            the mData position.
	 * @return adjusted position
	 */
	private int adjustPosition(int position,
			boolean fromRecyclerViewPositionToDataPosition) {
		// With a header shown, adapter position 3 maps to data index 2 and back. The footer sits
		// after the data, so it never shifts an index.
		return fromRecyclerViewPositionToDataPosition
				? position - (useHeader() ? 1 : 0)
				: position + (useHeader() ? 1 : 0);
	}

	public abstract void onBindHeader(VH holder);

	public abstract void onBindFooter(VH holder);

	public abstract void onBindItem(VH holder, T item);

	@Override
	public int getItemCount() {
		int count = mData.size();
		count += useHeader() ? 1 : 0;
		count += useFooter() ? 1 : 0;
		return count;
	}

	protected int getDataItemCount() {
		return mData.size();
	}

	/**
	 * Takes a data index, not an adapter position.
	 */
	public T get(int position) {
		return mData.get(position);
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0 && useHeader()) {
			return TYPE_HEADER;
		}
		else if (position == getItemCount() - 1 && useFooter()) {
			return TYPE_FOOTER;
		}
		else {
			return getItemViewTypeImp(adjustPosition(position, true));
		}
	}

	// the function you need to implement if you want to control what view to
	// display for every item.
	public abstract int getItemViewTypeImp(int position);

	public abstract boolean useFooter();

	public abstract boolean useHeader();

	public void addAll(List<T> data) {
		mData.addAll(data);
		notifyDataSetChanged();
	}

	public void clear() {
		mData.clear();
		notifyDataSetChanged();
	}

	/**
	 * The index is a data index and is shifted for the notification. Out-of-range indexes throw. A
	 * stored null is removed without notifying.
	 */
	protected T remove(int position) {
		T removedItem = mData.remove(position);

		if (removedItem != null) {
			notifyItemRemoved(position, true);
		}

		return removedItem;
	}

	/**
	 * Positions past the end append; negative ones throw.
	 */
	public void add(int position, T item) {
		if (position > mData.size()) {
			position = mData.size();
		}

		mData.add(position, item);
		notifyItemInserted(position, true);
	}

	/**
	 * With shouldNotify false, the caller must notify the RecyclerView itself.
	 */
	public void setItems(List<T> items, boolean shouldNotify) {
		mData.clear();
		mData.addAll(items);

		if (shouldNotify) {
			notifyDataSetChanged();
		}
	}

	public void add(T item) {
		add(mData.size(), item);
	}

	public boolean isEmpty() {
		return mData.isEmpty();
	}

	protected void sortListByComparator(SortType sortType) {
		sortType.sort(mData);
	}

	public List<T> getData() {
		return new ArrayList<T>(mData);
	}

	/**
	 * The live list. Changes made through it must be notified by the caller.
	 */
	protected List<T> getDataInternal() {
		return mData;
	}

	/**
	 * shouldAdjust is true when position is a data index that still needs the header offset.
	 */
	protected void notifyItemChanged(int position, boolean shouldAdjust) {
		if (shouldAdjust) {
			notifyItemChanged(adjustPosition(position, false));
		}
		else {
			notifyItemChanged(position);
		}
	}

	protected void notifyItemInserted(int position, boolean shouldAdjust) {
		if (shouldAdjust) {
			notifyItemInserted(adjustPosition(position, false));
		}
		else {
			notifyItemInserted(position);
		}
	}

	protected void notifyItemRemoved(int position, boolean shouldAdjust) {
		if (shouldAdjust) {
			notifyItemRemoved(adjustPosition(position, false));
		}
		else {
			notifyItemRemoved(position);
		}
	}

	// header and footer rows span the full width of the grid
	public static class HeaderSpanLookup
			extends
				GridLayoutManager.SpanSizeLookup {

		private final GridLayoutManager mLayoutManager;
		private final HeaderAdapter	mAdapter;

		public HeaderSpanLookup(GridLayoutManager layoutManager,
				HeaderAdapter adapter) {
			mLayoutManager = layoutManager;
			mAdapter = adapter;
		}

		@Override
		public int getSpanSize(int position) {
			if (mAdapter.getItemCount() == 0) {
				return 1;
			}
			// Out-of-range positions fall back to a single span.
			if (position > mAdapter.getItemCount() || position < 0) {
				return 1;
			}

			switch (mAdapter.getItemViewType(position)) {
				case TYPE_HEADER :
				case TYPE_FOOTER :
					return mLayoutManager.getSpanCount();
			}

			return 1;
		}
	}

}
