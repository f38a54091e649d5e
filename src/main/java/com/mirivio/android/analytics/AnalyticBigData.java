package com.mirivio.android.analytics;

import java.util.Map;
import java.util.Set;

/**
 * An event or page view that is also sent to the app's own analytics service ("big data"): its
 * name there, its fixed attributes and the attributes each report must carry.
 */
public interface AnalyticBigData {

    String getBigDataName();

    Map<String, String> getBigDataAttributes();

    Set<String> getRequiredBigDataAttributes();
}
