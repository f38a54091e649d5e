package com.garridex.readerlibrary.api.analytics;

import com.google.gson.annotations.SerializedName;
import com.garridex.readerlibrary.analytics.TestConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The tests the user is in, by test name, and the key that names this set of tests.
 */
public class GetTestsResponse {
    public enum GetTestsRequestResult {
        Success,
        Failure
    }

    @SerializedName("Result")
    private GetTestsRequestResult mResult;
    @SerializedName("TestKey")
    private String mTestKey;
    @SerializedName("Tests")
    private Map<String, TestConfiguration> mTests;

    public GetTestsRequestResult getResult() {
        return mResult;
    }

    public String getTestKey() {
        return mTestKey;
    }

    public Map<String, TestConfiguration> getTests() {
        if (mTests == null) {
            mTests = new HashMap<String, TestConfiguration>();
        }
        return mTests;
    }
}
