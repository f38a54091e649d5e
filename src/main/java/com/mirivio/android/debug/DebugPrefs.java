/*
 * Holds debug and test switches for the app in a private SharedPreferences file named DEBUG_PREFS,
 * shared through a lazily created singleton. Keys come from string resources resolved in the
 * constructor, so changing one of those resources changes which stored value is read; HD_SERVER
 * alone is a literal. Most getters return a boolean that defaults to false, so an unset option is
 * off. The rest read strings or numbers and fall back to a default when the value is missing or
 * invalid. Setters write with apply(), which updates the in-memory values at once and writes to
 * disk in the background.
 */
package com.mirivio.android.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

/**
 * A separately constructed instance reads and writes the same file as the singleton, because the
 * file name is fixed.
 */
public class DebugPrefs {

	/**
	 * Created on the first getInstance call; no shown code resets it.
	 */
	private static DebugPrefs instance;
    /**
     * A fixed literal rather than a resource string, so its key does not depend on the resources
     * of the context.
     */
    private final String HD_SERVER = "HD_SERVER";
    private final String STOP_BEING_A_KOBO_DEVICE_AND_NOT_ZEUES;
    private final String SHOW_HIGHLIGHT_RECTANGLES;
    private final String SHOW_PAGE_RECTANGLES;
    private final String SHOW_PAGE_CANDIDATE_RECTANGLES;
    private final String SHOW_TEXT_IMG_RECTANGLES;
    private final String ALLOW_REMOVE_ACCOUNT_KEY;
    private final String SHOULD_COPY_TEMP_DB_KEY;
    private final String TASTE_PROFILE_COUNTRY_KEY;
    private final String LAUNCH_TASTE_PROFILE_AS_NEW_USER_KEY;
    private final String SAVE_CHAPTER_HTML_KEY;
    private final String WIDGET_NO_SPOTLIGHT_VIEW;
    private final String FORCE_WIDGET_EMPTY_STATES;
    private final String FONT_DOWNLOAD_LANGUAGE;
    private final String FONT_USE_DEFAULTS;
    private final String FORCE_USE_INTERNAL_STORAGE;
    private final String NEWSFEED_CUSTOM_URL;
    private final String BLOCK_RATINGS;
    private final String MIMIC_3G;
    private final String NEWSFEED_NOTIFICATION_SPOOF_COUNT;
    private final String SHOW_GUIDED_READING_EDGES;
    private final String IS_CHILD;
    private final String IS_FNAC_SAMSUNG;
    private final String KOBOLOVE_MEMBERSHIP;
    private final String ONE_STORE_SLOT;
	/**
	 * Set once in the constructor; every getter and setter goes through it.
	 */
	private SharedPreferences prefs;
	private final String NATIVE_WEBVIEW;
	private final String FAIL_DOWNLOAD;
	private final String FAIL_DOWNLOAD_NO_SPACE;
	private final String ADD_DELAY_DURING_EPUB_DOWNLOAD;
	private final String ADD_DELAY_DURING_MAG_DOWNLOAD_INITIALIZATION;
	private final String ADD_DELAY_DURING_DRM_REQUEST;
	private final String SHOW_LIBRARY_SYNC_ERR_DIALOG;
	private final String SHOW_RAKUTEN_APP_DIALOG;
	private final String LOG_RETROFIT;
	private final String LOG_ANALYTICS;
	private final String BLOCK_FRICTIONLESS_RECOMMENDATIONS;
	private final String FRICTIONLESS_READING_START_PERCENTAGE;
	private final String FORCE_QUICK_BUY;
	private final String NUM_CURRENT_READS_TO_SHOW;
	private final String GET_USER_RATINGS_AND_REVIEWS_INTERVAL;
	private final String USER_PROFILE_SYNC_INTERVAL;
	private final String FORCE_KOBO_LOVE;
	private final String MANUAL_OS_SERVER;
	private final String CURRENT_DICTIONARY_DOWNLOAD_URL;
	private final String SETTINGS_SERVER_NAME;
	private final String FORCE_CREDIT_OFFER;
	private final String LOG_TAPLYTICS;
	private final String RAKUTEN_REWARD_AUTOMATIC_SIGNIN;
	private final String LOG_WHERE_STATEMENTS;
	private final String ARE_BOOKS_SUBSCRIBABLE;
	private final String IS_USER_SUBSCRIBER;
	private final String ARE_SUBS_AVAILABLE;
	private final String SUBS_OFFLINE_READING_LIMIT;
	private final String SUBS_DEFERRED_READING_LIMIT;
    private final String SUBS_SYNC_THRESHOLD;
	private final String OVERRIDE_API_RESPONSES;
	private final String DETECT_MEMORY_LEAKS;

