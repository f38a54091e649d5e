package com.mirivio.android.ir.search.analysis.lang;

/**
 * Language rules for comparing a word of the text with a word of the query.
 */
public interface NaturalLanguageAnalysis {
    /** The word as compared exactly: case, accents and width folded. */
    String normalize(String word);

    /** The word's stem, so that forms of one word compare equal. */
    String stem(String normalized);

    /** A code for how the word sounds, or null where the language has none. */
    String phonetic(String normalized);
}
