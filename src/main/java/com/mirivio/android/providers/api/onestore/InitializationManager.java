/*
 * Process-wide singleton that holds the server's initialization document, which carries store page
 * URLs, templates and feature flags, and caches its raw JSON in shared preferences.
 * fetchInitializationResources decides between the network and the cache using the in-memory copy,
 * a one-day cache age and the stored app version. Every getter goes through
 * getInitializationResources, so reading any URL can trigger a blocking fetch. The JSON is parsed
 * twice: Gson builds the model, and org.json pulls out the free-books map, which the model does
 * not fill.
 */
package com.mirivio.android.providers.api.onestore;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.providers.api.onestore.responses.Initialization;
import com.mirivio.android.providers.api.onestore.responses.Resources;
import com.mirivio.android.util.FileUtil;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class InitializationManager {

    public static final String ACTION_INITIALIZATION_FETCHED = "ACTION_INITIALIZATION_FETCHED";

    private static final String TAG = "InitializationManager";
    private static final String INITIALIZATION_CACHE_KEY = "INITIALIZATION_CACHE_KEY";
    private static final String INITIALIZATION_CACHE_TIME_KEY = "INITIALIZATION_CACHE_TIME_KEY";
    private static final String INITIALIZATION_VERSION_KEY = "INITIALIZATION_VERSION_KEY";
    private static final String FREE_BOOKS_PAGE = "free_books_page";

    private static final InitializationManager INSTANCE = new InitializationManager();

    private Initialization initialization;

    public static InitializationManager getInstance() {
        return INSTANCE;
    }

    public void fetchInitializationResources(boolean force) {
        boolean appVersionChanged = false;
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME,
                0);
        String cachedAppVersion = prefs.getString(INITIALIZATION_VERSION_KEY, "");
        if (!TextUtils.equals(cachedAppVersion, Application.APPLICATION_VERSION)) {
            appVersionChanged = true;
        }

        // The network is considered only when nothing is in memory, a fetch is forced, or the app
        // version changed since the last cache write.
        if (initialization == null || force || appVersionChanged) {
            long cacheTime = prefs.getLong(INITIALIZATION_CACHE_TIME_KEY, 0);
            // The cache is stale after one day: written at 10:00, a call at 09:00 the next day is
            // 23 hours later and skips the network. A missing timestamp reads as 0, which always
            // counts as stale.
            if (force || DateUtils.DAY_IN_MILLIS + cacheTime < System.currentTimeMillis() || appVersionChanged) {
                try {
                    // Taken before the new document replaces the field, so the old flag can still
                    // be compared after the update.
                    boolean previousSubscriptionStatus = initialization != null && initialization.getResources() != null && initialization.getResources().kobo_subscriptions_enabled;
                    Response<ResponseBody> initializationResponse = OneStore.getInstance().getInitialization();
                    StringWriter writer = new StringWriter();
                    // The whole body is read into a string because the same text is both parsed
                    // and cached. The stream is closed in finally even if copying fails.
                    InputStream inputStream = initializationResponse.body().byteStream();
                    try {
                        IOUtils.copy(inputStream, writer);
                    } finally {
                        FileUtil.INSTANCE.closeStream(inputStream);
                    }
                    String json = writer.toString();
                    // Parsing comes before the preferences write, so a document that fails to
                    // parse neither replaces the cache nor sends the broadcast.
                    setInitializationFromJson(json);
                    prefs.edit()
                            .putString(INITIALIZATION_CACHE_KEY, json)
                            .putLong(INITIALIZATION_CACHE_TIME_KEY, System.currentTimeMillis())
                            .putString(INITIALIZATION_VERSION_KEY, Application.APPLICATION_VERSION)
                            .apply();
                    Intent intent = new Intent(ACTION_INITIALIZATION_FETCHED);
                    // Limiting the broadcast to this app's package keeps other apps from receiving
                    // it.
                    intent.setPackage(Application.getContext().getPackageName());
                    Application.getContext().sendBroadcast(intent);
                    notifySubscriptionChangeIfNeeded(previousSubscriptionStatus);
                } catch (Exception e) {
                    Log.e(TAG, "Error in fetching the initialization resources", e);
                }
            }
        }

        if (initialization == null) {
            // Fallback used when the cache was fresh or the fetch failed; if nothing was ever
            // cached, the json is null and the field stays null.
            setInitializationFromJson(prefs.getString(INITIALIZATION_CACHE_KEY, null));
        }
    }

    public void invalidateInitialization() {
        // With all three keys removed, the next fetch sees a null field and a cache time of 0, so
        // the day check passes and it goes to the network.
        initialization = null;
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME,
                0);
        prefs.edit()
                .remove(INITIALIZATION_CACHE_KEY)
                .remove(INITIALIZATION_CACHE_TIME_KEY)
                .remove(INITIALIZATION_VERSION_KEY)
                .apply();
    }

    private void setInitializationFromJson(String json) {
        // A null json leaves the current document in place.
        if (json != null) {
            Gson gson = new Gson();
            initialization = gson.fromJson(json, Initialization.class);
            initialization.getResources().setFreeBookUrls(parseFreeBookUrlsFromInitializationJson(json));
        }
    }

    private Map<String, String> parseFreeBookUrlsFromInitializationJson(String json) {
        Map<String, String> freeBooksMap = new HashMap<>();
        try {
            JSONObject responseJsonObject = new JSONObject(json);
            JSONObject resourcesObject = responseJsonObject.getJSONObject("Resources");
            JSONObject freeBooksPageJsonObject = resourcesObject.getJSONObject(FREE_BOOKS_PAGE);
            Iterator<String> keys = freeBooksPageJsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys are upper-cased so lookups do not depend on case, e.g. "en" is stored as
                // "EN".
                freeBooksMap.put(key.toUpperCase(Locale.US), freeBooksPageJsonObject.getString(key));
            }
        } catch (JSONException e) {
            // A missing Resources or free_books_page object leaves the map empty; any entries read
            // before an error are kept.
            Log.w(TAG, "Cannot parse initialization response to get free books map", e);
        }

        return freeBooksMap;
    }


    private Initialization getInitializationResources() {
        fetchInitializationResources(false);
        if (initialization == null) {
            // Callers always get an object back, even when neither the network nor the cache
            // produced a document.
            return new Initialization();
        }
        return initialization;
    }

    public String getBookDetailsUrl() {
        return getInitializationResources().getResources().book_detail_page;
    }

    public String getMagazineDetailsUrl() {
        return getInitializationResources().getResources().magazine_detail_page;
    }

    public String getBooksLandingPage() {
        return getInitializationResources().getResources().book_landing_page;
    }

    public String getMagazinesLandingPage() {
        return getInitializationResources().getResources().magazine_landing_page;
    }

    public String getPurchaseUrl() {
        return getInitializationResources().getResources().purchase_buy_templated;
    }

    public String getTop50Url() {
        return getInitializationResources().getResources().store_top50;
    }

    public String getNewReleasesUrl() {
        return getInitializationResources().getResources().store_newreleases;
    }

    public String getLovePointsRedemptionPageUrl() {
        return getInitializationResources().getResources().love_points_redemption_page;
    }

    public String getLoveDashboardPageUrl() {
        return getInitializationResources().getResources().love_dashboard_page;
    }

    public String getSocialAuthorizationHost() {
        return getInitializationResources().getResources().social_authorization_host;
    }

    public String getSocialHost() {
        return getInitializationResources().getResources().social_host;
    }

    public String getFreeBooksPageUrl(String culture) {
        return getInitializationResources().getResources().getFreeBooksPage(culture);
    }

    public String getNewAccountRegistrationPage() {
        return getInitializationResources().getResources().registration_page;
    }

    public boolean isKoboLoveEnabled() {
        return getInitializationResources().getResources().kobo_superpoints_enabled;
    }

    public boolean isKoboSubscriptionEnabled() {
        return getInitializationResources().getResources().kobo_subscriptions_enabled;
    }

    public String getWebstoreHome() {
        // Prefixes the configured store host with a secure scheme and leaves a literal {culture}
        // path segment for callers to substitute.
        return "https://" + getInitializationResources().getResources().store_host + "/{culture}/";
    }

    public String getSignInPage() {
        return getInitializationResources().getResources().sign_in_page;
    }

    public String getWebStoreSearch() {
        return getInitializationResources().getResources().store_search;
    }

    public String getPasswordRetrievalPage() {
        return getInitializationResources().getResources().password_retrieval_page;
    }

    public String getImageUrlTemplate() {
        Resources resources = getInitializationResources().getResources();
        // The quality-specific template is preferred and the plain one is used only when it is
        // absent.
        return resources.image_url_quality_template != null ? resources.image_url_quality_template : resources.image_url_template;
    }

    public String getSubscriptionPurchaseUrl() {
        return getInitializationResources().getResources().subs_purchase_buy_templated;
    }

    public String getSubsManagementPage() {
        return getInitializationResources().getResources().subs_management_page;
    }

    public String getSubsLandingPage() {
        return getInitializationResources().getResources().subs_landing_page;
    }

    private void notifySubscriptionChangeIfNeeded(boolean previousSubscriptionStatus) {
    }

}
