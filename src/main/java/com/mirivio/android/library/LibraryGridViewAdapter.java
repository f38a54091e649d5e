/*
 * Shows one shelf's library content in a grid or list, keeping the items that pass the applied
 * filter in the base adapter's data and the rest in a separate hidden collection. Every add, set,
 * remove and clear path runs items through the filter when a Filterable is given, then recomputes
 * whether the sort header row is shown. When the shelf has a grouping type, items are merged into
 * ContentPile entries by group key. A sort change flattens all piles, regroups them under the new
 * sort and re-sorts. A filter change moves hidden items back, filters again and re-sorts.
 */
package com.mirivio.android.library;

import android.app.Activity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.internal.util.Predicate;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentPile;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.GroupType;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.content.SortType;
import com.mirivio.android.content.filters.FilterType;
import com.mirivio.android.content.filters.FilterType.FilteredData;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.CoverItemType;
import com.mirivio.android.ui.Filterable;
import com.mirivio.android.ui.Sortable;
import com.mirivio.android.util.Helper;
import com.mirivio.android.views.SortHeaderViewHolder;
import com.mirivio.android.views.adapters.BaseContentListAdapter;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

public class LibraryGridViewAdapter extends BaseContentListAdapter {
    private final Sortable mSortable;
    private final Filterable mFilterable;
    private boolean mHasSortHeader;
    /**
     * Items that failed the applied filter. They are kept so that removeFilter can restore them
     * when the filter changes, and so that removeItem can delete them too.
     */
    private final Collection<ContentHolderInterface<Content>> mHiddenItems = new ArrayList<>();
    /**
     * Supplies the sort type and grouping type; when null, getSortType falls back to BY_TITLE and
     * no grouping is done.
     */
    Shelf mShelf;
    private FilterFteController mFilterFteController;
    private ListPopupWindow mSortFilterListPopup;

    /**
     * With no Sortable or Filterable, useHeader is always false and every item is shown. This
     * constructor does not set mViewType.
     */
    LibraryGridViewAdapter(final Activity page, final Shelf shelf) {
        super(page);
        this.mShelf = shelf;
        mHasSortHeader = false;
        this.mSortable = null;
        this.mFilterable = null;
    }

    LibraryGridViewAdapter(final Activity page, final Shelf shelf, final TabViewType viewType, final Sortable sortable,
                           final Filterable filterable) {
        super(page);
        this.mShelf = shelf;
        mHasSortHeader = false;
        this.mSortable = sortable;
        this.mFilterable = filterable;
        this.mViewType = viewType;
    }

    @Override
    public void add(final ContentHolderInterface<Content> item) {
        // A null Filterable lets every item through. A passing item is first taken out of
        // mHiddenItems, so an item that was hidden earlier does not end up both hidden and
        // visible.
        if ((mFilterable == null) || mFilterable.getAppliedFilter().passesFilter(item)) {
            mHiddenItems.remove(item);
            super.add(item);
            updateSortHeaderStatus();
        } else {
            // A failing item is only stored: there is no notification and the header state is left
            // unchanged.
            mHiddenItems.add(item);
        }
    }

    @Override
    public void addAll(final List<ContentHolderInterface<Content>> data) {
        List<ContentHolderInterface<Content>> passedFilter = data;
        if (mFilterable != null) {
            // Only the passed items reach the base adapter; the failing ones are appended to
            // mHiddenItems.
            final FilteredData<ContentHolderInterface<Content>> filteredData = mFilterable.getAppliedFilter().filterData(data);
            passedFilter = filteredData.getPassedFilterItems();
            mHiddenItems.addAll(filteredData.getNotPassedFilterItems());
        }
        super.addAll(passedFilter);
        updateSortHeaderStatus();
    }

    @Override
    protected ContentHolderInterface<Content> remove(final int index){
        final ContentHolderInterface<Content> contentListItem = super.remove(index);
        // Removing the last visible item can hide the header, so its state is recomputed after
        // each removal.
        updateSortHeaderStatus();
        return contentListItem;
    }

    @Override
    public void clear() {
        // Hidden items are dropped as well, so a clear leaves nothing to restore on a later filter
        // change.
        mHiddenItems.clear();
        super.clear();
        updateSortHeaderStatus();
    }

