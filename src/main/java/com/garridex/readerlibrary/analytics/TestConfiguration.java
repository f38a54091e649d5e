package com.garridex.readerlibrary.analytics;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A user test (A/B test) the server has put this user in: the test, the group within it and the
 * variables that group gets. Expires is in milliseconds since 1970; 0 never expires.
 */
public class TestConfiguration {
    @SerializedName("Id")
    private String mId;
    @SerializedName("Name")
    private String mName;
    @SerializedName("GroupId")
    private int mGroupId;
    @SerializedName("Variables")
    private Map<String, String> mVariables;
    @SerializedName("Expires")
    private long mExpires;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getGroupId() {
        return mGroupId;
    }

    public Map<String, String> getVariables() {
        if (mVariables == null) {
            mVariables = new HashMap<String, String>();
        }
        return mVariables;
    }

    /**
     * False for a configuration with no id or one that has expired; the test is then fetched again.
     */
    public boolean isValid() {
        return mId != null && mId.length() > 0 && (mExpires == 0 || mExpires > System.currentTimeMillis());
    }
}
