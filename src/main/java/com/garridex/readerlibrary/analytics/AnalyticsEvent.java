/*
 * Holds one analytics event, written to and read from JSON by Gson under the capitalised keys in
 * each SerializedName, so the event store and the server see those names. Besides the attributes,
 * only the id has a getter; the timestamp, type, metrics and test groups are set here and read
 * back only through serialization.
 */
package com.garridex.readerlibrary.analytics;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * One tracked event, stored and sent as JSON.
 */
public class AnalyticsEvent {
    @SerializedName("Id")
    private String mId;
    @SerializedName("Timestamp")
    private String mTimestamp;
    @SerializedName("EventType")
    private String mEventType;
    @SerializedName("Attributes")
    private Map<String, String> mAttributes;
    @SerializedName("Metrics")
    private Map<String, Integer> mMetrics;
    @SerializedName("TestGroups")
    private Map<String, Integer> mTestGroups;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public void setEventType(String eventType) {
        mEventType = eventType;
    }

    /**
     * Never null, so callers can put attributes straight in.
     */
    public Map<String, String> getAttributes() {
        // Created on first use, and created again after a setAttributes(null).
        if (mAttributes == null) {
            mAttributes = new HashMap<String, String>();
        }
        return mAttributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        mAttributes = attributes;
    }

    public void setMetrics(Map<String, Integer> metrics) {
        mMetrics = metrics;
    }

    public void setTestGroups(Map<String, Integer> testGroups) {
        mTestGroups = testGroups;
    }
}
