/*
 * Builds HTTP GET requests wrapped in APIRequest for two outside sources: a Wikipedia article
 * query and a news feed. Each builder creates a fresh HttpGet and tags the request with its own
 * log name. Nothing is sent here.
 */
package com.mirivio.android.providers.api;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.api.shortcovers.APIRequest;
import com.mirivio.android.tw.R;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;

public class APIMisc {
    /**
     * Formatted with two %s slots, the language code first and then the search entry; each %%
     * becomes a literal percent sign in the URI.
     */
    private static final String WIKIPEDIA_SEARCH_URI_FORMAT = "http://%s.wikipedia.org/w/api.php?action=query&format=json&prop=info%%7crevisions&inprop=url&rvprop=content&rvsection=0&redirects&rvparse&titles=%s";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String LOG_TAG_KOBO_NEWS = "KoboNewsRequest";
    private static final String WIKIPEDIA_USER_AGENT_STRING = "Reader/" + Application.APPLICATION_VERSION + " (http://www.reader.example/android)";
    private static final String LOG_TAG_WIKIPEDIA = "WikipediaSearchRequest";

    private static APIMisc instance;

    /**
     * Lazily creates the one instance; it is synchronized so concurrent first calls cannot build
     * two.
     */
    public static synchronized APIMisc getInstance() {
        if (instance == null) {
            instance = new APIMisc();
        }
        return instance;
    }

    private APIMisc() {}

    public APIRequest createWikipediaRequest(String searchEntry, String languageCode) {
        String uri = String.format(Locale.US, WIKIPEDIA_SEARCH_URI_FORMAT, languageCode, searchEntry);
        HttpGet httpRequest = new HttpGet(uri);
        httpRequest.addHeader(HEADER_USER_AGENT, WIKIPEDIA_USER_AGENT_STRING);
        return new APIRequest(httpRequest, LOG_TAG_WIKIPEDIA);
    }

    public APIRequest createKoboNewsRequest() {
        String baseUri = Application.getContext().getString(R.string.rss_news_feed_uri);
        String debugUri = DebugPrefs.getInstance().getNewsFeedCustomUrl();
        // A non-empty debug URL replaces the resource value. The path and result limit are then
        // appended to whichever base is used, e.g. base B gives
        // B/feeds/posts/default?max-results=25.
        if (!TextUtils.isEmpty(debugUri)) {
            baseUri = debugUri;
        }
        String uri = baseUri + "/feeds/posts/default?max-results=25";
        Log.i(LOG_TAG_KOBO_NEWS, "uri: " + uri);
        HttpGet httpRequest = new HttpGet(uri);
        return new APIRequest(httpRequest, LOG_TAG_KOBO_NEWS);
    }
}
