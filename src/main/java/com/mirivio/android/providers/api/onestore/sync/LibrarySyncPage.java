package com.mirivio.android.providers.api.onestore.sync;

import com.mirivio.android.providers.api.onestore.responses.changes.LibrarySyncObjectWrapper;

import java.util.List;

/**
 * One page of the library sync: its items, the token that resumes after it, and whether the
 * server has more pages.
 */
public final class LibrarySyncPage {
    private final List<LibrarySyncObjectWrapper> mPageItems;
    private final String mContinuationToken;
    private final boolean mHasNextPage;

    public LibrarySyncPage(List<LibrarySyncObjectWrapper> pageItems, String continuationToken, boolean hasNextPage) {
        mPageItems = pageItems;
        mContinuationToken = continuationToken;
        mHasNextPage = hasNextPage;
    }

    public List<LibrarySyncObjectWrapper> getPageItems() {
        return mPageItems;
    }

    public String getContinuationToken() {
        return mContinuationToken;
    }

    public boolean hasNextPage() {
        return mHasNextPage;
    }
}