    @Override
    public void setItems(final List<ContentHolderInterface<Content>> list, final boolean notify) {
        List<ContentHolderInterface<Content>> passedFilter = list;
        if (mFilterable != null) {
            // Same split as addAll, but the passed items replace the visible data instead of
            // extending it.
            final FilteredData<ContentHolderInterface<Content>> filteredData = mFilterable.getAppliedFilter().filterData(list);
            passedFilter = filteredData.getPassedFilterItems();
            mHiddenItems.addAll(filteredData.getNotPassedFilterItems());
        }
        super.setItems(passedFilter, notify);
        updateSortHeaderStatus();
    }

    @Override
    public GenericViewHolder onCreateHeaderViewHolder(final ViewGroup parent) {
        // Returns null when there is no Sortable. A new FilterFteController is made alongside each
        // header holder; onBindHeader uses it and onDetachedFromRecyclerView unsubscribes it.
        SortHeaderViewHolder holder = null;
        if (mSortable != null) {
            final View view = mActivity.getLayoutInflater().inflate(R.layout.sort_header_layout, parent, false);
            holder = new SortHeaderViewHolder(view, mSortable.getSortType());
            mFilterFteController = new FilterFteController(mShelf);
        }
        return holder;
    }

    @Override
    public void onBindHeader(final GenericViewHolder holder) {
        // The cast assumes the holder came from onCreateHeaderViewHolder. useHeader is true only
        // when mSortable is non-null.
        final SortHeaderViewHolder sortViewHolder = (SortHeaderViewHolder) holder;
        sortViewHolder.changeSortType(mSortable.getSortType());
        // The popup is rebuilt on every bind. The click listener reads the field when clicked, so
        // it always shows the latest popup, which onConfigurationChanged also dismisses.
        mSortFilterListPopup = new SortFilterPopupCreator(sortViewHolder, mSortable, mFilterable).create();

        sortViewHolder.getView().setOnClickListener((v) -> mSortFilterListPopup.show());

        if (null != mFilterFteController) {
            mFilterFteController.showFilterFteIfNeeded(sortViewHolder, mFilterable, mSortFilterListPopup);
        }
    }

    @Override
    public <T extends ContentHolderInterface<Content>> void addBySortType(final Collection<T> list, final SortType sortType) {
        if (mFilterable != null) {
            // filterData removes failing items from the passed collection itself, so the list must
            // be mutable.
            filterData(mFilterable.getAppliedFilter(), list);
        }
        final GroupType groupingType = getShelfGroupType();
        if (groupingType != null) {
            // Example: a new item with group key K and a visible pile with key K. The old pile's
            // contents are moved into the new pile for K and the old pile is removed from the
            // data, so each key ends up as one pile. The cast below assumes any data item whose
            // key matches is a ContentPile.
            final Map<String, ContentPile<Content>> keyToPile = groupingType.group(new ArrayList<ContentHolderInterface<Content>>(list), sortType);
            final Iterator<ContentHolderInterface<Content>> iterator = getDataInternal().iterator();
            while (iterator.hasNext()) {
                final ContentHolderInterface<Content> content = iterator.next();
                final ContentPile<Content> contentPile = keyToPile.get(groupingType.getGroupKey(content));
                if (contentPile != null) {
                    Helper.forEach(((ContentPile<Content>) content).getContents(), (Action1<LibraryItem<Content>>) contentPile::addContent);
                    iterator.remove();
                }
            }
            super.addBySortType(keyToPile.values(), sortType);
        } else {
            super.addBySortType(list, sortType);
        }
    }

    /**
     * Linear scan that inserts before the first item the pile compares less than or equal to, or
     * appends at the end. Example: with data [A, C] and pile B, compare(B, A) > 0 and compare(B,
     * C) <= 0, so B goes to index 1.
     */
    private void insertPile(final SortType sortType, final ContentPile<Content> contentPile) {
        for ( int i = 0; i < getDataItemCount(); i++ ) {
            final ContentHolderInterface<Content> comparisonPile = get(i);
            if (sortType.compare(contentPile, comparisonPile) <= 0) {
                add(i, contentPile);
                notifyItemChanged(i, true);
                return;
            }
        }
        add(contentPile);
        notifyItemChanged(getDataItemCount() - 1, true);
    }

