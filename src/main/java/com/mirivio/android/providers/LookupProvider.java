/*
 * Answers user lookups. It builds Wikipedia web search URLs, sends Wikipedia API searches through
 * the shared LiveContentRepository, and fetches Japanese search suggestions through a Retrofit
 * service. The Wikipedia language comes from the device locale. Each lookup method catches its
 * exceptions and returns null or an empty list instead of throwing.
 */
package com.mirivio.android.providers;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.APISearchResult;
import com.mirivio.android.providers.api.APIMisc;
import com.mirivio.android.providers.api.shortcovers.APIRequest;
import com.mirivio.android.providers.responsehandlers.JsonResponseReader;
import com.mirivio.android.providers.responsehandlers.WikipediaSearchResponseHandler;
import com.mirivio.android.search.AutoCompleteConverter;
import com.mirivio.android.search.JapaneseAutoCompleteService;
import com.mirivio.android.util.Helper;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Singleton. Building it calls LiveContentRepository.getInstance, which also creates that
 * repository's shared HTTP client.
 */
public class LookupProvider {
    private static LookupProvider instance = null;
    private static final String LOG_TAG = LookupProvider.class.getSimpleName();

    private final LiveContentRepository live;

    public static synchronized LookupProvider getInstance() {
        if (instance == null) {
            instance = new LookupProvider();
        }
        return instance;
    }

    private LookupProvider() {
        live = LiveContentRepository.getInstance();
    }

    /**
     * Encodes the query and puts the locale's language into the host, so language fr gives
     * fr.wikipedia.org. Returns null if encoding or formatting throws.
     */
    public String getWikipediaWebSearchUrl(String searchEntry) {
        String url = null;
        try {
            String cleanQuery = Helper.encodeURL(searchEntry);
            url = String.format(Locale.US, "http://%s.wikipedia.org/w/index.php?search=%s&go=Go", getLanguageCode(), cleanQuery);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not build url for google web search.", e);
        }
        return url;
    }

    /**
     * Create and send a Wikipedia Search request and return the converted result.
     *
     * @param searchEntry search string to send in the lookup
     * @return null if error
     */
    public APISearchResult makeWikipediaSearchRequest(String searchEntry) {
        APISearchResult wikipediaResult = null;
        try {
            String cleanQuery = Helper.encodeURL(searchEntry);
            APIRequest request = APIMisc.getInstance().createWikipediaRequest(cleanQuery, getLanguageCode());

            // A null stream means the device was offline or the request failed in
            // LiveContentRepository. It is logged and null is returned.
            InputStream instream = live.sendAPIRequest(request);

            if (instream == null) {
                Log.e(LOG_TAG, "WikipediaSearchRequest failed");
            } else {
                WikipediaSearchResponseHandler rHandler = new WikipediaSearchResponseHandler();
                // The JSON reader returns a general type, so the result is cast to
                // APISearchResult. A failed cast is caught below and yields null.
                wikipediaResult = (APISearchResult) new JsonResponseReader<>().handleResponse(rHandler, instream);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "WikipediaSearchRequest failed", e);
        }
        return wikipediaResult;
    }

    /**
     * Reads the language from the current resource configuration. An empty value falls back to
     * "en", the language of Locale.US.
     */
    private String getLanguageCode() {
        //Get the user's locale to find out which wikipedia language to search
        String languageCode = Application.getContext().getResources().getConfiguration().locale.getLanguage();
        if (TextUtils.isEmpty(languageCode)) {
            languageCode = Locale.US.getLanguage();
        }
        return languageCode;
    }

    /**
     * Builds a new Retrofit client on every call. Its converter factory returns
     * AutoCompleteConverter for both request and response bodies. The service's array result is
     * wrapped by Arrays.asList, which gives a fixed-size list. Any failure gives an empty list.
     */
    public List<String> getJapaneseSearchSuggestions(String searchTerm, String searchType) {
        try {
            final Converter.Factory converterFactory = new Converter.Factory() {
                @Override
                public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                    return new AutoCompleteConverter<>();
                }

                @Override
                public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
                    return new AutoCompleteConverter<>();
                }
            };
            Retrofit restAdapter = new Retrofit.Builder()
                    .baseUrl("http://api.suggest.search.rakuten.co.jp")
                    .addConverterFactory(converterFactory)
                    .build();
            // Retrofit creates the service implementation from the interface's annotations, so the
            // suggestion path and parameters are defined there.
            JapaneseAutoCompleteService service = restAdapter.create(JapaneseAutoCompleteService.class);
            return Arrays.asList(service.getAutoCompleteSuggestions(searchTerm, searchType));
        } catch (Exception e) {
            Log.e(LOG_TAG, "SearchSuggestionRequest failed", e);
            return Collections.emptyList();
        }
    }
}