    /**
     * Needs a context that can resolve these string resources; the assignment order does not
     * matter, since each key and the prefs handle depend only on the context.
     */
    public DebugPrefs(Context context) {
        STOP_BEING_A_KOBO_DEVICE_AND_NOT_ZEUES = context.getString(R.string.debug_option_stop_being_kobo_and_not_zeus);
    	SHOW_HIGHLIGHT_RECTANGLES = context.getString(R.string.debug_options_show_highlight_rectangles);
    	SHOW_PAGE_RECTANGLES = context.getString(R.string.debug_options_show_page_rect);
    	SHOW_PAGE_CANDIDATE_RECTANGLES = context.getString(R.string.debug_options_show_page_candidate_rect);
    	SHOW_TEXT_IMG_RECTANGLES = context.getString(R.string.debug_options_show_text_img_rect);
    	ALLOW_REMOVE_ACCOUNT_KEY = context.getString(R.string.debug_options_allow_remove_account);
        SHOULD_COPY_TEMP_DB_KEY = context.getString(R.string.debug_options_copy_db_reverse);
        TASTE_PROFILE_COUNTRY_KEY = context.getString(R.string.debug_options_taste_profile_country);
        LAUNCH_TASTE_PROFILE_AS_NEW_USER_KEY =
        		context.getString(R.string.debug_options_taste_profile_new_user);
    	SAVE_CHAPTER_HTML_KEY = context.getString(R.string.debug_options_save_chapter_html);
    	WIDGET_NO_SPOTLIGHT_VIEW = context.getString(R.string.debug_options_widget_no_spotlight_view);
    	FORCE_WIDGET_EMPTY_STATES = context.getString(R.string.debug_options_widget_force_empty_state);
    	FONT_DOWNLOAD_LANGUAGE = context.getString(R.string.debug_options_font_language);
    	FONT_USE_DEFAULTS = context.getString(R.string.debug_options_font_use_default);
        FORCE_USE_INTERNAL_STORAGE = context.getString(R.string.debug_options_force_use_internal_storage);
        NEWSFEED_CUSTOM_URL = context.getString(R.string.debug_options_newsfeed_custom_url);
        BLOCK_RATINGS = context.getString(R.string.debug_options_block_sending_rating_to_server);
        MIMIC_3G = context.getString(R.string.debug_options_mimic_3g);
        NEWSFEED_NOTIFICATION_SPOOF_COUNT = context.getString(R.string.debug_options_newsfeed_notify_count);
        SHOW_GUIDED_READING_EDGES = context.getString(R.string.debug_options_show_guided_reading_edges);
        IS_CHILD = context.getString(R.string.debug_options_impersonate_child);
        IS_FNAC_SAMSUNG = context.getString(R.string.debug_options_impersonate_fnac_samsung);
        KOBOLOVE_MEMBERSHIP = context.getString(R.string.debug_options_impersonate_kobolove_membership);
        ONE_STORE_SLOT = context.getString(R.string.page_settings_one_store_slot);
        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = context.getSharedPreferences("DEBUG_PREFS", Context.MODE_PRIVATE);
		NATIVE_WEBVIEW = context.getString(R.string.debug_options_use_native_webkit);
		FAIL_DOWNLOAD = context.getString(R.string.debug_options_fail_download);
		FAIL_DOWNLOAD_NO_SPACE = context.getString(R.string.debug_options_fail_download_no_space);
		ADD_DELAY_DURING_EPUB_DOWNLOAD = context.getString(R.string.debug_options_add_delay_during_epub_download);
		ADD_DELAY_DURING_MAG_DOWNLOAD_INITIALIZATION =
				context.getString(R.string.debug_options_add_delay_during_mag_download_initialization);
		ADD_DELAY_DURING_DRM_REQUEST = context.getString(R.string.debug_options_add_delay_during_drm_request);
		SHOW_LIBRARY_SYNC_ERR_DIALOG = context.getString(R.string.debug_options_show_library_sync_err_dialog);
		SHOW_RAKUTEN_APP_DIALOG = context.getString(R.string.debug_options_show_rakuten_app_dialog);
		LOG_RETROFIT = context.getString(R.string.debug_options_log_retrofit);
		LOG_ANALYTICS = context.getString(R.string.debug_options_log_analytics);
		BLOCK_FRICTIONLESS_RECOMMENDATIONS = context.getString(R.string.debug_options_frictionless_reading_block_content);
		FRICTIONLESS_READING_START_PERCENTAGE = context.getString(R.string.debug_options_frictionless_reading_set_start_percentage);
		FORCE_QUICK_BUY = context.getString(R.string.debug_options_force_quick_buy);
		NUM_CURRENT_READS_TO_SHOW = context.getString(R.string.debug_options_num_current_reads_to_show);
		GET_USER_RATINGS_AND_REVIEWS_INTERVAL = context.getString(R.string.debug_options_get_user_ratings_and_reviews_interval);
		USER_PROFILE_SYNC_INTERVAL = context.getString(R.string.debug_options_get_user_profile_interval);
		FORCE_KOBO_LOVE = context.getString(R.string.debug_options_force_kobo_love);
		MANUAL_OS_SERVER = context.getString(R.string.debug_options_manual_os_server);
		CURRENT_DICTIONARY_DOWNLOAD_URL = context.getString(R.string.debug_options_dictionary_override_current_download_url);
		SETTINGS_SERVER_NAME = context.getString(R.string.debug_options_server_name);
		FORCE_CREDIT_OFFER = context.getString(R.string.debug_options_force_credit_offer);
		LOG_TAPLYTICS = context.getString(R.string.debug_options_log_taplytics);
		RAKUTEN_REWARD_AUTOMATIC_SIGNIN = context.getString(R.string.debug_options_enable_rakuten_rewards_automatic_signin);
		LOG_WHERE_STATEMENTS = context.getString(R.string.page_settings_log_where_statements);
		ARE_BOOKS_SUBSCRIBABLE = context.getString(R.string.debug_options_make_books_subscribeable);
		IS_USER_SUBSCRIBER = context.getString(R.string.debug_options_is_subscriber);
		ARE_SUBS_AVAILABLE = context.getString(R.string.debug_options_are_subs_available);
		SUBS_OFFLINE_READING_LIMIT = context.getString(R.string.debug_options_subs_offline_reading_limit);
		SUBS_DEFERRED_READING_LIMIT = context.getString(R.string.debug_options_subs_deferred_reading_limit);
        SUBS_SYNC_THRESHOLD = context.getString(R.string.debug_options_subs_sync_threshold_days);
		OVERRIDE_API_RESPONSES = context.getString(R.string.debug_options_override_api_responses);
		DETECT_MEMORY_LEAKS = context.getString(R.string.debug_options_detect_memory_leaks);
    }

