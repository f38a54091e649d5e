/*
 * Holds the two id collections passed to the constructor and returns the same references from its
 * getters without copying them, so a caller that changes a collection changes what this object
 * reports. LibrarySyncStatsAccumulator.accountFor reads both collections to update its running
 * totals.
 */
package com.mirivio.android.providers.api.onestore.sync;

import java.util.Collection;

/**
 * The content ids one sync page added and removed.
 */
public final class ContentsSynced {
    private final Collection<String> mAddedContentIds;
    private final Collection<String> mRemovedContentIds;

    public ContentsSynced(Collection<String> addedContentIds, Collection<String> removedContentIds) {
        mAddedContentIds = addedContentIds;
        mRemovedContentIds = removedContentIds;
    }

    public Collection<String> getAddedContentIds() {
        return mAddedContentIds;
    }

    public Collection<String> getRemovedContentIds() {
        return mRemovedContentIds;
    }
}
