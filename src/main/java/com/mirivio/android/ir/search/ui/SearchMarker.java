package com.mirivio.android.ir.search.ui;

import android.graphics.Rect;

import java.util.UUID;

/**
 * A search hit shown in the page: the highlight's id, the hit, and once the page has drawn it,
 * the chapter page it is on and its rectangles.
 */
public class SearchMarker {
    public final String id;
    public final SearchResult matchData;
    public final int page;
    public final Rect[] bounds;

    public SearchMarker(SearchResult matchData) {
        this.id = "search-" + UUID.randomUUID();
        this.matchData = matchData;
        this.page = 0;
        this.bounds = null;
    }

    public SearchMarker(SearchMarker old, int page, Rect[] bounds) {
        this.id = old.id;
        this.matchData = old.matchData;
        this.page = page;
        this.bounds = bounds;
    }

    /** The first of the marker's rectangles that overlaps r, or null. */
    public Rect intersects(Rect r) {
        if (bounds != null) {
            for (Rect b : bounds) {
                if (b != null && Rect.intersects(b, r)) {
                    return new Rect(b);
                }
            }
        }
        return null;
    }
}