    /**
     * synchronized so two threads calling at once cannot each create an instance; built from the
     * application context rather than a caller's context.
     */
    public static synchronized DebugPrefs getInstance() {
		if (instance == null) {
			instance = new DebugPrefs(Application.getContext());
		}
		return instance;
	}

    /**
     * Like the other boolean switches here, returns false when the option has never been set.
     */
    public boolean stopBeingKoboDeviceAndNotZeus(){
        return prefs.getBoolean(STOP_BEING_A_KOBO_DEVICE_AND_NOT_ZEUES, false);
    }

    public boolean useNativeWebview(){
    	return prefs.getBoolean(NATIVE_WEBVIEW, false);
	}
    
    public boolean failDownload() {
    	return prefs.getBoolean(FAIL_DOWNLOAD, false);
    }

	public boolean failDownloadNoSpace() {
		return prefs.getBoolean(FAIL_DOWNLOAD_NO_SPACE, false);
	}

	public boolean addDelayDuringEpubDownload() {
		return prefs.getBoolean(ADD_DELAY_DURING_EPUB_DOWNLOAD, false);
	}

	public boolean addDelayDuringDrmRequest() {
		return prefs.getBoolean(ADD_DELAY_DURING_DRM_REQUEST, false);
	}

	public boolean addDelayDuringMagDownloadInitialization() {
		return prefs.getBoolean(ADD_DELAY_DURING_MAG_DOWNLOAD_INITIALIZATION, false);
	}
    public boolean showHighlightRectangles(){
    	return prefs.getBoolean(SHOW_HIGHLIGHT_RECTANGLES, false);
    }
    
