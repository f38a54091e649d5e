/*
 * Builds the app's analytics events on top of the library's base factory. A lazily created
 * singleton supplies campaign attributes, which are read from settings once and then cached in a
 * static map. It also supplies an empty metrics map, a provider built from the application
 * context, and A/B test groups filtered down to those registered by TasteProfileABTests. Lookup
 * events get their name from the lookup type and carry the search term, content id and content
 * path as attributes.
 */
package com.mirivio.android.usertesting;

import com.garridex.readerlibrary.analytics.AbstractAnalyticsEventFactory;
import com.garridex.readerlibrary.analytics.AnalyticsEvent;
import com.garridex.readerlibrary.analytics.AnalyticsProvider;
import com.mirivio.android.Application;
import com.mirivio.android.lookup.AbsLookupActivity;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.usertesting.abtesting.TasteProfileABTests;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AnalyticsEventFactory extends AbstractAnalyticsEventFactory {

    private static AnalyticsEventFactory INSTANCE                = null;
    /**
     * Filled once by initDefaultAttributes and shared by every caller, so later changes to the
     * install campaign settings are not reflected in events.
     */
    private static Map<String, String>   DEFAULT_ATTRIBUTES      = null;

    private final AnalyticsProvider      provider                = new AnalyticsProvider(Application.getContext());

    private AnalyticsEventFactory() {
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one instance.
     */
    public synchronized static AnalyticsEventFactory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AnalyticsEventFactory();
        }
        return INSTANCE;
    }

    /**
     * The three campaign values are read from settings on the first call only; every later call
     * returns the same map object.
     */
    private synchronized Map<String, String> initDefaultAttributes() {
        if (DEFAULT_ATTRIBUTES == null) {
            DEFAULT_ATTRIBUTES = new HashMap<>();
            DEFAULT_ATTRIBUTES.put("CampaignName", SettingsProvider.StringPrefs.SETTINGS_INSTALL_CAMPAIGN.get());
            DEFAULT_ATTRIBUTES.put("CampaignSource", SettingsProvider.StringPrefs.SETTINGS_INSTALL_SOURCE.get());
            DEFAULT_ATTRIBUTES.put("CampaignMedium", SettingsProvider.StringPrefs.SETTINGS_INSTALL_MEDIUM.get());
        }
        return DEFAULT_ATTRIBUTES;
    }

    @Override
    protected Map<String, String> getDefaultAttributes() {
        initDefaultAttributes();
        return DEFAULT_ATTRIBUTES;
    }

    @Override
    protected Map<String, Integer> getDefaultMetrics() {
        return Collections.emptyMap();
    }

    @Override
    public AnalyticsProvider getAnalyticsProvider() {
        return provider;
    }

    @Override
    public Map<String, Integer> getCurrentTestGroups() {
        // Keeps only tests that are both registered and present in the base groups, e.g. base
        // {A:1, B:2} with registered [B, C] gives {B:2}.
        Map<String, Integer> allTestGroups = super.getCurrentTestGroups();
        Map<String, Integer> registeredTestGroups = new HashMap<>();
        Iterable<String> registeredTests = new ArrayList<>(
                TasteProfileABTests.getRegisteredTests());
        for (String key : registeredTests) {
            if (allTestGroups.containsKey(key)) {
                registeredTestGroups.put(key, allTestGroups.get(key));
            }
        }
        return registeredTestGroups;
    }

    public AnalyticsEvent newLookupEvent(String searchTerm, String contentId, AbsLookupActivity.LookupType type, String path) {
        AnalyticsEvent event = null;
        // The event name follows the lookup type, e.g. DICTIONARY_FULL gives
        // "EventType_ReadingViewLookupDictionaryFull".
        switch(type) {
            case WIKIPEDIA:
                event = createNewEvent("EventType_ReadingViewLookupWikipedia");
                break;
            case DICTIONARY:
                event = createNewEvent("EventType_ReadingViewLookupDictionary");
                break;
            case DICTIONARY_FULL:
                event = createNewEvent("EventType_ReadingViewLookupDictionaryFull");
                break;
        }
        // These attributes are added after the event is created, and contentId is stored under the
        // key "volumeId".
        event.getAttributes().put("searchTerm", searchTerm);
        event.getAttributes().put("volumeId", contentId);
        event.getAttributes().put("contentPath", path);
        return event;
    }

    /**
     * The name is passed through unchanged, so it becomes the event name as given.
     */
    public AnalyticsEvent newGenericEvent(String name) {
        return createNewEvent(name);
    }
}
