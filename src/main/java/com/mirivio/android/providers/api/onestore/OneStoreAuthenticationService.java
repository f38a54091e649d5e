/*
 * Declares three authentication POST endpoints for Retrofit. Each method returns an unstarted Call
 * that the caller runs synchronously or asynchronously.
 */
package com.mirivio.android.providers.api.onestore;

import com.mirivio.android.providers.api.onestore.responses.AuthenticationTokenRequest;
import com.mirivio.android.providers.api.onestore.responses.DeviceAccessRequest;
import com.mirivio.android.providers.api.onestore.responses.DeviceAuth;
import com.mirivio.android.providers.api.onestore.responses.RefreshAccessTokenRequest;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface OneStoreAuthenticationService {
    /**
     * A relative path with no leading slash, so Retrofit resolves it against the base URL's path.
     */
    @POST("v1/auth/exchange")
    Call<SocialAuthResponse> sendAuthenticationToken(@Body AuthenticationTokenRequest accessTokenObject);

    @POST("v1/auth/device")
    Call<DeviceAuth> getDeviceAuthentication(@Body DeviceAccessRequest deviceAccessRequest);

    /**
     * The only endpoint with an explicit Authorization header; Retrofit sends the caller's string
     * exactly as given.
     */
    @POST("v1/auth/refresh")
    Call<DeviceAuth> refreshDeviceAuthentication(@Body RefreshAccessTokenRequest refreshAccessTokenRequest,
                                                 @Header("Authorization") String currentAccessToken);
}
