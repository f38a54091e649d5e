/*
 * Singleton adapter that forwards every call to the shared Epub3SearchController, so the results
 * and search state live there and size reports that controller's count.
 */
package com.mirivio.android.ir.search.ui;

import com.mirivio.android.ir.search.query.api.SearchState;
import com.mirivio.android.reading.epub3.Epub3SearchController;

import java.util.List;

/**
 * Keeps results in the search controller without any view.
 */
public class DefaultSearchResultAdapter implements ISearchResultAdapter {
    /**
     * The only instance, since the constructor is private.
     */
    public static final DefaultSearchResultAdapter INSTANCE = new DefaultSearchResultAdapter();

    private DefaultSearchResultAdapter() {
    }

    @Override
    public void showTaskDone(SearchState state, boolean hasQuery) {
        Epub3SearchController.INSTANCE.setSearchState(state);
    }

    @Override
    public void add(SearchResult sr) {
        Epub3SearchController.INSTANCE.addResult(sr);
    }

    @Override
    public void set(List<? extends SearchResult> all) {
        Epub3SearchController.INSTANCE.setResults(all);
    }

    @Override
    public int size() {
        return Epub3SearchController.INSTANCE.getResultCount();
    }
}
