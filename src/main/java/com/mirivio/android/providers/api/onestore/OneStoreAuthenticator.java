package com.mirivio.android.providers.api.onestore;

import com.garridex.readerlibrary.util.Log;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

class OneStoreAuthenticator implements Authenticator {
    private final static String TAG = "OneStoreAuthenticator";

    private final AuthenticationHandler mAuthenticationHandler;

    OneStoreAuthenticator(AuthenticationHandler authenticationHandler) {
        mAuthenticationHandler = authenticationHandler;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {

        // OkHttp calls this after a 401 response. Returning null stops retrying and passes the 401
        // to the caller.
        Log.i(TAG, "Authenticating for response: " + response);
        // Refresh the access token using a synchronous api request

        if (mAuthenticationHandler.isDeviceAuthInvalid()) {
            // The work here is blocking and runs on OkHttp's calling thread.
            mAuthenticationHandler.checkForDeviceAuth(true);
        }
        else {
            // try and refresh old token
            mAuthenticationHandler.deviceAuthExists(false);
            mAuthenticationHandler.refreshDeviceAuth();

            // if the refresh did not produce a device auth, authenticate again
            if (!mAuthenticationHandler.deviceAuthExists()) {
                 mAuthenticationHandler.checkForDeviceAuth(true);
            }
        }

        // The value is read after either branch so the new credentials are used. It must not be
        // null, because equals is called on it.
        String authHeader = OneStore.getInstance().getAuthHeaderValue();

        // Add new header to rejected request and retry it; give up if the header did not change
        if (authHeader.equals(response.request().header("Authorization"))) {
            // An unchanged header would fail the same way again. Returning null here prevents an
            // endless retry loop.
            return null;
        } else {
            Request newRequest = response.request().newBuilder()
                    .header("Authorization", authHeader)
                    .build();
            Log.d(TAG, "Re-trying request: " + newRequest.method() + " " + newRequest.url() + "\n" + newRequest.headers().toString());
            return newRequest;
        }
    }
}
