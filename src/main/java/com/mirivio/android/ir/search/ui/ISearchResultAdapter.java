/*
 * Receives a search's final state, results one by one or as a whole list, and their count.
 */
package com.mirivio.android.ir.search.ui;

import com.mirivio.android.ir.search.query.api.SearchState;

import java.util.List;

/**
 * Where a BookSearchTask puts its results.
 */
public interface ISearchResultAdapter {
    void showTaskDone(SearchState state, boolean hasQuery);

    void add(SearchResult sr);

    void set(List<? extends SearchResult> all);

    int size();
}
