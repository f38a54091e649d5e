/*
 * Base of the analytics request bodies: each subclass adds its own fields, and Gson writes these
 * four inherited fields into the same JSON object next to them, under the keys given in
 * SerializedName. A field that is never set stays null.
 */
package com.garridex.readerlibrary.api.analytics;

import com.google.gson.annotations.SerializedName;

/**
 * The fields every analytics request carries.
 */
public abstract class AnalyticsRequest {
    @SerializedName("AffiliateName")
    private String mAffiliateName;
    @SerializedName("ApplicationVersion")
    private String mApplicationVersion;
    @SerializedName("PlatformId")
    private String mPlatformId;
    @SerializedName("SerialNumber")
    private String mSerialNumber;

    public void setAffilitateName(String affiliateName) {
        mAffiliateName = affiliateName;
    }

    public void setApplicationVersion(String applicationVersion) {
        mApplicationVersion = applicationVersion;
    }

    public void setPlatfomId(String platformId) {
        mPlatformId = platformId;
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }
}
