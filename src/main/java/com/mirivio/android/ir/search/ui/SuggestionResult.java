package com.mirivio.android.ir.search.ui;

import java.util.Locale;

/**
 * A word of the book that sounds like the query, offered when nothing matched. It has no place
 * in the book (chapter -1); two suggestions are equal when their words are, case aside.
 */
public class SuggestionResult extends SearchResult implements Comparable<SuggestionResult> {

    public SuggestionResult(String match) {
        super(-1, match, null, 0, null, 0);
    }

    @Override
    public int compareTo(SuggestionResult other) {
        return match.compareToIgnoreCase(other.match);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SuggestionResult && match.equalsIgnoreCase(((SuggestionResult) o).match);
    }

    @Override
    public int hashCode() {
        return match.toLowerCase(Locale.ROOT).hashCode();
    }
}
