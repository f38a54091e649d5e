/*
 * Declares a Retrofit GET to the suggest endpoint with fixed parameters, sending the typed text as
 * q and the encoding as ge.
 */
package com.mirivio.android.search;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit service for fetching autocomplete suggestions
 */
public interface JapaneseAutoCompleteService {

    @GET("/suggest?cl=kobo&rid=RID_PLACEHOLDER&sid=81&oe=utf-8&cb=json&of=os")
    String[] getAutoCompleteSuggestions(@Query("q") String suggestionQuery, @Query("ge") String encoding);

}