    public boolean showPageRectangles(){
    	return prefs.getBoolean(SHOW_PAGE_RECTANGLES, false);
    }
    
    public boolean showPageCandidateRectangles(){
    	return prefs.getBoolean(SHOW_PAGE_CANDIDATE_RECTANGLES, false);
    }
    
    public boolean showTextImgRectangles(){
    	return prefs.getBoolean(SHOW_TEXT_IMG_RECTANGLES, false);
    }

    public boolean allowRemoveAccount(){
        return prefs.getBoolean(ALLOW_REMOVE_ACCOUNT_KEY, false);
    }


	/**
	 * @param prefKey the pref key to find the minute string at
	 * @param defaultMillis the default value to return
	 * @return the value of the minute string pref from <code>prefKey</code> if valid, otherwise the value of <code>defaultMillis</code>
	 */
	private long getStringMinutePrefAsMillis(final String prefKey, final long defaultMillis) {
		// A missing pref reads as the empty string, which leaves the default in place.
		final String intervalPref = prefs.getString(prefKey, "");
		long result = defaultMillis;
		if (!TextUtils.isEmpty(intervalPref)) {
			try {
				final long prefIntervalMinutes = Long.parseLong(intervalPref);
				// Zero and negative minutes are ignored. Example: "15" gives 15 * 60000 = 900000
				// ms, while "0" or "-5" gives defaultMillis.
				if (prefIntervalMinutes > 0L) {
					Log.w("DebugPrefs", "using value from pref " + prefKey + "=" + intervalPref);
					result = prefIntervalMinutes * DateUtils.MINUTE_IN_MILLIS;
				}
			} catch (NumberFormatException e) {
				// Non-numeric text such as "abc" only logs a warning; the method still returns
				// defaultMillis.
				Log.w("DebugPrefs", "can't get value from pref " + prefKey + "=" + intervalPref + ". Using default value");
			}
		}
		return result;
	}

    public boolean shouldCopyTempDb() {
        return prefs.getBoolean(SHOULD_COPY_TEMP_DB_KEY, false);
    }

    /**
     * Returns null when unset, so callers must handle the no-override case.
     */
    public String getTasteProfileCountryCode() {
        return prefs.getString(TASTE_PROFILE_COUNTRY_KEY, null);
    }

    public boolean shouldLaunchTasteProfileAsNewUser() {
        return prefs.getBoolean(LAUNCH_TASTE_PROFILE_AS_NEW_USER_KEY, false);
    }

	public boolean shouldSaveChapterHtml() {
		return prefs.getBoolean(SAVE_CHAPTER_HTML_KEY, false);
	}

    public boolean shouldAvoidSpotlightViewInWidgets() {
        return prefs.getBoolean(WIDGET_NO_SPOTLIGHT_VIEW, false);
    }

	public boolean shouldForceWidgetEmptyStates() {
		return prefs.getBoolean(FORCE_WIDGET_EMPTY_STATES, false);
	}

