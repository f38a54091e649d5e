package com.mirivio.android.providers.api.onestore.responses.entitlements.subs;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.enums.IntervalUnitType;

/**
 * The sync interval of an access policy. The threshold is in milliseconds. The unit type is
 * transient: the policy adapter reads it from the "IntervalUnitType" string.
 */
public final class SyncSpecification {

    public transient IntervalUnitType mIntervalUnitType;

    @SerializedName("IntervalUnits")
    public Integer mIntervalUnits;

    @SerializedName("SyncThreshold")
    public Long mSyncThreshold;
}
