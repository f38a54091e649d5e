/*
 * Builds a modal list popup under the sort header that lists the supported sort types and then the
 * supported filter types, each group under its own header row. getListData fills the row texts and
 * two position maps in one pass, using a running index so that each row position maps to its
 * SortType or FilterType. The click listener looks the clicked position up in those maps, applies
 * the choice and closes the popup. The inner adapter draws the header rows with their own layouts
 * and disables them, colours the current selection, and measures the widest row to size the popup.
 */
package com.mirivio.android.library;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.ListPopupWindow;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.mirivio.android.content.SortType;
import com.mirivio.android.content.filters.FilterType;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.Filterable;
import com.mirivio.android.ui.Sortable;
import com.mirivio.android.views.SortHeaderViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates the sort/filter popup anchored to the sort header.
 */
class SortFilterPopupCreator {

    @NonNull
    private final Map<Integer, SortType> sortToPositionMap = new HashMap<>();
    @NonNull
    private final Map<Integer, FilterType> filterToPositionMap = new HashMap<>();
    @NonNull
    private final Sortable mSortable;
    /**
     * May be null, in which case no filter section is added and filter clicks do nothing.
     */
    private final Filterable mFilterable;
    @NonNull
    private final SortHeaderViewHolder mSortViewHolder;
    /**
     * Index of the last row appended, shared by both populate methods. It starts at -1 so the
     * first header lands at 0. For example, with two sort types and one filter: the sort header is
     * 0, the sort types are 1 and 2, the filter header is 3 and the filter is 4.
     */
    private int currentPopulationPosition = -1;
    @NonNull
    private final Context mContext;

    SortFilterPopupCreator(@NonNull SortHeaderViewHolder sortViewHolder,
                           @NonNull Sortable sortable,
                           @Nullable Filterable filterable) {
        mSortViewHolder = sortViewHolder;
        // The header view's context is used for the popup, the string and colour resources, and
        // the adapter.
        mContext = sortViewHolder.getView().getContext();
        mSortable = sortable;
        mFilterable = filterable;
    }

    @NonNull
    public ListPopupWindow create() {
        ListPopupWindow listPopupWindow = new ListPopupWindow(mContext);

        listPopupWindow.setAnchorView(mSortViewHolder.getAnchorView());
        listPopupWindow.setModal(true);

        // The rows and the position maps are built here, before the adapter is created and
        // measured and before any click can read the maps.
        setupListAdapter(listPopupWindow, getListData());
        setupListOnClickListener(listPopupWindow);

        return listPopupWindow;
    }

