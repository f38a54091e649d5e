/*
 * Defines the URIs, column names and content-value keys for shelf data in an external provider.
 * Three base URIs are built once at class load. getShelfDataUri and getShelfBookListUri add one
 * percent-encoded shelf name as an extra path segment.
 */
package com.garridex.readerlibrary.external;

import android.net.Uri;

public final class ShelfDataContentContract {
	public static final String PACKAGE_NAME = "com.mirivio.android.tw";
	/**
	 * Not final, yet the URIs below are computed from its value at class initialisation; changing
	 * it afterwards does not affect them.
	 */
	public static String AUTHORITY = PACKAGE_NAME + ".providers.external.ShelfDataContentProvider";
	public static final String SCHEME = "content://";
	
	public static final String SHELF_LIST_ALL_PATH = "shelflist_all";
	public static final String SHELF_PATH = "shelf";
	public static final String SHELF_BOOLIST_PATH = "shelf_booklist";
	
	public static final Uri SHELF_LIST_ALL_URI = Uri.parse(SCHEME + AUTHORITY + "/" + SHELF_LIST_ALL_PATH);
	
	public static final Uri SHELF_URI = Uri.parse(SCHEME + AUTHORITY + "/" + SHELF_PATH);
	public static final Uri SHELF_BOOKLIST_URI = Uri.parse(SCHEME + AUTHORITY + "/" + SHELF_BOOLIST_PATH);
	
	public static final String SHELF_DATA_COLUMN_CREATE_DATE = "createDate";
	public static final String SHELF_DATA_COLUMN_LAST_MODIFIED = "lastModified";
	
	public static final String SHELF_DATA_NAME = "name";
	/**
	 * Keys for content values; list-valued ones such as volumeIds are single strings that use
	 * SHELF_DATA_DELIMITER between entries.
	 */
	public static final String SHELF_DATA_VALUE_VOLUMEIDS = "volumeIds";
	public static final String SHELF_DATA_VALUE_ADDED_BOOKS = "addedBooks";
	public static final String SHELF_DATA_VALUE_REMOVED_BOOKS = "removedBooks";
	public static final String SHELF_DATA_VALUE_NEW_NAME = "newName";
	
	// Separates the individual values when the content values include lists of data (e.g. volume ids)
	public static final String SHELF_DATA_DELIMITER = ",";
	
	
	
	/**
	 * Uri.encode escapes the name, so "Sci/Fi Faves" becomes .../shelf/Sci%2FFi%20Faves and stays
	 * one path segment instead of being split at the slash.
	 */
	public static Uri getShelfDataUri(String shelfName) {
		return Uri.parse(SHELF_URI + "/" + Uri.encode(shelfName));
	}
	
	/**
	 * Same encoded concatenation, placed under the shelf_booklist path.
	 */
	public static Uri getShelfBookListUri(String shelfName) {
		// Concatenates onto the string form of the base URI and parses the result again, exactly
		// as getShelfDataUri does.
		return Uri.parse(SHELF_BOOKLIST_URI + "/" + Uri.encode(shelfName));
	}
}
