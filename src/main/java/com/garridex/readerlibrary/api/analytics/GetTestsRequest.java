/*
 * Request body for fetching the user's tests, adding a TestKey to the shared fields.
 */
package com.garridex.readerlibrary.api.analytics;

import com.google.gson.annotations.SerializedName;

public class GetTestsRequest extends AnalyticsRequest {
    @SerializedName("TestKey")
    private String mTestKey;

    public void setTestKey(String testKey) {
        mTestKey = testKey;
    }
}
