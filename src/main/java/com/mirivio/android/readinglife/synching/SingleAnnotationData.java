package com.mirivio.android.readinglife.synching;

import com.mirivio.android.content.Highlight;

import java.util.LinkedList;
import java.util.List;

/**
 * Hands out highlights one per batch; a highlight added back (a conflict to retry) gets a batch of
 * its own.
 */
class SingleAnnotationData implements BatchData<SingleAnnotationData> {
    private final LinkedList<Highlight> highlights = new LinkedList<Highlight>();
    private Highlight currentHighlight;

    SingleAnnotationData(List<Highlight> highlights) {
        if (highlights != null) {
            this.highlights.addAll(highlights);
        }
    }

    Highlight getCurrentHighlight() {
        return currentHighlight;
    }

    void addHighlight(Highlight highlight) {
        highlights.add(highlight);
    }

    /**
     * The batch is this object with its next highlight made current, so a highlight added back
     * while handling a batch is still handed out.
     */
    @Override
    public SingleAnnotationData getNextBatch() {
        currentHighlight = highlights.poll();
        return this;
    }

    @Override
    public boolean hasNextBatch() {
        return !highlights.isEmpty();
    }
}
