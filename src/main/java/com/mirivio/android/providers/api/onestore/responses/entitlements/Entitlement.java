package com.mirivio.android.providers.api.onestore.responses.entitlements;

import com.google.gson.annotations.SerializedName;

/**
 * Fields shared by every entitlement. The dates are transient: the entitlement adapters read them
 * from the "Created" and "LastModified" strings.
 */
public abstract class Entitlement {

    @SerializedName("Id")
    public String mId;

    @SerializedName("IsLocked")
    public Boolean mIsLocked;

    public transient Long mDateCreated;
    public transient Long mDateLastModified;
}
