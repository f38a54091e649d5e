/*
 * Supplies pages of 25 search results for the current term from OneStore's search call.
 */
package com.mirivio.android.search;

import com.mirivio.android.content.Content;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.PagedCollection;

import java.util.Collections;
import java.util.List;

public class SearchResultsProvider extends PagedNetworkProvider<Content> {
    private String mSearchTerm;

    void setSearchTerm(String searchTerm) {
        mSearchTerm = searchTerm;
        // Resetting on a new term discards the old term's results and any of its pages still in
        // flight.
        reset();
    }

    @Override
    protected List<Content> loadMore(int pageIndex) {
        PagedCollection<Content> result = OneStore.getInstance().search(
                mSearchTerm, 25, pageIndex);
        // A null response becomes an empty page, which the base class treats as the last one.
        return result == null ? Collections.<Content>emptyList() : result.getItems();
    }
}
