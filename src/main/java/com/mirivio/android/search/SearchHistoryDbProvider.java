/*
 * Stores and queries search terms in the Search_History table through the inherited database
 * handle, wrapping each operation in a Querier. Terms are saved with a date and read back newest
 * first, optionally filtered by prefix. They can also be wiped all at once.
 */
package com.mirivio.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.mirivio.android.providers.DbProviderImpl;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class SearchHistoryDbProvider extends DbProviderImpl {
    public SearchHistoryDbProvider(Context context) {
        super(context);
    }

    public void saveSearch(String searchTerm, long standardDate) {
        Querier<Void> querier = new Querier<>();
        querier.tryQuery((output)->{
            // replace inserts the row, or swaps out an existing row when the new one conflicts
            // with a unique constraint on the table.
            getDb().replace("Search_History", null, getSearchHistoryContentValues(searchTerm, standardDate));
            return null;
        });
    }

    private ContentValues getSearchHistoryContentValues(String searchTerm, long standardDate) {
        ContentValues searchHistoryContentValues = new ContentValues();
        searchHistoryContentValues.put("SearchTerm", searchTerm);
        searchHistoryContentValues.put("SearchDate", standardDate);
        return searchHistoryContentValues;
    }

    public List<String> getMatchingSearchHistory(String searchTerm, int searchHistoryLimit) {
        final String query = getMatchingSearchHistoryQuery(searchTerm, searchHistoryLimit);
        Querier<List<String>> querier = new Querier<>();
        return querier.tryQuery((cursorDisposable)->{
            List<String> results = new LinkedList<>();
            Cursor cursor = getDb().rawQuery(query, null);
            // The cursor goes to the querier's holder instead of being closed here.
            cursorDisposable.cursor = cursor;
            while (cursor.moveToNext()) {
                results.add(getString(cursor, "SearchTerm"));
            }
            return results;
        });
    }

    private String getMatchingSearchHistoryQuery(String searchTerm, int searchHistoryLimit) {
        final String query;
        // With no term, the query returns the most recent entries up to the limit.
        if (TextUtils.isEmpty(searchTerm)) {
            query = String.format(Locale.US, "SELECT * FROM %s ORDER BY %s DESC LIMIT %d", "Search_History",
                    "SearchDate", searchHistoryLimit);
        } else {
            // Appending % makes this a prefix match. sqlEscapeString wraps the value in quotes and
            // doubles its single quotes, so "it's" becomes 'it''s%'.
            String searchTermSqlString = DatabaseUtils.sqlEscapeString(searchTerm + "%");
            query = String.format(Locale.US, "SELECT * FROM %s WHERE %s LIKE %s ORDER BY %s DESC LIMIT %d", "Search_History", "SearchTerm",
                    searchTermSqlString, "SearchDate", searchHistoryLimit);
        }
        return query;
    }

    public void clearSearchSuggestionsHistory() {
        new Querier<Void>().tryQuery(cursorDisposable -> {
            // The delete is committed only if it returns without throwing; otherwise
            // endTransaction in the finally block rolls it back.
            getDb().beginTransaction();
            try {
                getDb().delete("Search_History", null, null);
                getDb().setTransactionSuccessful();
            }finally {
                getDb().endTransaction();
            }
            return null;
        });
    }
}