    /**
     * Returns null when unset.
     */
    public String getFontDownloadLanguage() {
        return prefs.getString(FONT_DOWNLOAD_LANGUAGE, null);
    }

    public boolean shouldUseDefaultFonts(){
    	return prefs.getBoolean(FONT_USE_DEFAULTS, false);

    }

    public boolean shouldForceUseInternalStorage(){
    	return prefs.getBoolean(FORCE_USE_INTERNAL_STORAGE, false);

    }

    /**
     * Returns the empty string when unset rather than null.
     */
    public String getNewsFeedCustomUrl(){
    	return prefs.getString(NEWSFEED_CUSTOM_URL, "");
    }

    public boolean blockRatingToServer(){
        return prefs.getBoolean(BLOCK_RATINGS, false);
    }

    public boolean shouldMimic3G(){
        return prefs.getBoolean(MIMIC_3G, false);
    }

    public boolean showGuidedReadingEdges(){
        return prefs.getBoolean(SHOW_GUIDED_READING_EDGES, false);
    }

    public int getNewsfeedNotificationSpoofCount() {
		int result = 1;
    	try {
    		// Any parse failure, including an empty or non-numeric string, is swallowed and leaves
    		// 1; negative numbers are returned as parsed.
    		result = Integer.valueOf(prefs.getString(NEWSFEED_NOTIFICATION_SPOOF_COUNT, "1"));
		} catch (Exception e) {
		}
		return result;
    }

    public boolean isChildUser() {
    	return prefs.getBoolean(IS_CHILD, false);
    }

    public boolean isFnacSamsung() {
    	return prefs.getBoolean(IS_FNAC_SAMSUNG, false);
    }

	public boolean shouldShowRakutenAppDialog() {
		return prefs.getBoolean(SHOW_RAKUTEN_APP_DIALOG, false);
	}

	public boolean shouldLogAnalytics() {
		return prefs.getBoolean(LOG_ANALYTICS, false);
	}

	public boolean shouldBlockFrictionlessRecommendations() {
		return prefs.getBoolean(BLOCK_FRICTIONLESS_RECOMMENDATIONS, false);
	}

	/**
	 * Zero and positive values are accepted; negatives, unparsable text and an unset pref give 3.
	 * Example: "0" returns 0, "-1" returns 3, "x" logs an error and returns 3.
	 */
	public int getNumCurrentReadsToShow() {

		final String numCurrentReadsToShowString = prefs.getString(NUM_CURRENT_READS_TO_SHOW, "");

		final int defaultNumCurrentReadsToShow = 3;
		if (!TextUtils.isEmpty(numCurrentReadsToShowString)) {
			try {
				final int numCurrentReadsToShow = Integer.parseInt(numCurrentReadsToShowString);
				if (numCurrentReadsToShow >= 0) {
					Log.w("DebugPrefs", "using value from pref " + NUM_CURRENT_READS_TO_SHOW + "=" + numCurrentReadsToShowString);
					return numCurrentReadsToShow;
				}
			} catch (NumberFormatException e) {
				Log.e("DebugPrefs", "can't get value from pref " + NUM_CURRENT_READS_TO_SHOW + "=" + numCurrentReadsToShowString + ". Using default value");
			}
		}
		return defaultNumCurrentReadsToShow;
	}