    void changeSorting(final SortType sortType) {
        // Does nothing when there is no Sortable or the type is not supported. Ungrouping must
        // come first so that regrouping starts from a flat list of single items.
        if (isSortTypeAllowed(sortType)) {
            ungroupAllPiles();
            groupIfNeeded(sortType);
            applyNewSorting(sortType);
            applyNewSortingInPileSlideOut(sortType);
        }
    }

    private void applyNewSortingInPileSlideOut(final SortType sortType) {
        mOnClickListener.setSortType(sortType);
    }

    /**
     * A full notify is used because every position may move.
     */
    private void applyNewSorting(final SortType sortType) {
        sortListByComparator(sortType);
        notifyDataSetChanged();
    }

    private void groupIfNeeded(final SortType sortType) {
        final GroupType groupingType = getShelfGroupType();
        if (groupingType != null) {
            // getData is flat here because ungroupAllPiles ran first. setItems is called without
            // notify since applyNewSorting notifies afterwards.
            final Map<String, ContentPile<Content>> contentPileMap = groupingType.group(getData(), sortType);
            setItems(new ArrayList<>(contentPileMap.values()), false);
        }
    }

    private boolean isSortTypeAllowed(final SortType sortType) {
        return mSortable != null && mSortable.getSupportedSortTypes().contains(sortType);
    }

    private void ungroupAllPiles() {
        // Flattening is skipped when there is no pile, which avoids a needless setItems and
        // re-filter.
        if (!isEmpty() && hasPiles()) {
            setItems(collectAdapterContents(), false);
        }
    }

    /**
     * Each pile is expanded into its contents; other items are kept as they are, in adapter order.
     */
    private List<ContentHolderInterface<Content>> collectAdapterContents() {
        final List<ContentHolderInterface<Content>> contents = new ArrayList<>();
        for (int i = 0; i < getDataItemCount(); i++) {
            final ContentHolderInterface<Content> item = get(i);
            if (item instanceof ContentPile) {
                contents.addAll(((ContentPile<Content>) item).getContents());
            } else {
                contents.add(item);
            }
        }
        return contents;
    }

