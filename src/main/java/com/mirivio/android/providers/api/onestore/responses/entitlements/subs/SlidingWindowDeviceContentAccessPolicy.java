package com.mirivio.android.providers.api.onestore.responses.entitlements.subs;

import com.google.gson.annotations.SerializedName;

/**
 * How many subscription books may be read offline, and how often the device must sync to keep
 * reading them.
 */
public final class SlidingWindowDeviceContentAccessPolicy {

    @SerializedName("DeferredReadingLimit")
    public Integer mDeferredReadingLimit;

    @SerializedName("OfflineReadingLimit")
    public Integer mOfflineReadingLimit;

    @SerializedName("SyncSpecifications")
    public SyncSpecification mSyncSpecifications;
}
