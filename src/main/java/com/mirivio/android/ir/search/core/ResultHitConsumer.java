package com.mirivio.android.ir.search.core;

import com.mirivio.android.ir.search.query.api.SearchState;

/**
 * Receives the hits of a SearchTask.
 */
public interface ResultHitConsumer {
    /**
     * A hit: for exact and stem matches, match is the hit with its context as HTML; for phonetic
     * ones, the matched words of the text. The paths and offsets place the hit in the document
     * (see HTMLNodeProviderImpl); the end offset is just past its last character.
     */
    void onHit(SearchState state, String match, String domStartPath, int startOffset, String domEndPath, int endOffset);

    /** False stops the search. */
    boolean needsMore();

    /** Whether phonetic matches are wanted now. */
    boolean needsPhonetic();
}
