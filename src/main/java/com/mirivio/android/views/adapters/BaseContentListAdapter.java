package com.mirivio.android.views.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.SortType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.CoverItemType;
import com.mirivio.android.ui.LibraryBookCoverItemView;
import com.mirivio.android.ui.ListItemViewClickListener;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Shows content holders as grid tiles or list rows, chosen by mViewType, with no header or footer.
 */
public class BaseContentListAdapter extends
		HeaderAdapter<ContentHolderInterface<Content>, GenericViewHolder> {

	protected Activity mActivity;
	protected ListItemViewClickListener mOnClickListener;
	protected TabViewType mViewType;

	public BaseContentListAdapter(Activity activity) {
		super();
		mActivity = activity;
		mViewType = TabViewType.GridView;
		mOnClickListener = new ListItemViewClickListener(activity);
	}

	/**
	 * Merges content into the current list, which must already be ordered by sortType. The input
	 * is sorted first, so the current list is walked once. The input is copied, so the caller's
	 * collection is never modified.
	 */
	public <T extends ContentHolderInterface<Content>> void addBySortType(
			Collection<T> content, SortType sortType) {
		// we need to make a copy of the addedItems list so that we don't need
		// to
		// remove items from it
		List<ContentHolderInterface<Content>> addedItems = new ArrayList<ContentHolderInterface<Content>>(
				content);
		// first sort the added items by the current sort type, so we only need
		// to iterate through the current list once
		Collections.sort(addedItems, sortType.getSortingComparator());

		ListIterator<ContentHolderInterface<Content>> iterator;
		// This is the live list, so the inserts below send no notifications. The final addAll's
		// notifyDataSetChanged covers them, even when nothing is left over to append.
		iterator = getDataInternal().listIterator();
		while (iterator.hasNext() && !addedItems.isEmpty()) {
			// we want to jam the items into the current positions where these
			// items should be placed, so we don't have to call addSorted for
			// each tile
			ContentHolderInterface<Content> tile = iterator.next();
			int comparison = sortType.compare(addedItems.get(0), tile);
			if (comparison <= 0) {
				// if addedTile should be placed before tile, we want to jam it
				// there.
				iterator.previous();
				iterator.add(addedItems.remove(0));
			}
		}
		// there may be remaining addedTiles whose sorting values were +INF, so
		// we should
		// add all remaining items to the end of the current list
		addAll(new ArrayList<ContentHolderInterface<Content>>(addedItems));
	}

	/*
	 * ViewType shenanigans
	 */
	public void setViewType(TabViewType viewType) {
		mViewType = viewType;
		// The view type is the layout id, so switching grid or list needs every row rebuilt.
		notifyDataSetChanged();
	}

	public TabViewType getViewType() {
		return mViewType;
	}

	@Override
	public boolean useHeader() {
		return false;
	}

	@Override
	public boolean useFooter() {
		return false;
	}

	@Override
	public GenericViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		// Only reached when useHeader() is true, so a subclass that enables the header must
		// override this.
		return null;
	}

	@Override
	public GenericViewHolder onCreateFooterViewHolder(ViewGroup parent) {
		return null;
	}

	@Override
	public void onBindHeader(GenericViewHolder holder) {

	}

	@Override
	public void onBindFooter(GenericViewHolder holder) {

	}

	@Override
	public GenericViewHolder onCreateItemViewHolder(ViewGroup parent,
			int viewType) {
		// create a new view
		View v;
		// viewType is the layout resource id from getItemViewTypeImp, so it is inflated directly.
		if (mViewType == TabViewType.GridView) {
			v = mActivity.getLayoutInflater()
					.inflate(viewType, parent, false);
		} else {
			v = mActivity.getLayoutInflater()
					.inflate(viewType, parent, false);
		}

		v.setOnClickListener(getOnClickListener());

		if (mActivity instanceof View.OnLongClickListener) {
			v.setOnLongClickListener((View.OnLongClickListener) mActivity);
		}

		return new GenericViewHolder<>(v);
	}

	@Override
	public int getItemViewTypeImp(int position) {
		if (mViewType == TabViewType.GridView) {
			return getGridLayoutId(get(position));
		} else {
			return getListLayoutId(get(position));
		}
	}

	@Override
	public void onBindItem(GenericViewHolder holder,
			ContentHolderInterface<Content> item) {
		// Every layout returned as a view type must have a LibraryBookCoverItemView as its root.
		LibraryBookCoverItemView view = (LibraryBookCoverItemView) holder
				.getView();
		ContentHolderInterface<Content> contentListItem = item;
		Content content = item.getContent();

		if (contentListItem instanceof LibraryItem) {
			((LibraryItem) contentListItem).getBookmark();
		}

		view.setCoverItemType(getCoverItemType(contentListItem));
		view.unregisterListener();

		if (mViewType == TabViewType.GridView) {
			view.populateGridView(contentListItem);
		} else {
			view.populateListView(contentListItem);
		}
	}

	/**
	 * Removes the first item that matches the predicate.
	 *
	 * @param predicate test deciding which item to remove
	 */
	public void removeItem(
			Predicate<ContentHolderInterface<? extends Content>> predicate) {
		// Removes only the first match, with a notification at its data position.
		for (int ii = 0; ii < getData().size(); ++ii) {
			if (predicate.apply(get(ii))) {
				remove(ii);
				return;
			}
		}
	}

	/**
	 * Returns the index in the data list, not the adapter position (they differ when a header
	 * shows), or -1 when absent. Two null ids count as equal.
	 */
	public int getItemPositionById(String itemId) {
		for (int i = 0; i < getDataItemCount(); i++) {
			ContentHolderInterface<Content> item = get(i);

			if (TextUtils.equals(itemId, item.getId())) {
				return i;
			}
		}

		return -1;
	}

	/*
	 * Customizable item behaviour
	 */

	protected CoverItemType getCoverItemType(
			ContentHolderInterface<Content> content) {
		CoverItemType type;

		switch (content.getContent().getType()) {
			case Magazine :
				type = CoverItemType.MAGAZINE;
				break;
			default :
				type = CoverItemType.LIBRARY;
				break;

		}
		return type;
	}

	/*
	 * Getters
	 */
	public View.OnClickListener getOnClickListener() {
		return mOnClickListener;
	}

	/**
	 * The returned layout id doubles as the RecyclerView view type.
	 */
	protected int getGridLayoutId(
			ContentHolderInterface<Content> contentListItem) {
		return R.layout.recommendations_shelf_item;
	}

	protected int getListLayoutId(
			ContentHolderInterface<Content> contentListItem) {
		return R.layout.recommendations_list_item;
	}

}
