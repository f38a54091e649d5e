/*
 * Lazily created process-wide instance that turns long URLs into short ones, caching them in a map
 * that is guarded by its own lock. A call checks the cache first, then sends a GET to the shorten
 * path under the configured secure API server, with the long URL and format=txt as query
 * parameters. It reads the first line of a 200 answer, trims it and caches it. Failures are not
 * cached, so a later call for the same URL tries the server again.
 */
package com.mirivio.android.providers.bitly;

import android.net.Uri;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.providers.settings.SettingsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Shortens share links through the v3 "shorten" call (plain text answer) of the server the settings
 * name. Any failure
 * gives back the long URL, so a share always has a link. Results are kept for the process.
 */
public class Bitly {
    private static final String TAG = "Bitly";
    private static final String SHORTEN_PATH = "v3/shorten";
    private static Bitly instance;

    /**
     * Maps each long URL to its short URL; only successful results are added, and entries are
     * never removed.
     */
    private final Map<String, String> shortened = new HashMap<>();

    /**
     * Synchronized so that two threads calling this first cannot create two instances.
     */
    public static synchronized Bitly getInstance() {
        if (instance == null) {
            instance = new Bitly();
        }
        return instance;
    }

    public String shortenUrl(String longUrl) {
        // Null or empty input returns at once, without reaching the cache or the network.
        if (TextUtils.isEmpty(longUrl)) {
            return longUrl;
        }
        // The lock is held only for the lookup, so two callers missing the same URL can both fetch
        // it; the later put wins.
        synchronized (shortened) {
            String known = shortened.get(longUrl);
            if (known != null) {
                return known;
            }
        }
        HttpURLConnection connection = null;
        try {
            // The server address is concatenated directly with the path, so it must end with a
            // slash; appendQueryParameter encodes the long URL.
            String request = Uri.parse(SettingsHelper.getInstance().getApi5SecureServerAddress() + SHORTEN_PATH).buildUpon()
                    .appendQueryParameter("longUrl", longUrl)
                    .appendQueryParameter("format", "txt")
                    .build().toString();
            connection = (HttpURLConnection) new URL(request).openConnection();
            // Five-second connect and read limits bound how long a share waits before falling back
            // to the long URL.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String shortUrl = reader.readLine();
                reader.close();
                // readLine gives null for an empty body; isEmpty covers that case and an empty
                // first line.
                if (!TextUtils.isEmpty(shortUrl)) {
                    shortUrl = shortUrl.trim();
                    synchronized (shortened) {
                        shortened.put(longUrl, shortUrl);
                    }
                    return shortUrl;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not shorten " + longUrl, e);
        } finally {
            // Runs on every path, including the early return of a freshly shortened URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return longUrl;
    }
}
