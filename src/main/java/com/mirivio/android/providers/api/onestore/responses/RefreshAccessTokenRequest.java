package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the device authentication refresh call.
 */
public class RefreshAccessTokenRequest {
    @SerializedName("RefreshToken") String refreshToken;

    public RefreshAccessTokenRequest(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
