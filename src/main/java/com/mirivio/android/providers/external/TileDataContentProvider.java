/*
 * Serves home-screen tile data through a ContentProvider: query matches the URI to one of four
 * codes and returns tile rows, context-menu items or the set of allowed tile types. Tile rows come
 * from a lazily created TileDataDbProvider, then createCursorFromTileRows passes each row through
 * addRowToCursor. There a StringFiller parses the row's JSON, writes localized display text into
 * it, and the IntentFactory fills the intent columns. delete and a narrow insert go through
 * TileUpdater and then notify listeners; update is refused.
 */
package com.mirivio.android.providers.external;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.garridex.readerlibrary.external.TileDataContentContract;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.IntSet;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Price;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.koboflow.ContextMenuItemFactory;
import com.mirivio.android.koboflow.DefaultContextMenuItemFactory;
import com.mirivio.android.koboflow.DefaultIntentFactory;
import com.mirivio.android.koboflow.FlowFilter;
import com.mirivio.android.koboflow.IntentFactory;
import com.mirivio.android.koboflow.LoginPromptType;
import com.mirivio.android.koboflow.TileUpdater;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.TileDataDbProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.tasteprofile2014.TasteProfileCTA;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ReaderDateUtil;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TileDataContentProvider extends AbstractContentProvider {

	private static final String LOG_TAG = TileDataContentProvider.class.getSimpleName();	
	
	/**
	 * Codes 1 to 4 are shared by query and getType; any unmatched URI yields -1, which neither
	 * switch handles, so both return null.
	 */
	private static final UriMatcher uriMatcher = buildUriMatcher();
	
	/**
	 * Tile types allowed when the caller's source is anything other than the app package;
	 * getInclusions picks between this set and APP_INCLUSIONS.
	 */
	private static final IntSet TABLET_INCLUSIONS = new IntSet(new int[] {TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ, TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, TileDataContentContract.TILE_DATA_TYPE_RATE_REVIEW, TileDataContentContract.TILE_DATA_TYPE_RELATED_READS, TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS, TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST, TileDataContentContract.TILE_DATA_TYPE_STAT, TileDataContentContract.TILE_DATA_TYPE_POPULAR_REVIEW, TileDataContentContract.TILE_DATA_TYPE_SEARCH, TileDataContentContract.TILE_DATA_TYPE_POCKET_FTE, TileDataContentContract.TILE_DATA_TYPE_POCKET_LATEST_ITEM});
	private static final IntSet APP_INCLUSIONS = new IntSet(new int[] {TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ, TileDataContentContract.TILE_DATA_TYPE_RECENT_READ, TileDataContentContract.TILE_DATA_TYPE_RATE_REVIEW, TileDataContentContract.TILE_DATA_TYPE_RELATED_READS, TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS, TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST, TileDataContentContract.TILE_DATA_TYPE_AWARD, TileDataContentContract.TILE_DATA_TYPE_STAT, TileDataContentContract.TILE_DATA_TYPE_KOBO_NEWS, TileDataContentContract.TILE_DATA_TYPE_POPULAR_REVIEW, TileDataContentContract.TILE_DATA_TYPE_LOGIN_PROMPT, TileDataContentContract.TILE_DATA_TYPE_PULSE, TileDataContentContract.TILE_DATA_TYPE_FILTER, TileDataContentContract.TILE_DATA_TYPE_TASTE_PROFILE});
	/**
	 * Removed from the chosen inclusion set when the current user is a child.
	 */
	private static final int[] CHILD_EXCLUSIONS = new int[] {TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST, TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS, TileDataContentContract.TILE_DATA_TYPE_RELATED_READS, TileDataContentContract.TILE_DATA_TYPE_POCKET_FTE, TileDataContentContract.TILE_DATA_TYPE_TASTE_PROFILE};
	/**
	 * Removed from the chosen inclusion set when Application.IS_JAPAN_APP is set.
	 */
	private static final int[] RAKUTEN_EXCLUSIONS = new int[] {TileDataContentContract.TILE_DATA_TYPE_RATE_REVIEW, TileDataContentContract.TILE_DATA_TYPE_POPULAR_REVIEW, TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS, TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST};
	
	/**
	 * Column order fixes the row indices used in addRowToCursor: 1 is json, 2 intent, 3
	 * intent_type, 4 data_type, 7 data_id and 8 column_bias.
	 */
	private static final String[] TILE_DATA_COLUMNS = new String[] {
		"type",
		"json",
		"intent",
		"intent_type",
		"data_type",
		"date_stamp",
		"sort_class",
		"data_id",
		"column_bias",
	}; 
	private static final String[] TILE_CONTEXT_MENU_COLUMNS = new String[] {
		"title",
		"intent",
		"intent_type",
	};

	private static UriMatcher buildUriMatcher() {
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(TileDataContentContract.AUTHORITY, "tilelist_all", 1);
		matcher.addURI(TileDataContentContract.AUTHORITY, "tiledata", 2);
		matcher.addURI(TileDataContentContract.AUTHORITY, "context_menu", 3);
		matcher.addURI(TileDataContentContract.AUTHORITY, "tile_inclusions", 4);
		return matcher;
	}
	
	private IntentFactory defaultIntentFactory;
	private ContextMenuItemFactory defaultContextMenuItemFactory;
	private TileDataDbProvider database;
	
	/**
	 * Synchronized so concurrent first queries create a single TileDataDbProvider; the demo
	 * database and zip checks run before it is opened and only on that first call.
	 */
	private synchronized TileDataDbProvider getDatabase() {
		if (database == null) {
			DemoHelper.performDemoDatabaseCheckAndCopy();
			DemoHelper.performDemoZipCheckAndCopy();
			database = new TileDataDbProvider(getContext());
		}
		return database;
	}
	
	@Override
	protected void doOnCreate() {
		defaultIntentFactory = new DefaultIntentFactory();
		defaultContextMenuItemFactory = new DefaultContextMenuItemFactory();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		final int code = uriMatcher.match(uri);
		// Passed unchanged to the intent and context-menu factories; it is null when the URI has
		// no tracking_url parameter.
		final String trackingURL = uri.getQueryParameter("tracking_url");
		
		Cursor outCursor = null;

		switch(code) {
		case 1:
			final List<Object[]> tileRows = getDatabase().getRowsForAllTiles(selection, selectionArgs);
			outCursor = wrapTileRows(uri, tileRows, trackingURL);
			break;
		case 2:
			// The tiledata and context_menu cases need data_type and date as numbers; an absent or
			// non-numeric value makes parseInt or parseLong throw NumberFormatException out of
			// query.
			final int dataType = Integer.parseInt(uri.getQueryParameter("data_type"));
			final String dataId = uri.getQueryParameter("data_id");
			// Boolean.parseBoolean returns true only for "true" in any letter case, so an absent
			// use_date means false.
			final boolean useDate = Boolean.parseBoolean(uri.getQueryParameter("use_date"));
			final long date = Long.parseLong(uri.getQueryParameter("date"));
			
			final List<Object[]> singleTileRows = getDatabase().getRowsForTile(dataType, dataId, useDate, date);			
			outCursor = wrapTileRows(uri, singleTileRows, trackingURL);
			break;
		case 3:
			final int menuDataType = Integer.parseInt(uri.getQueryParameter("data_type"));
			final String menuDataId = uri.getQueryParameter("data_id");
			final long menuDate = Long.parseLong(uri.getQueryParameter("date"));
			final String intentUri = uri.getQueryParameter("intent");
			final int intentType = Integer.parseInt(uri.getQueryParameter("intent_type"));
			
			outCursor = getContextMenuItems(menuDataType, menuDataId, menuDate, intentUri, intentType, trackingURL);			
			break;
		case 4:
			// A null source makes getInclusions throw, since it calls equals on it.
			final String source = uri.getQueryParameter("source");
			outCursor = getInclusions(source);
			break;
		}

		return outCursor;
	}
	
	/**
	 * Builds a one-row, one-column cursor holding the allowed tile types for the caller, adjusted
	 * for child users and the Japan build.
	 */
	private Cursor getInclusions(final String source) {
		IntSet inclusions;
		if (source.equals("com.mirivio.android.tw")) {
			inclusions = APP_INCLUSIONS;
		} else {
			inclusions = TABLET_INCLUSIONS;
		}
		
		// The static sets are cloned before removal so the shared constants stay intact; when both
		// conditions hold, the second clone copies the already reduced set.
		if (UserProvider.getInstance().isUserChild()) {
			inclusions = inclusions.clone();
			inclusions.remove(CHILD_EXCLUSIONS);
		}
		
		if (Application.IS_JAPAN_APP) {
			inclusions = inclusions.clone();
			inclusions.remove(RAKUTEN_EXCLUSIONS); 
		}
		
		final MatrixCursor cursor = new MatrixCursor(new String[] { "Ints" });		
		// The column value is whatever IntSet.toString produces for the remaining types.
		cursor.addRow(new Object[] { inclusions.toString()}); 
		return cursor;
	}

	/**
	 * Copies each row returned by the context-menu factory into a cursor with the title, intent
	 * and intent_type columns, so each factory row must have three entries in that order.
	 */
	private Cursor getContextMenuItems(final int dataType, final String dataId, final long date, 
	        final String intentUri, final int intentType, final String trackingURL) {

		final MatrixCursor outCursor = new MatrixCursor(TILE_CONTEXT_MENU_COLUMNS);

		final List<Object[]> rows = getContextMenuItemFactory().getContextMenuItems(getContext(), dataType, dataId, date, intentUri, intentType, trackingURL);
		for (Object[] row : rows) {
			outCursor.addRow(row);
		}

		return outCursor;
	}

	/**
	 * Turn the database result set into a suitable intermediate result set then wrapped as a cursor.  
	 */
	protected Cursor wrapTileRows(final Uri uri, final List<Object[]> tileRows, final String trackingURL) {
		Cursor outCursor = null;

		// A null row list gives a null cursor rather than an empty one.
		if (tileRows != null) {
			final String source = uri.getQueryParameter("source");

			final IntentFactory intentFactory = getIntentFactory(source);

			outCursor = createCursorFromTileRows(tileRows, intentFactory, trackingURL);
		}
		return outCursor;
	}
	
	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		final int dataType = Integer.parseInt(uri.getQueryParameter("data_type"));
		final String dataId = uri.getQueryParameter("data_id");
		final long date = Long.parseLong(uri.getQueryParameter("date"));

		final TileUpdater updater = new TileUpdater(getContext());
		updater.deleteTile(dataType, dataId, date != 0, date);
		updater.notifyChanges(getContext());
		
		// Dismissing the taste-profile tile also stores a preference flag.
		if (dataType == TileDataContentContract.TILE_DATA_TYPE_TASTE_PROFILE) {
		    SettingsProvider.BooleanPrefs.SETTINGS_IS_TASTE_PROFILE_TILE_DISMISSED.put(true);
		}
		
		return 1;
	}

	/**
	 * The source argument is ignored here; subclasses can override this to choose a factory per
	 * caller.
	 */
	protected IntentFactory getIntentFactory(String source) {
		return defaultIntentFactory;
	}
	
	protected ContextMenuItemFactory getContextMenuItemFactory() {
		return defaultContextMenuItemFactory;
	}
	
	/**
	 * Given a set of result set rows, create a suitable cursor for use
	 */
	private Cursor createCursorFromTileRows(List<Object[]> tileRows, final IntentFactory intentFactory, final String trackingURL) {		
		// Each row's own failures are caught inside addRowToCursor, so a bad row is only logged
		// and skipped; this outer catch leaves outCursor null only if creating the cursor itself
		// fails.
		MatrixCursor outCursor = null;
		try {
			outCursor = new MatrixCursor(TILE_DATA_COLUMNS);
			
			for (Object[] row : tileRows) {
				addRowToCursor(row, outCursor, intentFactory, trackingURL);
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "Could not construct result cursor", e);
		}

		return outCursor;
	}

	/**
	 * Add a single row to the result cursor. if there is a type, we substitute some
	 * values into a template string to create the display text
	 */
	private void addRowToCursor(Object[] row, MatrixCursor outCursor, final IntentFactory intentFactory, final String trackingURL) {
		final Context context = getContext();			
		try {
			StringFiller filler = null;
			// data_type at index 4 must be an Integer and json at index 1 a String, or the cast
			// throws and the row is dropped.
			int dataType = (Integer)row[4];			
			String jsonString = (String)row[1];

			switch(dataType) {
			case TileDataContentContract.TILE_DATA_TYPE_CURRENT_READ:
				// Current reads get column_bias 0, then fall through on purpose to share the
				// recent-read text with TILE_DATA_TYPE_RECENT_READ; data_id at index 7 is used as
				// the content id for the price lookup.
				row[8] = 0;
			case TileDataContentContract.TILE_DATA_TYPE_RECENT_READ:
				filler = new StringFiller(jsonString).fillCurrentReadParams(context, (String)row[7]);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_RATE_REVIEW:				
				filler = new StringFiller(jsonString).fillRateReviewParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_RELATED_READS:
				filler = new StringFiller(jsonString).resourceStringParam(context, "extra_text", R.string.related_to);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_RECOMMENDATIONS:
				filler = new StringFiller(jsonString).resourceStringParam(context, "main_text", R.string.recommended_for_you);			
				break;
			case TileDataContentContract.TILE_DATA_TYPE_MERCH_LIST:
				filler = new StringFiller(jsonString).fillMerchListParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_AWARD:
				filler = new StringFiller(jsonString).fillAwardParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_STAT:
				filler = new StringFiller(jsonString).fillStatParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_KOBO_NEWS:
				filler = new StringFiller(jsonString).fillKoboNewsParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_POPULAR_REVIEW:
				filler = new StringFiller(jsonString).fillPopularReviewParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_LOGIN_PROMPT:
				filler = new StringFiller(jsonString).fillLoginPromptParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_PULSE:
				filler = new StringFiller(jsonString).fillPulseParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_FILTER:
				// Filter tiles get column_bias 100 before their text is filled.
				row[8] = 100;
				filler = new StringFiller(jsonString).fillFilterParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_AUTHOR_STACK:
				filler = new StringFiller(jsonString).fillAuthorStackParams(context);
				break;
			case TileDataContentContract.TILE_DATA_TYPE_TASTE_PROFILE:
			    filler = new StringFiller(jsonString).fillTasteProfileParams(context);
			    break;
			// Types with no case keep their JSON as stored.
			default:
			}
			
			if (filler != null) {
				row[1] = filler.toString();
			}		
			
			if (intentFactory != null) {
				// Runs after the JSON is filled, so the factory sees the localized text. The json
				// column is then replaced by whatever getAdditionalIntents returns.
				row[2] = intentFactory.getIntentUri(context, row, trackingURL);
				row[3] = intentFactory.getIntentType(context, row);
				row[1] = intentFactory.getAdditionalIntents(context, row, trackingURL);
			}

			outCursor.addRow(row);
		} catch(Exception e) {
			// Any exception, including malformed JSON from the StringFiller constructor, leaves
			// this row out of the cursor.
			Log.e(LOG_TAG, "Could not construct result row", e);
		}
	}

	@Override
	public String getType(final Uri uri) {
		String mimeType;
		switch (uriMatcher.match(uri)) {
		case 1:
			mimeType = "vnd.android.cursor.dir/vnd.com.mirivio.android.tw.provider.tiledata";
			break;
		case 2:
			mimeType = "vnd.android.cursor.item/vnd.com.mirivio.android.tw.provider.tiledata";
			break;
		case 3:
			mimeType = "vnd.android.cursor.dir/vnd.com.mirivio.android.tw.provider.context_menu";
			break;
		default:
			// The tile_inclusions URI (code 4) also gets no MIME type.
			mimeType = null;
			break;
		}
		return mimeType;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// Only the two fixed data_id values below are written; any other value changes nothing,
		// and the URI is returned as given in every case. A URI with no data_id throws here.
		final String dataId = uri.getQueryParameter("data_id");
		// only these two tiles may be inserted from outside
		if (dataId.equals("d6c7604f-d618-416f-a44e-bf833d30c6be")
				|| dataId.equals("78a1d6f3-21e7-4e35-bd9e-8cb16900275e")) {
			final TileUpdater updater = new TileUpdater(getContext());
			// The stored data_type, data_id and date_stamp come from the ContentValues, while the
			// replace selection uses the URI's data_id.
			updater.addOrReplaceTile(values.getAsInteger("data_type"), values.getAsString("data_id"), false,
					values.getAsLong("date_stamp"), values, "data_id = ? ", new String[] { dataId });
			updater.notifyChanges(getContext());
		}
		return uri;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Wraps one tile's JSON; each fill method writes display strings into it and returns this so
	 * calls can chain, and toString gives the rewritten JSON for the json column.
	 */
	private static class StringFiller {
		private JSONObject json;
		public StringFiller(String jsonString) throws JSONException {
			json = new JSONObject(jsonString);
		}

		@Override
		public String toString() {
			return json.toString();
		}
		
		public StringFiller fillAuthorStackParams(final Context context) throws JSONException {
			String title = json.optString("title_text");
			// title_text is read first and becomes the format argument of the related-read
			// extra_text line.
			resourceStringParam(context, "main_text", R.string.discover);	
			resourceStringParam(context, "extra_text", R.string.related_to_read, title);	
			return this;
		}
		
		public StringFiller fillTasteProfileParams(final Context context) throws JSONException {
		    int numTasteProfileQuestionsAnswered = json.optInt("num_taste_profile_questions_answered");
		    // The number of questions answered selects the call-to-action by ordinal; when
		    // fromOrdinal returns null, no text is added.
		    TasteProfileCTA cta = TasteProfileCTA.fromOrdinal(numTasteProfileQuestionsAnswered);
		    if (cta != null) {
    			resourceStringParam(context, "main_text", cta.getTileMainTextId());
    			resourceStringParam(context, "sub_text", cta.getTileSubTextId());
		    }
		    
		    return this;
		}

		public StringFiller fillCurrentReadParams(final Context context, final String contentId) throws JSONException {		
			boolean isNew = json.optBoolean("is_added");
			boolean isMagazine = json.optBoolean("is_magazine");
			
			// if it is not a magazine we can do some further custom string building
	
			if (!isMagazine) {
				boolean isPreview = json.optBoolean("is_preview");
				// preview readings don't have a 'days remaining' so just show price info if available and appropriate
				if (isPreview) {
					if (!Application.IS_JAPAN_APP) {
						priceParam(contentId, "quote_text");
					}
				} else if (!isNew) { // new additions do not get a time remaining string
					remainingTimeParam("extra_text");
				}
			}			
			return this;
		}
		
		public StringFiller fillRateReviewParams(final Context context) throws JSONException {
			// getBoolean and getInt throw when a key is missing, which drops the row.
			boolean showRating = json.getBoolean("show_rating");
			int rating = json.getInt("rating");			
			final boolean hasReview = json.getBoolean("show_quote");
	
			// With no rating yet, or neither a rating nor a review shown, main_text shows reading
			// progress instead. For example showRating true, rating 0 and no review gives progress
			// in main_text and rate_it in extra_text.
			if ((showRating && (rating == 0)) || (!showRating && !hasReview)) {
				progressParam(context, "main_text");
			} else {				
				// Picks rated-and-reviewed, reviewed only, or rated only from the two flags.
				resourceStringParam(context, "main_text", hasReview ? showRating ? R.string.you_rated_and_reviewed : R.string.you_reviewed : R.string.you_rated);
			}

			if (!hasReview) {
				// Without a review, extra_text prompts for an action; with one, the review date
				// goes in date_text instead.
				resourceStringParam(context, "extra_text", (rating == 0) && showRating ? R.string.rate_it : R.string.review_it);
			} else {
				dateStampParam("date_text");
			}

			return this;
		}	
		
		public StringFiller fillAwardParams(final Context context) throws JSONException {
			resourceStringParam(context, "main_text", R.string.you_received_an_award);
			dateStampParam("date_text");
			// Failure to resolve the award is caught locally, so main_text and date_text set above
			// stay even when extra_text and image_key are not added.
			String achievementId = json.getString("achievement_id");
			try {
				AwardType type = AwardType.fromAchievementId(achievementId);
				String name = context.getString(type.getNameId());
				String badgeKey = Cache.getResourceImageCacheKey(type.getLargeImageId());
				json.put("extra_text", name);
				json.put("image_key", badgeKey);
			} catch (Exception e) {
				Log.e(TileDataContentProvider.class.getSimpleName(), "Could not get award type for this tile.", e);
			}
			
			return this;
		}
		
		public StringFiller fillStatParams(final Context context) throws JSONException {
			// the data id has the form "year.month"
			String[] components = json.getString("data_id").split("\\.");
			int year = Integer.parseInt(components[0]);
			int month = Integer.parseInt(components[1]);
			
			String monthName = DateUtil.getMonthName(month);		
			resourceStringParam(context, "main_text", DateUtil.isCurrentMonth(year, month) ? R.string.reading_stats_current : R.string.reading_stats_past, monthName);
			
			int booksRead = json.optInt("books_finished");
			// The JSON value times 1000 is divided by DateUtil.MILLISECONDS_IN_HOUR and rounded
			// up, so a quotient of 1.5 becomes 2 and any positive time counts as at least one
			// hour.
			int hoursRead = (int)Math.ceil(json.optLong("reading_time") * 1000.0 / DateUtil.MILLISECONDS_IN_HOUR);
			
			StringBuilder statsString = new StringBuilder();
			// With both counts positive sub_text has two lines joined by a newline; with only one
			// it has that single line; with neither it is an empty string.
			if (booksRead > 0) {				
				statsString.append(context.getResources().getQuantityString(R.plurals.books, booksRead, booksRead));
				if (hoursRead > 0) {
					statsString.append("\n");
				}
			}
			
			if (hoursRead > 0) {
				statsString.append(context.getResources().getQuantityString(R.plurals.hours, hoursRead, hoursRead));
			} 
			
			json.put("sub_text", statsString.toString());

			dateStampParam("date_text");
			return this;
		}
		
		public StringFiller fillKoboNewsParams(final Context context) throws JSONException {
			dateStampParam("date_text");
			json.put("main_text", context.getString(R.string.kobo_news));
			return this;
		}
		
		public StringFiller fillMerchListParams(final Context context) throws JSONException {
			String merchListId = json.getString("merch_list_id");
			// Only these two merch list ids get a title; any other list keeps the main_text it
			// already has.
			if ("abcdefff-ffff-ffff-ffff-fffffffffffa".equals(merchListId)) {
				resourceStringParam(context, "main_text", R.string.recommended_new_releases);	
			} else if ("abcdefff-ffff-ffff-ffff-ffffffffffff".equals(merchListId)) {
				resourceStringParam(context, "main_text", R.string.recommended_top_50);	
			}  
			return this;
		}
		
		public StringFiller fillPopularReviewParams(final Context context) throws JSONException {
			resourceStringParam(context, "header_text", R.string.popular_review);
			dateStampParam("date_text");
			String authorName = json.optString("author_text");
			// An empty or absent author_text is left as it was instead of being formatted into the
			// review-by line.
			if (!TextUtils.isEmpty(authorName)) {
				resourceStringParam(context, "author_text", R.string.review_by, authorName);
			}
			return this;
		}
		
		public StringFiller fillLoginPromptParams(final Context context) throws JSONException {
			String typeName = json.getString("login_prompt_type");
			// valueOf throws IllegalArgumentException for an unknown name, which drops the row.
			LoginPromptType type = LoginPromptType.valueOf(typeName);
			resourceStringParam(context, "main_text", type.getMessage());
			resourceStringParam(context, "sub_text", type.getCallToAction());			
			// color_band holds the resolved color value, not the resource id.
			json.put("color_band", context.getResources().getColor(type.getColorResource()));
			json.put("image_key", Cache.getResourceImageCacheKey(type.getIcon()));
			return this;
		}
		
		public StringFiller fillPulseParams(final Context context) throws JSONException {
			// getString throws if author_text is absent, so a pulse row without it is dropped.
			String authorName = json.getString("author_text");
			resourceStringParam(context, "author_text", R.string.replied_to_your_note, authorName);
			dateStampParam("date_text");
			return this;
		}
		
		public StringFiller fillFilterParams(final Context context) throws JSONException {
			StringBuilder filterOptions = new StringBuilder();
			// The ALL entry comes first and the loop starts at index 1, so the first declared
			// constant is not appended a second time; the result is joined by semicolons, as in
			// "A;B;C".
			filterOptions.append(context.getString(FlowFilter.ALL.getDisplayString()));			
			FlowFilter[] values = FlowFilter.values();
			for (int i = 1 ; i < values.length; ++i) {
				filterOptions.append(";").append(context.getString(values[i].getDisplayString()));
			}
			json.put("filter_options", filterOptions.toString());
			return this;
		}

		public StringFiller progressParam(final Context context, final String progressParam) throws JSONException {
			// A finished book shows the finished string; otherwise book_progress is scaled and
			// truncated, so 0.456 becomes 45.
			boolean isRead = json.getBoolean("is_read");
			if (isRead) {
				resourceStringParam(context, progressParam, R.string.finished); 
			}
			else {
				double progress = json.getDouble("book_progress");
				int bookProgress = (int)(progress * 100);
				resourceStringParam(context, progressParam, R.string.progress_read, bookProgress);
			}
			return this;
		}
		
		public StringFiller remainingTimeParam(final String remainingTimeParam) throws JSONException {
			// Defaults to true, so a tile with no is_read flag gets no remaining-time text.
			boolean isRead = json.optBoolean("is_read", true);
			if (!isRead) {
				// Missing hour or day counts are passed on as -1.
				int hoursToGo = json.optInt("hrs_to_go", -1);
				int daysToGo = json.optInt("days_to_go", -1);	
				
				String timeRemainingText = ReaderDateUtil.INSTANCE.getTimeRemainingText(hoursToGo, daysToGo, false);
				json.put(remainingTimeParam, timeRemainingText);
			}            

			return this;
		}

		public StringFiller dateStampParam(final String dateStampParam) throws JSONException {
			long date = json.optLong("raw_date");
			// A raw_date of 0 or none leaves the date field unset. Dates on another day than the
			// device calendar's today show as a date; same-day dates show as a short time.
			if (date != 0) {
				GregorianCalendar today = DateUtil.getDeviceCalendar();
				
				String formattedDate;
				
				if (DateUtil.isDifferentDay(date, today)) { // Date format 
					formattedDate = DateUtil.getFormattedTimeAndDateString(date, SimpleDateFormat.getDateInstance()); 
				} else {
					formattedDate = DateUtil.getFormattedTimeAndDateString(date, SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT)); 
				}
				json.put(dateStampParam, formattedDate);				
			}
			return this;
		}

		/**
		 * The param argument is not used; the price always goes into quote_text, and nothing is
		 * written when the content id has no price.
		 */
		protected void priceParam(final String contentId, final String param) throws JSONException {
			Price price = PriceProvider.getInstance().getPriceByContentId(contentId);
			if (price != null) {
				// DeviceFactory decides whether the love display string is allowed; otherwise the
				// default display string is used.
				if (DeviceFactory.INSTANCE.allowKoboLovePrice(price)) {
					json.put("quote_text", price.getLoveDisplayString());
				} else {
					json.put("quote_text", price.getDefaultDisplayString());
				}
			}
		}

		/**
		 * Formats the resource string with the given arguments through Context.getString and
		 * stores it under param, replacing any earlier value.
		 */
		private StringFiller resourceStringParam(final Context context, final String param, final int resId, final Object... formatArgs) throws JSONException {
			json.put(param, context.getString(resId, formatArgs));
			return this;
		}
	}
}
