package com.mirivio.android.ir.search.query.api;

/**
 * A search query: one or more alternatives, each a phrase of terms that must follow each other
 * in the text. A prefix term matches any word that starts with it.
 */
public interface Query {
    int getAlternativeCount();

    int getTermCount(int alternative);

    String getTerm(int alternative, int index);

    boolean isPrefix(int alternative, int index);
}
