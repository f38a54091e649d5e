package com.mirivio.android.providers.api.onestore.sync.components;

import com.mirivio.android.providers.api.onestore.sync.ContentsSynced;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Gathers the content ids added and removed over all pages of one sync. A later page wins: an id
 * removed after it was added counts only as removed, and the other way round.
 */
final class LibrarySyncStatsAccumulator {
    private final Collection<String> mAdded = new LinkedHashSet<>();
    private final Collection<String> mRemoved = new LinkedHashSet<>();

    synchronized void accountFor(ContentsSynced contentsSynced) {
        mAdded.removeAll(contentsSynced.getRemovedContentIds());
        mRemoved.removeAll(contentsSynced.getAddedContentIds());
        mAdded.addAll(contentsSynced.getAddedContentIds());
        mRemoved.addAll(contentsSynced.getRemovedContentIds());
    }

    synchronized List<String> getAccumulatedContentIdsAdded() {
        return new ArrayList<>(mAdded);
    }

    synchronized List<String> getAccumulatedContentIdsRemoved() {
        return new ArrayList<>(mRemoved);
    }
}
