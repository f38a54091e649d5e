/*
 * Serves search-as-you-type suggestions for the lookup authority as a one-column cursor of
 * strings. Both query parameters, search_query and num_results, must be present and the content
 * repository must report a connection. Otherwise the cursor is empty. Japanese builds take
 * suggestions from LookupProvider; others take them from OneStore, capped at num_results.
 */
package com.mirivio.android.providers.external;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.LookupContentContract;
import com.mirivio.android.Application;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.LookupProvider;
import com.mirivio.android.providers.api.onestore.OneStore;

import java.util.List;

public class LookupContentProvider extends AbstractContentProvider {

    /**
     * Both query and getType match only this URI; any other gives null rather than an exception.
     */
    private static final int LOOKUP_SEARCH_SUGGESTIONS = 1;
    private static final UriMatcher uriMatcher = buildUriMatcher();
    private static final String [] LOOKUP_DATA_COLUMNS = new String[] {"result"};

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(LookupContentContract.AUTHORITY, "lookup_search_suggestions", LOOKUP_SEARCH_SUGGESTIONS);
        return matcher;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result = null;
        switch (uriMatcher.match(uri)) {
            case LOOKUP_SEARCH_SUGGESTIONS:
                result = getSearchSuggestions(uri);
                break;
        }
        return result;
    }

    private Cursor getSearchSuggestions(Uri uri) {
        List<String> searchResults = null;
        // Selects the Japanese suggestion source; that source is not given the result limit.
        boolean isJapan = Application.IS_JAPAN_APP;
        String searchQuery = uri.getQueryParameter("search_query");
        String resultLimit = uri.getQueryParameter("num_results");
        LiveContentRepository liveContentRepository = LiveContentRepository.getInstance();

        // Suggestions are fetched only when online and both parameters are non-empty; otherwise
        // searchResults stays null and an empty cursor is returned.
        if (liveContentRepository.isConnected() && !TextUtils.isEmpty(searchQuery) && !TextUtils.isEmpty(resultLimit)) {
            if (isJapan) {
                searchResults = LookupProvider.getInstance().getJapaneseSearchSuggestions(searchQuery, null);
            }
            else {
                // num_results must parse as an int; a non-numeric value makes Integer.parseInt
                // throw NumberFormatException.
                searchResults = OneStore.getInstance().getAutoCompleteSuggestions(searchQuery, Integer.parseInt(resultLimit));
            }
        }

        // The cursor is created even with no results, so callers always get a cursor with the
        // "result" column for a matched URI.
        MatrixCursor cursor = new MatrixCursor(LOOKUP_DATA_COLUMNS);
        if (searchResults != null && !searchResults.isEmpty()) {
            for (String result : searchResults) {
                cursor.addRow(new Object [] {result});
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String result = null;

        switch (uriMatcher.match(uri)) {
            case LOOKUP_SEARCH_SUGGESTIONS:
                result = "vnd.android.cursor.dir/vnd.com.mirivio.android.tw.provider.lookup_search_suggestions";
                break;
        }

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