	/**
	 * The default is one day, 86400000 ms; a positive minute value in the pref replaces it.
	 */
	public long getUserRatingsAndReviewsInterval() {
		return getStringMinutePrefAsMillis(
				GET_USER_RATINGS_AND_REVIEWS_INTERVAL,
				DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * The default is four hours, 4 * 3600000 = 14400000 ms.
	 */
	public long getUserProfileSyncInterval() {
		return getStringMinutePrefAsMillis(
				USER_PROFILE_SYNC_INTERVAL,
				DateUtils.HOUR_IN_MILLIS * 4);
	}
	public String getManualOSServer() {
		return prefs.getString(MANUAL_OS_SERVER, "");
	}
	/**
	 * apply() writes to disk in the background, but getManualOSServer sees the new value at once.
	 */
	public void setManualOSServer(final String osServerUrl) {
		prefs.edit().putString(MANUAL_OS_SERVER, osServerUrl).apply();
	}

	public String getCurrentDictionaryDownloadUrl() {
		return prefs.getString(CURRENT_DICTIONARY_DOWNLOAD_URL, null);
	}

	/**
	 * SharedPreferences treats putting null like removing the key, so
	 * getCurrentDictionaryDownloadUrl then returns its null default.
	 */
	public void clearCurrentDictionaryDownloadUrl() {
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString(CURRENT_DICTIONARY_DOWNLOAD_URL, null);
		edit.apply();
	}

	public String getServerName() {
		// The production server label from resources is the default, resolved on every call.
		String defaultServerName = Application.getContext().getString(R.string.page_settings_server_options_server_type_production);
		return prefs.getString(SETTINGS_SERVER_NAME, defaultServerName);
	}

	public void setServerName(final String serverName) {
		// Once stored, getServerName returns this value instead of the production default.
		prefs.edit().putString(SETTINGS_SERVER_NAME, serverName).apply();
	}
	
	public boolean shouldForceQuickBuy() {
		return prefs.getBoolean(FORCE_QUICK_BUY, false);
	}
	
	public boolean shouldLogWhereStatements() {
		return prefs.getBoolean(LOG_WHERE_STATEMENTS, false);
	}

	public boolean areSubsAvailable() {
		return prefs.getBoolean(ARE_SUBS_AVAILABLE, false);
	}
	/**
	 * Returns a string rather than a boolean; unset gives the server_value resource string.
	 */
	public String isUserSubscriber() { return prefs.getString(IS_USER_SUBSCRIBER,Application.getContext().getString(R.string.server_value)); }
	/**
	 * Same rule as isUserSubscriber: a string, with server_value when unset.
	 */
	public String areBooksSubscribeable() { return prefs.getString(ARE_BOOKS_SUBSCRIBABLE,Application.getContext().getString(R.string.server_value)); }


	public int getSubsOfflineReadingLimit() {
		// -1 when unset. The key must hold an int, because SharedPreferences throws
		// ClassCastException when a key was stored as another type.
		return prefs.getInt(SUBS_OFFLINE_READING_LIMIT, -1);
	}

	public int getSubsDeferredReadingLimit() {
		// -1 when unset, with the same int-only rule as the offline limit.
		return prefs.getInt(SUBS_DEFERRED_READING_LIMIT, -1);
	}

	public void setSubsOfflineReadingLimit(int limit) {
		// Stored with putInt to match the getInt read in getSubsOfflineReadingLimit.
		prefs.edit().putInt(SUBS_OFFLINE_READING_LIMIT, limit).apply();
	}

	public void setSubsDeferredReadingLimit(int limit) {
		prefs.edit().putInt(SUBS_DEFERRED_READING_LIMIT, limit).apply();
	}

    /**
     * Stored as a long; getSyncThreshold reads it with getLong, so both sides must keep that type.
     */
    public void setSyncThreshold(long limit) { prefs.edit().putLong(SUBS_SYNC_THRESHOLD, limit).apply();
    }

    /**
     * -1 when unset.
     */
    public long getSyncThreshold( ) { return prefs.getLong(SUBS_SYNC_THRESHOLD, -1);
    }

	public boolean shouldOverrideApiResponses() {
		return prefs.getBoolean(OVERRIDE_API_RESPONSES, false);
	}

	public boolean shouldDetectMemoryLeaks() {
		return prefs.getBoolean(DETECT_MEMORY_LEAKS, false);
	}

    /*HD downloader pref*/
    public void setHDServer(CharSequence server) {
        // server must not be null, since toString() is called on it; the value is stored as a
        // String.
        prefs.edit().putString(HD_SERVER, server.toString()).apply();
    }

    public String getHDServer() {
        // Returns "30" when nothing has been stored.
        return prefs.getString(HD_SERVER, "30");
    }

}
