/*
 * Builds analytics events that carry a random UUID id and a timestamp, seeded with default
 * attributes and metrics supplied by the subclass and with the test groups the provider currently
 * has stored. Subclasses supply the provider and the defaults. createNewEvent copies each map into
 * a new HashMap before setting it on the event, so changing an event's maps leaves the default
 * maps unchanged.
 */
package com.garridex.readerlibrary.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractAnalyticsEventFactory {

    private static final String DEBUG_PREFIX = "Debug";
    /**
     * Z writes the zone as a numeric offset such as -0500, and Locale.US keeps the digits ASCII
     * whatever the device locale is.
     */
    private static final String ISO_8601_TIMESTAMP = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * SimpleDateFormat is not thread-safe, so each thread formats with its own instance instead of
     * sharing one across threads.
     */
    protected static final ThreadLocal<SimpleDateFormat> ISO_8601_TIMESTAMP_LOCAL = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat(ISO_8601_TIMESTAMP, Locale.US);
        }
    };

    public abstract AnalyticsProvider getAnalyticsProvider();

    protected abstract Map<String, String> getDefaultAttributes();

    protected abstract Map<String, Integer> getDefaultMetrics();

    /**
     * Rereads the stored test configurations on every call and maps each test id to its group id;
     * if two configurations share an id, the later one wins.
     */
    public Map<String, Integer> getCurrentTestGroups() {
        AnalyticsProvider provider = getAnalyticsProvider();
        List<TestConfiguration> testConfigurations = provider.getTestConfigurations();
        Map<String, Integer> testGroups = new HashMap<String, Integer>(testConfigurations.size());
        for (TestConfiguration testConfiguration : testConfigurations) {
            testGroups.put(testConfiguration.getId(), testConfiguration.getGroupId());
        }
        return testGroups;
    }

    protected AnalyticsEvent createNewEvent(String eventType) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.setId(UUID.randomUUID().toString());
        event.setTimestamp(ISO_8601_TIMESTAMP_LOCAL.get().format(new Date()));
        event.setEventType(eventType);

        Map<String, String> attributes = new HashMap<String, String>();
        attributes.putAll(getDefaultAttributes());
        event.setAttributes(attributes);

        Map<String, Integer> metrics = new HashMap<String, Integer>();
        metrics.putAll(getDefaultMetrics());
        event.setMetrics(metrics);

        Map<String, Integer> testGroups = new HashMap<String, Integer>();
        testGroups.putAll(getCurrentTestGroups());
        event.setTestGroups(testGroups);

        return event;
    }
}
