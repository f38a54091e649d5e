/*
 * Defines the contract for a tile-data provider. It holds base URIs for tile data, full tile
 * lists, deletion, per-tile context menus and inclusions, along with the column names, the
 * query-parameter keys and the keys used inside a tile's JSON. It also fixes integer codes for
 * sort classes, intent types and tile data types. Each static builder starts from one base URI and
 * appends parameters. data_type and date are written unconditionally where a builder uses them,
 * data_id only when non-null, and source and tracking_url only when non-empty.
 */
package com.garridex.readerlibrary.external;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class TileDataContentContract {
	public static final String PACKAGE_NAME = "com.mirivio.android.tw";
	/**
	 * Not final, but the five base URIs below take its value once, at class initialisation.
	 */
	public static String AUTHORITY = PACKAGE_NAME + ".providers.external.TileDataContentProvider";
	public static final String SCHEME = "content://";
	
	public static final String TILE_DATA_PATH = "tiledata";
	public static final String TILE_LIST_ALL_PATH = "tilelist_all";
	public static final String TILE_DELETE_PATH = "tile_delete";
	// The context menu provides additional items to show context menu for a specific tile.
	public static final String TILE_CONTEXT_MENU_PATH = "context_menu";
	// Inclusions specify which types of data are shown for specific sources. (e.g. MyBooks)
	public static final String TILE_INCLUSIONS_PATH = "tile_inclusions";
	
	public static final Uri TILE_DATA_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TILE_DATA_PATH);
	public static final Uri TILE_LIST_ALL_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TILE_LIST_ALL_PATH);
	public static final Uri TILE_DATA_DELETE_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TILE_DELETE_PATH);
	public static final Uri TILE_CONTEXT_MENU_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TILE_CONTEXT_MENU_PATH);
	public static final Uri TILE_INCLUSIONS_URI = Uri.parse(SCHEME + AUTHORITY + "/" + TILE_INCLUSIONS_PATH);
	
	// Columns that can be fetched from the tile list
	public static final String TILE_DATA_COLUMN_DATA_TYPE = "data_type";
	public static final String TILE_DATA_COLUMN_DATA_ID = "data_id";
	public static final String TILE_DATA_COLUMN_TYPE = "type";
	/**
	 * The keys inside this JSON value are the TILE_DATA_*_PARAM constants further down.
	 */
	public static final String TILE_DATA_COLUMN_JSON = "json";
	public static final String TILE_DATA_COLUMN_DATE_STAMP = "date_stamp";
	public static final String TILE_DATA_COLUMN_SORT_CLASS = "sort_class";
	public static final String TILE_DATA_COLUMN_COLUMN_BIAS = "column_bias";
	public static final String TILE_DATA_COLUMN_INTENT = "intent";
	/**
	 * This column carries one of the TILE_DATA_INTENT_TYPE_ codes.
	 */
	public static final String TILE_DATA_COLUMN_INTENT_TYPE = "intent_type";
	// The context menu outputs columns that should be displayed as an array of strings.
	// e.g. (title, intent, intent_type)
	public static final String TILE_CONTEXT_MENU_COLUMN_TITLE = "title";
	/**
	 * These hold the same strings as TILE_DATA_COLUMN_INTENT and TILE_DATA_COLUMN_INTENT_TYPE.
	 */
	public static final String TILE_CONTEXT_MENU_COLUMN_INTENT = "intent";
	public static final String TILE_CONTEXT_MENU_COLUMN_INTENT_TYPE = "intent_type";
	
	// Params that can be passed into the Uri.
	public static final String TILE_DATA_URI_PARAM_DATA_TYPE = "data_type";
	public static final String TILE_DATA_URI_PARAM_DATA_ID = "data_id";
	/**
	 * getTileDataUri writes date together with use_date even when the flag is false, so date is
	 * always present in that URI.
	 */
	public static final String TILE_DATA_URI_PARAM_DATE = "date";
	public static final String TILE_DATA_URI_PARAM_USE_DATE = "use_date";
	public static final String TILE_DATA_URI_PARAM_SOURCE = "source";
	/**
	 * The builders add tracking_url only when the value is non-empty.
	 */
	public static final String TILE_DATA_URI_PARAM_TRACKING_URL = "tracking_url";
	/**
	 * The value is an Intent serialised with Intent.toUri(Intent.URI_INTENT_SCHEME).
	 */
	public static final String TILE_DATA_URI_PARAM_INTENT = "intent";
	public static final String TILE_DATA_URI_PARAM_INTENT_TYPE = "intent_type";
	
	
	// Params to be used within the tile JSON
	public static final String TILE_DATA_COLOR_BAND_PARAM = "color_band";
	public static final String TILE_DATA_MAIN_TEXT_PARAM = "main_text";
	public static final String TILE_DATA_HEADER_TEXT_PARAM = "header_text";
	public static final String TILE_DATA_SUB_TEXT_PARAM = "sub_text";
	public static final String TILE_DATA_IMAGE_KEY_PARAM = "image_key";
	public static final String TILE_DATA_IMAGE_KEY_1_PARAM = "image_key_1";
	public static final String TILE_DATA_IMAGE_KEY_2_PARAM = "image_key_2";
	public static final String TILE_DATA_AUTHOR_TEXT_PARAM = "author_text";
	public static final String TILE_DATA_IMAGE_KEY_3_PARAM = "image_key_3";
	public static final String TILE_DATA_DATE_TEXT_PARAM = "date_text";	
	public static final String TILE_DATA_FOOTER_CLICK_INTENT_URI_PARAM = "footer_click_intent_uri";
	public static final String TILE_DATA_EXTRA_TEXT_PARAM = "extra_text";
	public static final String TILE_DATA_FILTER_OPTIONS_PARAM = "filter_options";
	public static final String TILE_DATA_FILTER_SELECTION_PARAM = "filter_selection";
	public static final String TILE_DATA_RATING_PARAM = "rating";
	public static final String TILE_DATA_SHOW_RATING_PARAM = "show_rating";
	public static final String TILE_DATA_QUOTE_TEXT_PARAM = "quote_text";	
	public static final String TILE_DATA_SHOW_QUOTE_PARAM = "show_quote";
	
	public static final String TILE_DATA_TITLE_TEXT_PARAM = "title_text";
	
	
	
	public static final String TILE_DATA_NUM_DOGEARS_PARAM = "num_dogears";
	public static final String TILE_DATA_NUM_HIGHLIGHTS_PARAM = "num_highlights";
	public static final String TILE_DATA_NUM_NOTES_PARAM = "num_notes";
	public static final String TILE_DATA_IS_PREVIEW_PARAM = "is_preview";
	public static final String TILE_DATA_BOOK_PROGRESS_PARAM = "book_progress";
	public static final String TILE_DATA_DOWNLOAD_STATUS_PARAM = "download_status";
	
	public static final String TILE_DATA_ID_CROWDCARE_MESSAGE = "78a1d6f3-21e7-4e35-bd9e-8cb16900275e";
	
	/**
	 * Named value -1 for the column_bias column.
	 */
	public static final int TILE_DATA_NO_COLUMN_BIAS_VALUE = -1;
	
	/**
	 * Codes for the sort_class column: 0, 1 and 100, which are not consecutive.
	 */
	public static final int SORT_CLASS_SEARCH = 0;
	public static final int SORT_CLASS_CURRENT_READ = 1;
	public static final int SORT_CLASS_BY_DATE = 100;
	
	/**
	 * Codes for intent_type, passed as intentType to getTileContextMenuUri.
	 */
	public static final int TILE_DATA_INTENT_TYPE_ACTIVITY = 0;
	public static final int TILE_DATA_INTENT_TYPE_BROADCAST = 1;
	
	// ************* Tile Data Types *************
	public static final int TILE_DATA_TYPE_CURRENT_READ = 0;
	public static final int TILE_DATA_TYPE_RECENT_READ = 1;
	public static final int TILE_DATA_TYPE_RATE_REVIEW = 2;
	public static final int TILE_DATA_TYPE_RELATED_READS = 3;
	public static final int TILE_DATA_TYPE_SEARCH = 4;
	@Deprecated
	public static final int TILE_DATA_TYPE_ODM = 5;
	@Deprecated
	public static final int TILE_DATA_TYPE_LIBRARY_UPDATE = 6;
	public static final int TILE_DATA_TYPE_RECOMMENDATIONS = 7;
	public static final int TILE_DATA_TYPE_MERCH_LIST = 8;
	public static final int TILE_DATA_TYPE_AWARD = 10;
	public static final int TILE_DATA_TYPE_STAT = 11;
	public static final int TILE_DATA_TYPE_KOBO_NEWS = 13;
	public static final int TILE_DATA_TYPE_POPULAR_REVIEW = 14;
	public static final int TILE_DATA_TYPE_LOGIN_PROMPT = 15;
	public static final int TILE_DATA_TYPE_PULSE = 16;
	public static final int TILE_DATA_TYPE_FILTER = 17;
	@Deprecated
	public static final int TILE_DATA_TYPE_STACK = 19;
	@Deprecated
	public static final int TILE_DATA_TYPE_AUTHOR_STACK = 20;
	public static final int TILE_DATA_TYPE_TASTE_PROFILE = 21;
	public static final int TILE_DATA_TYPE_LAUNCHER = 65;
	
	public static final int TILE_DATA_TYPE_POCKET_FTE = 50;
	public static final int TILE_DATA_TYPE_POCKET_LATEST_ITEM = 51;
	
	/**
	 * Lower bound for generic type codes; every specific code defined above, up to 65, is below
	 * it.
	 */
	public static final int TILE_DATA_TYPE_MIN_GENERIC = 100;
	// ***************************************
	
	// ************* Tile Inclusions Data Types *************
	@Deprecated
	public static final String TILE_DATA_STACK_ID = "stack_id";
	// ******************************************************
	
	
	
	public static Uri getTileListUri(String source, String trackingURL) {
		Uri.Builder uriBuilder = TILE_LIST_ALL_URI.buildUpon();
		if (!TextUtils.isEmpty(source)) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_SOURCE, source);
		}
		if (!TextUtils.isEmpty(trackingURL)) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_TRACKING_URL, trackingURL);
		}
		return uriBuilder.build();
	}
	
	/**
	 * Same rule for source; without one, the bare tile_inclusions URI comes back.
	 */
	public static Uri getInclusionsUri(String source) {
		Uri.Builder uriBuilder = TILE_INCLUSIONS_URI.buildUpon();
		if (!TextUtils.isEmpty(source)) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_SOURCE, source);
		}
		return uriBuilder.build();
	}
	
	/**
	 * Builds the Uri used to query tile data contents.
	 * 
	 * @param dataType -- Any value from this class prefixed by TILE_DATA_TYPE_
	 * @param dataId -- Any data ID that is optionally used as a query parameter to identify a specific tile.
	 * @param useDate -- flag telling whether the date in the next param should be used.
	 * @param date -- datetime stamp passed as a query parameter
	 * @param source -- source of the tile
	 * @param trackingUrl -- url to send any click actions to
	 * @return the tile data Uri
	 */
	public static Uri getTileDataUri(int dataType, String dataId, boolean useDate, long date, String source, String trackingUrl) {
		Uri.Builder uriBuilder = TILE_DATA_URI.buildUpon();
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATA_TYPE, Integer.toString(dataType));
		// Only null skips data_id; an empty string is still appended as data_id=, unlike source
		// below, which TextUtils.isEmpty filters.
		if (dataId != null) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATA_ID, dataId);
		}
		// use_date and date are both written even when useDate is false.
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_USE_DATE, Boolean.toString(useDate));
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATE, Long.toString(date));
		if (!TextUtils.isEmpty(source)) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_SOURCE, source);
		}
		if (!TextUtils.isEmpty(trackingUrl)) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_TRACKING_URL, trackingUrl);
		}
		
		return uriBuilder.build();
	}
	
	/**
	 * Carries the type, an optional id and the date, but no use_date flag, source or tracking URL.
	 */
	public static Uri getDeleteTileUri(int dataType, String dataId, long date) {
		Uri.Builder uriBuilder = TILE_DATA_DELETE_URI.buildUpon();
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATA_TYPE, Integer.toString(dataType));
		if (dataId != null) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATA_ID, dataId);
		}
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATE, Long.toString(date));
		return uriBuilder.build();
	}
	
	public static Uri getTileContextMenuUri(int dataType, String dataId, long date, Intent intent, int intentType, String trackingUrl) {
		Uri.Builder uriBuilder = TILE_CONTEXT_MENU_URI.buildUpon();
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATA_TYPE, Integer.toString(dataType));
		if (dataId != null) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATA_ID, dataId);
		}
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_DATE, Long.toString(date));
		// intent must be non-null because toUri is called on it. The resulting intent: string is
		// percent-encoded by appendQueryParameter, and Intent.parseUri with the same flag turns it
		// back into an Intent.
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_INTENT, intent.toUri(Intent.URI_INTENT_SCHEME));
		// intentType is sent as given; the defined codes are 0 for activity and 1 for broadcast,
		// but nothing here checks the range.
		uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_INTENT_TYPE, Integer.toString(intentType));
		// As in the other builders, an empty trackingUrl is omitted instead of being sent blank.
		if (!TextUtils.isEmpty(trackingUrl)) {
			uriBuilder.appendQueryParameter(TILE_DATA_URI_PARAM_TRACKING_URL, trackingUrl);
		}
		return uriBuilder.build();
	}
	
	
	
	
}
