/*
 * Builds the content URI for search-suggestion queries. The base URI is fixed at class load from
 * SCHEME, AUTHORITY and the path, and getSearchSuggestionsUri appends the query text and result
 * count as query parameters.
 */
package com.garridex.readerlibrary.external;

import android.net.Uri;

public class LookupContentContract {
	
	public static final String PACKAGE_NAME = "com.mirivio.android.tw";
	/**
	 * Not final, but the URI below is built once at class initialisation, so reassigning this
	 * later leaves that URI unchanged.
	 */
	public static String AUTHORITY = PACKAGE_NAME + ".providers.external.LookupContentProvider";
	public static final String SCHEME = "content://";
	
	public static final String LOOKUP_SEARCH_SUGGESTIONS_PATH = "lookup_search_suggestions";
	
	public static final Uri LOOKUP_SEARCH_SUGGESTIONS_URI = Uri.parse(SCHEME + AUTHORITY + "/" + LOOKUP_SEARCH_SUGGESTIONS_PATH);

	// Columns to return in cursor.
	public static final String LOOKUP_DATA_COLUMN_SEARCH_RESULT = "result";

	//Params to pass through the Uri.
	public static final String LOOKUP_LIST_SEARCH_QUERY_URI_PARAM = "search_query";
	public static final String LOOKUP_LIST_NUM_RESULTS_URI_PARAM = "num_results";

	/**
	 * Example: ("war and peace", 5) gives
	 * .../lookup_search_suggestions?search_query=war%20and%20peace&num_results=5, because the
	 * builder percent-encodes each value.
	 */
	public static Uri getSearchSuggestionsUri(String searchQuery, int numResults) {
		Uri.Builder uriBuilder = LOOKUP_SEARCH_SUGGESTIONS_URI.buildUpon();
		uriBuilder.appendQueryParameter(LOOKUP_LIST_SEARCH_QUERY_URI_PARAM, searchQuery);
		uriBuilder.appendQueryParameter(LOOKUP_LIST_NUM_RESULTS_URI_PARAM, Integer.toString(numResults));
		return uriBuilder.build();
	}

}
