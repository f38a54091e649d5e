/*
 * Wraps SearchView so it opens expanded with its own plate background and clears its text instead
 * of collapsing when closed. It runs an optional Runnable on submit and passes every text change
 * to an optional listener.
 */
package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

import com.mirivio.android.tw.R;

public class SearchBox extends SearchView {

    private Runnable onSearchAction;
    private SearchTextChangedListener searchTextChangedListener;

    public SearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setIconified(false);
        // The plate is a framework child view, found by resource name at runtime rather than
        // through a constant.
        int searchPlateId = getResources().getIdentifier("android:id/search_plate", null, null);
        findViewById(searchPlateId).setBackgroundResource(R.drawable.textfield_search_default_holo_light);

        setOnCloseListener(() -> {
            // when the little X is tapped, clear the query
            setQuery("", false);
            // Returning true tells SearchView the close was handled, so it keeps its expanded
            // state.
            return true;
        });
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                doSearch();
                // True marks the submit as handled, so SearchView does not run its default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchTextChangedListener != null) searchTextChangedListener.onSearchTextChanged(newText);
                // False leaves SearchView's own handling of the change in place.
                return false;
            }
        });
    }

    public void setOnSearchAction(Runnable onSearchAction) {
        this.onSearchAction = onSearchAction;
    }

    private void doSearch() {
        if (onSearchAction != null) {
            onSearchAction.run();
        }
    }

    public void setSearchTextChangedListener(SearchTextChangedListener searchTextChangedListener) {
        this.searchTextChangedListener = searchTextChangedListener;
    }

    public static interface SearchTextChangedListener {
        void onSearchTextChanged(String newText);
    }
}
