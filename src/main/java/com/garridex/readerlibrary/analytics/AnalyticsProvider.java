/*
 * Stores analytics events and test configurations as Gson JSON strings in an analytics database
 * provider, and keeps the server's test key in a private shared-preferences file. Events are saved
 * under their id, so the manager can delete them using the ids in a server response. Test
 * configurations are keyed by name and replaced as a set by setTestConfigurations.
 */
package com.garridex.readerlibrary.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garridex.readerlibrary.db.analytics.AnalyticsDbProvider;
import com.garridex.readerlibrary.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsProvider {
    private static final String TAG = "AnalyticsProvider";

    private IAnalyticsDbProvider mDb;

    private static final String PREFERENCE_FILE = "kobo.analytics.prefs";
    private static final String TEST_KEY = "TEST_KEY";

    private SharedPreferences mPrefs;

    public AnalyticsProvider(Context context) {
        mDb = new AnalyticsDbProvider(context);
        mPrefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Decodes every stored event. A malformed entry makes Gson throw JsonSyntaxException to the
     * caller; during a sync this ends the run through the manager's catch.
     */
    public List<AnalyticsEvent> getUnsentEvents() {
        List<String> results = mDb.getAnalyticsEvents();

        List<AnalyticsEvent> events = new ArrayList<AnalyticsEvent>(results.size());
        for (String result : results) {
            Gson gson = new Gson();
            AnalyticsEvent event = gson.fromJson(result, AnalyticsEvent.class);
            events.add(event);
        }
        return events;
    }

    public void removeEvents(List<String> eventIds) {
        mDb.deleteAnalyticsEvents(eventIds);
    }

    /**
     * Uses the event id as the database key, which is the value the server later reports as
     * accepted or rejected.
     */
    public void saveAnalyticsEvent(AnalyticsEvent event) {
        String uniqueKey = event.getId();
        Gson gson = new Gson();
        String json = gson.toJson(event);

        mDb.saveAnalyticsEvent(uniqueKey, json);
    }

    /**
     * Returns null when the stored JSON cannot be parsed; the manager treats that the same as a
     * missing entry and refetches from the server.
     */
    public TestConfiguration getTestConfiguration(String name) {
        String testValue = mDb.getTestConfiguration(name);

        Gson gson = new Gson();
        TestConfiguration value = null;
        try {
            value = gson.fromJson(testValue, TestConfiguration.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Error in reading TestConfiguration from Database", e);
        }
        return value;
    }

    /**
     * Null until the first successful fetch stores one; the null is sent to the server as is.
     */
    public String getTestKey() {
        return mPrefs.getString(TEST_KEY, null);
    }

    public void setTestKey(String testKey) {
        // commit writes synchronously, so the key is saved before the configurations are replaced
        // in the next step of the caller.
        mPrefs.edit().putString(TEST_KEY, testKey).commit();
    }

    /**
     * Clears the table first so that tests missing from the new set do not remain; if two
     * configurations share a name, the later one is the one stored.
     */
    public void setTestConfigurations(Collection<TestConfiguration> values) {
        mDb.clearTestConfigurations();

        Map<String, String> nameToJson = new HashMap<String, String>();
        Gson gson = new Gson();
        for (TestConfiguration testConfiguration : values) {
            String json = gson.toJson(testConfiguration);
            nameToJson.put(testConfiguration.getName(), json);
        }

        mDb.saveTestConfigurations(nameToJson);
    }

    public List<TestConfiguration> getTestConfigurations() {
        List<String> testConfigurations = mDb.getTestConfigurations();
        List<TestConfiguration> configurations = new ArrayList<TestConfiguration>(testConfigurations.size());
        Gson gson = new Gson();
        for (String testConfiguration : testConfigurations) {
            TestConfiguration configuration = gson.fromJson(testConfiguration, TestConfiguration.class);
            configurations.add(configuration);
        }
        return configurations;
    }
}
