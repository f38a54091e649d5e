package com.mirivio.android.ir.search.query.api;

/**
 * The outcome of a search, and the kind of one hit: exact matches rank before stem matches, and
 * those before phonetic ones.
 */
public enum SearchState {
    PENDING,
    MATCHED_EXACT,
    MATCHED_STEM,
    MATCHED_PHONETIC,
    FAILED
}
