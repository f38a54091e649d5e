package com.garridex.readerlibrary.analytics;

import java.util.List;
import java.util.Map;

/**
 * Storage of unsent events (JSON by event id) and test configurations (JSON by test name).
 */
public interface IAnalyticsDbProvider {
    List<String> getAnalyticsEvents();

    void saveAnalyticsEvent(String id, String data);

    void deleteAnalyticsEvents(List<String> ids);

    String getTestConfiguration(String test);

    void clearTestConfigurations();

    void saveTestConfigurations(Map<String, String> tests);

    List<String> getTestConfigurations();
}
