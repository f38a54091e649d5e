package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

/**
 * One search suggestion of the autocomplete endpoint.
 */
public class AutoCompleteSuggestion {
    @SerializedName("Suggestion") String suggestion;

    public String getSearchSuggestion() {
        return suggestion;
    }
}
