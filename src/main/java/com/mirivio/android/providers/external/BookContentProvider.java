/*
 * Serves a read-only content provider that answers queries on bookstatus/<volume id> URIs with a
 * one-row cursor of status flags. query matches the URI, takes the last path segment and hands it
 * to getBookStatus. getBookStatus gathers the local content and library item from
 * SaxLiveContentProvider, the free check from PriceProvider, library membership from
 * EntitlementsDbProvider and the download status, then writes them as string booleans. Every write
 * operation throws.
 */
package com.mirivio.android.providers.external;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;

public class BookContentProvider extends AbstractContentProvider {
	public static String AUTHORITY = "com.mirivio.android.tw.providers.external.BookContentProvider";	
	
	/**
	 * Built once when the class loads, using the value AUTHORITY has at that moment; reassigning
	 * the non-final AUTHORITY later does not change what this matcher accepts.
	 */
	private static final UriMatcher uriMatcher = buildUriMatcher();
	
	/**
	 * Column order must match the row array built in getBookStatus; each flag column holds the
	 * string "true" or "false", not a number.
	 */
	private static final String[] BOOK_STATUS_COLUMNS = new String[] {
		BaseColumns._ID, 
		"in_library", 
		"is_preview",
		"is_purchased",
		"is_not_monetized",
		"is_downloading"
	};
	
	//status of a book in library and if the user has purchased the book
	private static final int BOOK_STATUS = 1;	

	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = AUTHORITY;
		// The wildcard matches exactly one segment, so .../bookstatus/abc matches with volume id
		// abc, while a bare bookstatus path or one with extra segments gives NO_MATCH.
		final String pathSegment = "bookstatus" + "/*";
		matcher.addURI(authority, pathSegment, BOOK_STATUS);
		return matcher;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		switch (uriMatcher.match(uri)) {
			case BOOK_STATUS: {
				String volID = uri.getLastPathSegment();
				if(TextUtils.isEmpty(volID)) {
					throw new IllegalArgumentException("Volumn ID must be provided for the Uri: " + uri);
				}
				
				try {
					return getBookStatus(volID);
				} catch (Exception e) {
					return null;					
				}
			}					
		}
		
		// Unmatched URIs also get null.
		return null;
	}

	private Cursor getBookStatus(String volID) {
		SaxLiveContentProvider liveProvider = SaxLiveContentProvider.getInstance();
		Content content = liveProvider.getLocalContent(volID); 
		
		LibraryItem<Content> libraryItem = liveProvider.getLibraryItem(content);
		
		PriceProvider priceProvider = PriceProvider.getInstance();		
		//a free volume is not monetized
		boolean isNotMonetized = priceProvider.isFree(volID);
		// Without a library item, both flags default to false.
		boolean isPreview = libraryItem != null && libraryItem.isPreview();
		boolean isPurchased = libraryItem != null && libraryItem.isPurchased();
		MatrixCursor mc = null;
		
		// Without local content no row is built and the method returns null rather than an empty
		// cursor.
		if(content != null) {
			boolean inLibrary =  EntitlementsDbProvider.getInstance().isInLibrary(content.getId());
			DownloadStatus downloadStatus = liveProvider.getDownloadStatus(volID);
			boolean isDownloading = true;
			// A null status counts like a finished or unqueued download, so isDownloading is true
			// only for a known download that is still active.
			if(downloadStatus ==  null || downloadStatus.isCompleteOrNotInQueue()) {
				isDownloading = false;
			}
			
			mc = new MatrixCursor(BOOK_STATUS_COLUMNS);
			Object[] rows = {content.getId(), Boolean.toString(inLibrary), Boolean.toString(isPreview), Boolean.toString(isPurchased), Boolean.toString(isNotMonetized), Boolean.toString(isDownloading)};
			mc.addRow(rows);
		}
		
		return mc;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
			case BOOK_STATUS: {
				// Item type, since each matched URI names one volume and yields at most one row.
				return "vnd.android.cursor.item/vnd.com.mirivio.android.tw.provider.bookstatus";
			}
		}
		
		return null;
		
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider is read-only, so insert, delete and update all throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
