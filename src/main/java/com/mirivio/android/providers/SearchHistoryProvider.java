package com.mirivio.android.providers;

import com.mirivio.android.Application;
import com.mirivio.android.search.SearchHistoryDbProvider;

import java.util.List;

/**
 * The store searches the user made, kept in the Search_History table for suggestions.
 */
public class SearchHistoryProvider {
	private static SearchHistoryProvider instance;
	private final SearchHistoryDbProvider database;

	private SearchHistoryProvider() {
		database = new SearchHistoryDbProvider(Application.getContext());
	}

	public static synchronized SearchHistoryProvider getInstance() {
		if (instance == null) {
			instance = new SearchHistoryProvider();
		}
		return instance;
	}

	public void addToSearchHistory(String searchTerm, long standardDate) {
		database.saveSearch(searchTerm, standardDate);
	}

	/**
	 * The newest searches starting with searchTerm, at most limit of them.
	 */
	public List<String> getSearchSuggestionsFromHistory(String searchTerm, int limit) {
		return database.getMatchingSearchHistory(searchTerm, limit);
	}

	public void clearSearchSuggestionsHistory() {
		database.clearSearchSuggestionsHistory();
	}
}
