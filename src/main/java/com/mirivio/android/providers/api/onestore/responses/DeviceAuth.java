/*
 * Token set from device authentication, holding access and refresh tokens, their type and the user
 * key. Gson fills it from the @SerializedName keys, or callers build it through the four-argument
 * constructor; no method here changes it afterwards.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

public class DeviceAuth {
    @SerializedName("AccessToken") String accessToken;
    @SerializedName("TokenType") String tokenType;
    @SerializedName("RefreshToken") String refreshToken;
    @SerializedName("UserKey") String userKey;

    /**
     * No-argument constructor that Gson can use; fields stay null until deserialization sets them.
     */
    public DeviceAuth() {
    }

    public DeviceAuth(String accessToken, String tokenType, String refreshToken, String userKey) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.userKey = userKey;
    }

    @Override
    public String toString() {
        // Prints each field on its own tab-indented line; null fields appear as the text null.
        StringBuilder out = new StringBuilder();
        out.append("DeviceAuth [\n")
           .append("\tAccessToken = ")         .append(accessToken)        .append(",\n")
           .append("\tTokenType = ")           .append(tokenType)          .append(",\n")
           .append("\tRefreshToken = ")        .append(refreshToken)       .append(",\n")
           .append("\tUserKey = ")             .append(userKey)            .append("\n]");
        return out.toString();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserKey() {
        return userKey;
    }
}