    private void setupListOnClickListener(@NonNull final ListPopupWindow listPopupWindow) {
        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> handleClick(position, listPopupWindow));
    }

    private void handleClick(int position, @NonNull ListPopupWindow listPopupWindow) {
        // Positions are unique across both maps because they share one counter, so at most one
        // lookup is non-null. Header rows are in neither map, so they would only dismiss the
        // popup.
        final SortType newSortType = sortToPositionMap.get(position);
        final FilterType newFilterType = filterToPositionMap.get(position);
        if (newSortType != null && mSortable != null) {
            // The header view and the Sortable are both updated, so the header shows the new sort
            // type as well as applying it.
            mSortViewHolder.changeSortType(newSortType);
            mSortable.changeSortType(newSortType);
        } else if (newFilterType != null && mFilterable != null) {
            mFilterable.applyFilter(newFilterType);
        }

        listPopupWindow.dismiss();
    }

    private void setupListAdapter(@NonNull ListPopupWindow listPopupWindow, @NonNull List<String> list) {
        final SortFilterArrayAdapter adapter = new SortFilterArrayAdapter(list);
        listPopupWindow.setAdapter(adapter);
        // The popup is as wide as its widest row, not the anchor's width.
        listPopupWindow.setContentWidth(adapter.measureContentWidth());
    }

    @NonNull
    private List<String> getListData() {
        final List<String> list = new ArrayList<>();
        // The sort section must be filled first: filter positions continue counting from where the
        // sort rows end.
        populateWithSortTypes(list);
        populateWithFilterTypes(list);

        return list;
    }

    private void populateWithSortTypes(@NonNull List<String> list) {
        final Resources resources = mContext.getResources();
        final Set<SortType> availableSortTypes;
        if (mSortable != null) {
            availableSortTypes = mSortable.getSupportedSortTypes();
        } else {
            availableSortTypes = Collections.emptySet();
        }
        // A section and its header are added only when at least one type is supported. The header
        // advances the counter but gets no map entry.
        if (!availableSortTypes.isEmpty() && mSortable != null) {
            list.add(resources.getString(R.string.sort_by_dialog_text));
            currentPopulationPosition++;
            final List<SortType> sortingOrderList = new ArrayList<>(availableSortTypes);
            // Types are ordered ascending by getDisplayOrder, which can differ from the Set's
            // iteration order.
            Collections.sort(sortingOrderList, (lhs, rhs) -> lhs.getDisplayOrder() - rhs.getDisplayOrder());
            for (final SortType sortType : sortingOrderList) {
                final String text = resources.getString(sortType.getDisplayTitle());
                // Pre-incrementing makes the map key equal to the index that the following
                // list.add gives the text.
                sortToPositionMap.put(++currentPopulationPosition, sortType);
                list.add(text);
            }
        }
    }

    private void populateWithFilterTypes(@NonNull List<String> list) {
        final Resources resources = mContext.getResources();
        final Set<FilterType> supportedFilters;
        if (mFilterable != null) {
            supportedFilters = mFilterable.getSupportedFilters();
        } else {
            supportedFilters = Collections.emptySet();
        }
        if (!supportedFilters.isEmpty() && mFilterable != null) {
            list.add(resources.getString((R.string.filter_by_popup_text)));
            // Same layout as the sort section: a header row with no map entry, then one mapped row
            // per filter, ordered by display order.
            currentPopulationPosition++;
            final List<FilterType> filterList = new ArrayList<>(supportedFilters);
            Collections.sort(filterList, (lhs, rhs) -> lhs.getDisplayOrder() - rhs.getDisplayOrder());
            for (final FilterType filterType : filterList) {
                final String text = resources.getString(filterType.getDisplayTitleId());
                filterToPositionMap.put(++currentPopulationPosition, filterType);
                list.add(text);
            }
        }
    }

    /**
     * Rows are plain strings. A row is treated as a header when its text equals one of the two
     * header strings.
     */
    private class SortFilterArrayAdapter extends ArrayAdapter<String> {

        private SortFilterArrayAdapter(List<String> list) {
            super(
                mContext,
                R.layout.sort_filter_pop_up_item,
                R.id.sort_filter_pop_up_text,
                list);
        }

        @Override
        public View getView(int pos, View view, @NonNull ViewGroup parent) {
            // The recycled view argument is ignored, so every row is inflated fresh.
            View viewHolder = getHeaderView(pos, parent);
            if (viewHolder == null) {
                viewHolder = getStandardView(pos, parent);
            }

            return viewHolder;
        }

        @NonNull
        private View getStandardView(int pos, @NonNull ViewGroup parent) {
            View viewHolder = super.getView(pos, null, parent);
            TextView textView = (TextView) ButterKnife.findById(viewHolder, R.id.sort_filter_pop_up_text);
            // Because rows are never recycled, a non-selected row never carries over a highlight
            // colour, so the colour is never reset.
            if (isCurrentSelection(pos)) {
                textView.setTextColor(mContext.getResources().getColor(R.color.dark_accent));
            }

            return viewHolder;
        }

        private View getHeaderView(int pos, @NonNull ViewGroup parent) {
            ViewGroup viewHolder = null;
            final String item = getItem(pos);
            // Any row whose text matches a header string gets a heading layout. Otherwise null is
            // returned and getView falls back to the standard row.
            if (isSortHeaderItem(item)) {
                viewHolder = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.sort_filter_pop_up_sort_heading,
                    parent,
                    false);
            } else if (isFilterHeaderItem(item)) {
                viewHolder = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.sort_filter_pop_up_filter_heading,
                    parent,
                    false);
            }
            if (viewHolder != null) {
                TextView textView = (TextView) ButterKnife.findById(viewHolder, R.id.sort_filter_pop_up_text);
                textView.setText(item);
            }

            return viewHolder;
        }

        private boolean isFilterHeaderItem(@NonNull String item) {
            return item.equals(getContext().getString(R.string.filter_by_popup_text));
        }

        private boolean isSortHeaderItem(@NonNull String item) {
            return item.equals(getContext().getString(R.string.sort_by_dialog_text));
        }

        private boolean isCurrentSelection(int pos) {
            // Compares by reference with the current sort type and the applied filter, so at most
            // the matching type row in each section is highlighted.
            final boolean isCurrentSortType = mSortable != null
                && sortToPositionMap.get(pos) == mSortable.getSortType();
            final boolean isCurrentFilterType = mFilterable != null
                && filterToPositionMap.get(pos) == mFilterable.getAppliedFilter();

            return isCurrentSortType || isCurrentFilterType;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reporting false makes the list ask isEnabled for each position, which lets the
            // header rows be disabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are not clickable, so handleClick is reached only for sort and filter
            // rows.
            return !isSortHeaderItem(getItem(position)) && !isFilterHeaderItem(getItem(position));
        }

        private int measureContentWidth() {
            // A detached FrameLayout serves only as the layout parent while the rows are measured
            // off-screen.
            ViewGroup mMeasureParent = new FrameLayout(mContext);
            int maxWidth = 0;
            View itemView = null;
            int itemType = 0;

            // UNSPECIFIED specs let each row report its natural width without being clipped.
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int count = getCount();
            for (int i = 0; i < count; i++) {
                final int positionType = getItemViewType(i);
                // The previous view is offered for reuse only while the view type stays the same.
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }

                itemView = getView(i, itemView, mMeasureParent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);

                final int itemWidth = itemView.getMeasuredWidth();

                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }
            }

            return maxWidth;
        }
    }

}
