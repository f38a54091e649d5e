package com.mirivio.android.search.suggestions;

/**
 * One row of the suggestions list: its text, and whether it came from the search history or from
 * the server.
 */
public class SearchSuggestion {
    private final String mSuggestionText;
    private final boolean mFromHistory;

    public SearchSuggestion(String suggestionText, boolean fromHistory) {
        mSuggestionText = suggestionText;
        mFromHistory = fromHistory;
    }

    public String getSuggestionText() {
        return mSuggestionText;
    }

    public boolean isFromHistory() {
        return mFromHistory;
    }
}