    private boolean hasPiles() {
        for (int i = 0; i < getDataItemCount(); i++) {
            if (get(i) instanceof ContentPile) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeItem(final Predicate<ContentHolderInterface<? extends Content>> shouldRemove) {
        // The predicate is applied to both visible and hidden items, so a filtered-out item cannot
        // come back later through removeFilter.
        removeFromVisibleItems(shouldRemove);
        removeFromHiddenItems(shouldRemove);
    }

    private void removeFromVisibleItems(final Predicate<ContentHolderInterface<? extends Content>> shouldRemove) {
        final Collection<ContentPile<Content>> pilesToReAdd = new ArrayList<>();
        // The loop runs backwards so that remove(i) never shifts an index not yet visited.
        for (int i = getDataItemCount() - 1; i >= 0; i--) {
            final ContentHolderInterface<Content> item = get(i);
            // Contents are removed from inside a pile only when there is a Sortable; otherwise the
            // pile is tested as a whole by the predicate. A pile that lost items is taken out. If
            // it is not empty, it is reinserted later, because its sort position may have changed.
            if (item instanceof ContentPile && mSortable != null) {
                final ContentPile<Content> contentPile = (ContentPile) item;
                if (contentPile.removeContent(shouldRemove)) {
                    remove(i);
                    if (contentPile.getPileSize() != 0) {
                        pilesToReAdd.add(contentPile);
                    }
                }
            } else if (shouldRemove.apply(item)) {
                remove(i);
            }
        }
        // Piles are reinserted after the scan so that insertions do not disturb the backward
        // indices.
        for (final ContentPile<Content> pile : pilesToReAdd) {
            insertPile(mSortable.getSortType(), pile);
        }
    }

    private void removeFromHiddenItems(final Predicate<ContentHolderInterface<? extends Content>> shouldRemove) {
        final Iterator<ContentHolderInterface<Content>> iterator = mHiddenItems.iterator();
        while(iterator.hasNext()) {
            final ContentHolderInterface<Content> hiddenItem = iterator.next();
            if (shouldRemove.apply(hiddenItem)) {
                iterator.remove();
            }
        }
    }

    @Override
    protected int getGridLayoutId(final ContentHolderInterface<Content> content){
        // isPile requires more than one item, so a one-item pile uses the ordinary layout.
        return isPile(content) ? R.layout.magazine_pile :
                super.getGridLayoutId(content);
    }

    @Override
    protected int getListLayoutId(final ContentHolderInterface<Content> content){
        return isPile(content) ? R.layout.magazine_pile_list_item : super.getListLayoutId(content);
    }

    public SortType getSortType() {
        return (mShelf == null) ? SortType.BY_TITLE : mShelf.getSortType();
    }

    public Shelf getShelf() {
        return mShelf;
    }

    public void setShelf(final Shelf shelf) {
        this.mShelf = shelf;
    }

    private boolean isPile(final ContentHolderInterface<Content> contentPile) {
        return contentPile instanceof ContentPile && ((ContentPile<Content>) contentPile).getPileSize() > 1;
    }

    @Override
    protected CoverItemType getCoverItemType(final ContentHolderInterface<Content> contentHolder) {
        final Content content = contentHolder.getContent();
        // A Volume pile gets VOLUME_PILE; a pile of any other content type gets MAGAZINE_PILE.
        return isPile(contentHolder)
                ? content.getType() == ContentType.Volume ? CoverItemType.VOLUME_PILE : CoverItemType.MAGAZINE_PILE
                : super.getCoverItemType(content);
    }

    @Override
    public boolean useHeader() {
        // Both are required: a Sortable to build the header, and the flag set by
        // updateSortHeaderStatus.
        return mSortable != null && mHasSortHeader;
    }

    private void enableSortHeader() {
        final boolean wasHeaderEnabled = useHeader();
        this.mHasSortHeader = true;
        // The insert is posted only on a false-to-true change, so repeated calls add no duplicate
        // header row at position 0.
        if (useHeader() && !wasHeaderEnabled) {
            notifyItemInserted(0, false);
        }
    }

    private void disableSortHeader() {
        final boolean wasHeaderEnabled = useHeader();
        this.mHasSortHeader = false;
        if (wasHeaderEnabled) {
            notifyItemRemoved(0, false);
        }
    }

    void updateSortHeaderStatus() {
        // An empty list keeps its header while a filter other than NONE is applied, so the sort
        // and filter popup stays reachable. Only an unfiltered empty list hides it.
        final boolean emptyButHasAppliedFilter = isEmpty() && mFilterable != null && mFilterable.getAppliedFilter() != FilterType.NONE;
        if (isEmpty() && !emptyButHasAppliedFilter) {
            disableSortHeader();
        } else {
            enableSortHeader();
        }
    }

    protected GroupType getShelfGroupType() {
        return mShelf == null ? null : mShelf.getGroupingType();
    }

    /**
     * Order matters: hidden items are restored first, then the whole data set is filtered again,
     * so items that now pass come back and items that now fail leave. NONE only restores.
     */
    void applyFilterChange(final FilterType filterType) {
        removeFilter();
        if (filterType != FilterType.NONE) {
            filterData(filterType, getDataInternal());
        }
        reapplySort();
        notifyDataSetChanged();
    }

    private void reapplySort() {
        sortListByComparator(getSortType());
    }

    /**
     * Moves all hidden items back into the adapter data.
     */
    private void removeFilter() {
        // Changes the backing list directly without notifying; applyFilterChange notifies after
        // sorting.
        final List<ContentHolderInterface<Content>> data = getDataInternal();
        data.addAll(mHiddenItems);
        mHiddenItems.clear();
    }

    private <T extends ContentHolderInterface<Content>> void filterData(final FilterType filterType, final Collection<T> list) {
        // Failing items go into mHiddenItems and leave the list. Passing items are removed from
        // mHiddenItems, so no item stays in both.
        final FilteredData<T> filteredData = filterType.filterData(list);
        mHiddenItems.addAll(filteredData.getNotPassedFilterItems());
        list.removeAll(filteredData.getNotPassedFilterItems());
        mHiddenItems.removeAll(filteredData.getPassedFilterItems());
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        // Releases the controller's subscription when the adapter leaves its RecyclerView.
        if (null != mFilterFteController) {
            mFilterFteController.unsubscribe();
        }
    }

    void onConfigurationChanged() {
        // The popup is anchored to the header view, so it is dismissed on configuration change.
        if (null != mSortFilterListPopup) {
            mSortFilterListPopup.dismiss();
        }
    }
}
