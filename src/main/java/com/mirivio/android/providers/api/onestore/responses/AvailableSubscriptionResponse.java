package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.retrofit.RetrofitFactory;

/**
 * The book subscription the platform offers. AvailableSubscriptionResponseAdapter reads it from the
 * server's list; toString() and fromString() use the flat form below, which is what the cache
 * keeps.
 */
public class AvailableSubscriptionResponse {
    @SerializedName("SubscriptionId") public String mSubscriptionId;
    @SerializedName("CrossRevisionId") public String mSubscriptionCrossRevisionId;
    @SerializedName("TierId") public String mTierId;

    /**
     * Returns null for a null or unreadable string.
     */
    public static AvailableSubscriptionResponse fromString(String json) {
        try {
            return json == null ? null : RetrofitFactory.BASIC_GSON.fromJson(json, AvailableSubscriptionResponse.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return RetrofitFactory.BASIC_GSON.toJson(this);
    }
}
