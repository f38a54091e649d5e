/*
 * Makes blocking Retrofit calls on the authentication service for device authentication, token
 * refresh and social sign-in. The device calls return the response body directly, and Retrofit
 * gives a null body for non-successful responses; IOExceptions reach the caller.
 * sendAuthenticationToken instead catches every exception and returns null. getSocialAuthResponse
 * handles a failed social sign-in: it parses the error body of a conflict response into a result
 * marked as conflicting, and returns null for any other failure.
 */
package com.mirivio.android.providers.api.onestore;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.providers.api.onestore.responses.AuthenticationTokenRequest;
import com.mirivio.android.providers.api.onestore.responses.DeviceAccessRequest;
import com.mirivio.android.providers.api.onestore.responses.DeviceAuth;
import com.mirivio.android.providers.api.onestore.responses.RefreshAccessTokenRequest;
import com.mirivio.android.providers.api.onestore.responses.SocialAuthResponse;
import com.mirivio.android.providers.api.onestore.retrofit.RetrofitFactory;

import java.io.IOException;

import retrofit2.Response;

final class AuthenticationSender {
    /**
     * Status code the server returns when the social identity collides with an existing account;
     * the error body still carries a SocialAuthResponse.
     */
    private static final int ACCOUNT_EXISTS_FOR_OTHER_IDENTITY_ERROR = 307;

    private final OneStoreAuthenticationService mAuthenticationService;

    AuthenticationSender(OneStoreAuthenticationService authenticationService) {
        mAuthenticationService = authenticationService;
    }

    DeviceAuth getDeviceAuthentication() throws IOException {
        Response<DeviceAuth> deviceAuthResponse = mAuthenticationService.getDeviceAuthentication(
                new DeviceAccessRequest()).execute();

        return deviceAuthResponse.body();
    }

    DeviceAuth refreshDeviceAuthentication(String refreshToken, String authHeaderValue) throws IOException {
        Response<DeviceAuth> deviceAuthResponse = mAuthenticationService.refreshDeviceAuthentication(
                new RefreshAccessTokenRequest(refreshToken), authHeaderValue).execute();

        return deviceAuthResponse.body();
    }

    SocialAuthResponse sendAuthenticationToken(String authToken, String socialProvider, boolean longTermToken) {
        SocialAuthResponse response = null;
        try {
            AuthenticationTokenRequest request = new AuthenticationTokenRequest(authToken, socialProvider, longTermToken);
            Response<SocialAuthResponse> socialAuthResponse = mAuthenticationService.sendAuthenticationToken(request).execute();
            response = getSocialAuthResponse(socialAuthResponse);
        } catch (Exception e) {
            Log.e(OneStore.class.getSimpleName(), "Exception while sending authentication token", e);
        }
        // Null when the call threw or failed with a status other than the conflict code.
        return response;
    }

    private SocialAuthResponse getSocialAuthResponse(Response<SocialAuthResponse> response) throws IOException {
        SocialAuthResponse socialAuthResponse = null;
        if (response.isSuccessful()) {
            socialAuthResponse = response.body();
        } else {
            int errorCode = response.code();
            Log.e(OneStore.class.getSimpleName(), "AuthenticationTokenRequest failed: " + errorCode);
            if (errorCode == ACCOUNT_EXISTS_FOR_OTHER_IDENTITY_ERROR) {
                // The error body is read as a string and parsed with the shared Gson instance,
                // because Retrofit only converts successful bodies.
                String responseBody = response.errorBody().string();
                socialAuthResponse = RetrofitFactory.BASIC_GSON.fromJson(responseBody, SocialAuthResponse.class);
                // Marks the parsed result so callers can tell a conflict from a normal successful
                // sign-in.
                socialAuthResponse.setHasConflict(true);
            }
        }
        return socialAuthResponse;
    }
}
