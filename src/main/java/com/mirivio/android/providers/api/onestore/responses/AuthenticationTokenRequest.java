/*
 * Request body, serialized by Gson through the @SerializedName keys, that carries an auth token
 * and a provider name along with app and device identity read when the object is built.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.Application;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.Base64;

public class AuthenticationTokenRequest {
    private static final String LONG_TERM_TOKEN_TYPE = "token";

    @SerializedName("AffiliateName") String affiliateName = Application.AFFILIATE;
    @SerializedName("DeviceId") String deviceId = SaxLiveContentProvider.getInstance().getDeviceId(false);
    @SerializedName("AppVersion") String appVersion = Application.APPLICATION_VERSION;
    @SerializedName("PlatformId") String platformId = Application.PLATFORM_ID;

    @SerializedName("ClientKey") String clientKey;
    @SerializedName("TokenType") String tokenType;
    @SerializedName("Token") String token;
    @SerializedName("Provider") String provider;

    public AuthenticationTokenRequest(String token, String provider, boolean isLongTermToken) {
        this.token = token;
        // Field initializers run before the constructor body, so platformId is already set here;
        // ClientKey is its Base64-encoded bytes.
        this.clientKey = Base64.encodeBytes(platformId.getBytes());
        this.provider = provider;
        // Otherwise TokenType stays null.
        if(isLongTermToken) {
            this.tokenType = LONG_TERM_TOKEN_TYPE;
        }
    }
}
