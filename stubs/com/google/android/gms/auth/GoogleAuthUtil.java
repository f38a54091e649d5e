// Stand-in for the Google Play services class of the same name (not served at the version called): plain, no Google services.
// No token can be had without the services: getToken always throws.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        throw new GooglePlayServicesAvailabilityException(ConnectionResult.SERVICE_MISSING, "Google Play services are not available", null);
    }

    public static void clearToken(Context context, String token) {
    }
}
