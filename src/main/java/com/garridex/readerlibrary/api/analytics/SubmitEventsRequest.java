/*
 * A Gson request body that carries analytics events under the JSON key "Events". Its getter
 * creates the list on first use, so callers can add events without setting a list first.
 */
package com.garridex.readerlibrary.api.analytics;

import com.google.gson.annotations.SerializedName;
import com.garridex.readerlibrary.analytics.AnalyticsEvent;

import java.util.ArrayList;
import java.util.List;

public class SubmitEventsRequest extends AnalyticsRequest {
    @SerializedName("Events")
    private List<AnalyticsEvent> mEvents;

    /**
     * This returns the same list instance on each call, so events added through it stay in the
     * request. A null set through setEvents is replaced with an empty list on the next read.
     */
    public List<AnalyticsEvent> getEvents() {
        if (mEvents == null) {
            mEvents = new ArrayList<>();
        }
        return mEvents;
    }

    public void setEvents(List<AnalyticsEvent> events) {
        mEvents = events;
    }
}
