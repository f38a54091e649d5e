package com.garridex.readerlibrary.api.analytics;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The ids of the events the server took, and of those it refused with the reason for each.
 */
public class SubmitEventsResponse {
    @SerializedName("AcceptedEvents")
    private List<String> mAcceptedEvents;
    @SerializedName("RejectedEvents")
    private Map<String, String> mRejectedEvents;

    public List<String> getAcceptedEvents() {
        if (mAcceptedEvents == null) {
            mAcceptedEvents = new ArrayList<String>();
        }
        return mAcceptedEvents;
    }

    public Map<String, String> getRejectedEvents() {
        if (mRejectedEvents == null) {
            mRejectedEvents = new HashMap<String, String>();
        }
        return mRejectedEvents;
    }
}
