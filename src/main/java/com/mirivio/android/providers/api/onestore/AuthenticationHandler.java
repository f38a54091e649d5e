/*
 * Keeps the device's access and refresh tokens in memory and mirrors them in the app's shared
 * preferences, so a saved device authentication survives restarts. getDeviceAuth is the main
 * entry: it runs checkForDeviceAuth, which fetches a new authentication when none is stored or
 * when the stored one was made for a different anonymous/signed-in state, then optionally
 * refreshes it. Every successful fetch or refresh goes through saveDeviceAuthToPrefs and then
 * loadDeviceAuthFromPrefs, so the in-memory fields always come from what was just written. A
 * persisted refresh flag is read at construction and cleared on each save.
 */
package com.mirivio.android.providers.api.onestore;

import android.content.SharedPreferences;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.responses.DeviceAuth;

final class AuthenticationHandler {
    private static final String DEVICE_AUTH_TOKEN_KEY = "DEVICE_AUTH_TOKEN_KEY";
    private static final String DEVICE_AUTH_TOKEN_TYPE_KEY = "DEVICE_AUTH_TOKEN_TYPE_KEY";
    private static final String DEVICE_AUTH_REFRESH_TOKEN_KEY = "DEVICE_AUTH_REFRESH_TOKEN_KEY";
    private static final String DEVICE_AUTH_USER_KEY_KEY = "DEVICE_AUTH_USER_KEY_KEY";
    private static final String DEVICE_AUTH_IS_ANONYMOUS_KEY = "DEVICE_AUTH_IS_ANONYMOUS_KEY";
    private static final String DEVICE_AUTH_EXISTS_KEY = "DEVICE_AUTH_EXISTS_KEY";
    private static final String REFRESH_AUTH_TOKEN_KEY = "REFRESH_AUTH_TOKEN_KEY";

    private DeviceAuth mDeviceAuth;
    private boolean deviceAuthExists;
    private boolean isDeviceAuthAnonymous;
    /**
     * Overwritten in the constructor by the persisted flag, so this initial value is replaced on
     * every construction.
     */
    private boolean needsToRefreshAuth = true;


    AuthenticationHandler() {
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME,
                0);
        // A missing key reads as false, so on first use the stored authentication is loaded. When
        // the flag is set, nothing is loaded here and deviceAuthExists stays false until
        // checkForDeviceAuth reads preferences.
        needsToRefreshAuth = prefs.getBoolean(REFRESH_AUTH_TOKEN_KEY, false);
        if (!needsToRefreshAuth) {
            loadDeviceAuthFromPrefs(prefs);
        }
    }

    void refreshDeviceAuth() {
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME,
                0);

        DeviceAuth newDeviceAuth;

        try {
            newDeviceAuth = OneStore.getInstance().refreshDeviceAuthentication(mDeviceAuth.getRefreshToken());

            // A null body leaves the current tokens and flags untouched.
            if(newDeviceAuth == null) {
                return;
            }
        } catch (Exception e){
            // Clearing the in-memory flag first means the forced checkForDeviceAuth(true) fetches
            // a brand-new device authentication instead of reusing the tokens that failed to
            // refresh.
            deviceAuthExists = false;
            checkForDeviceAuth(true);
            return;
        }

        saveDeviceAuthToPrefs(prefs, newDeviceAuth);
        // Reloading after the save works because apply() updates the in-memory preferences
        // immediately, even though the disk write is asynchronous.
        loadDeviceAuthFromPrefs(prefs);
    }

    void loadDeviceAuthFromPrefs(SharedPreferences prefs) {
        deviceAuthExists = prefs.getBoolean(DEVICE_AUTH_EXISTS_KEY, false);
        if (deviceAuthExists) {
            // Any of these strings can be null if its key was never written; the DeviceAuth is
            // still built from them.
            String accessToken = prefs.getString(DEVICE_AUTH_TOKEN_KEY, null);
            String tokenType = prefs.getString(DEVICE_AUTH_TOKEN_TYPE_KEY, null);
            String refreshToken = prefs.getString(DEVICE_AUTH_REFRESH_TOKEN_KEY, null);
            String userKey = prefs.getString(DEVICE_AUTH_USER_KEY_KEY, null);
            isDeviceAuthAnonymous = prefs.getBoolean(DEVICE_AUTH_IS_ANONYMOUS_KEY, false);
            mDeviceAuth = new DeviceAuth(accessToken, tokenType, refreshToken, userKey);
        } else {
            mDeviceAuth = null;
            isDeviceAuthAnonymous = false;
        }
    }

    boolean isDeviceAuthInvalid() {
        // True only when a stored authentication exists and its recorded anonymity differs from
        // the user's current state, e.g. saved while anonymous (true) but the user is now signed
        // in (false).
        return deviceAuthExists && isDeviceAuthAnonymous != UserProvider.getInstance().isAnonymousUser();
    }

    void checkForDeviceAuth(boolean refreshAuth) {
        if (isDeviceAuthInvalid()) {
            refreshAuth = true;
        }

        // The in-memory flag can be false merely because nothing was loaded yet, so preferences
        // are checked before going to the network.
        if (refreshAuth || !deviceAuthExists) {
            SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME,
                    0);

            if (refreshAuth || !prefs.getBoolean(DEVICE_AUTH_EXISTS_KEY, false)) {
                try {
                    DeviceAuth deviceAuth = OneStore.getInstance().getDeviceAuthentication();
                    saveDeviceAuthToPrefs(prefs, deviceAuth);
                } catch (Exception e) {
                    // On failure the previously stored authentication, if any, is still reloaded
                    // below.
                    Log.e(getClass().getSimpleName(), "Obtaining device authentication failed: ", e);
                }
            }
            loadDeviceAuthFromPrefs(prefs);
        }

    }

    private void saveDeviceAuthToPrefs(
            SharedPreferences prefs,
            DeviceAuth deviceAuth) {

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(DEVICE_AUTH_TOKEN_KEY, deviceAuth.getAccessToken());
        editor.putString(DEVICE_AUTH_TOKEN_TYPE_KEY, deviceAuth.getTokenType());
        editor.putString(DEVICE_AUTH_REFRESH_TOKEN_KEY, deviceAuth.getRefreshToken());
        editor.putString(DEVICE_AUTH_USER_KEY_KEY, deviceAuth.getUserKey());
        // Records the user's anonymity at save time; isDeviceAuthInvalid later compares it with
        // the current state to force a new authentication after sign-in or sign-out.
        editor.putBoolean(DEVICE_AUTH_IS_ANONYMOUS_KEY, UserProvider.getInstance().isAnonymousUser());
        editor.putBoolean(DEVICE_AUTH_EXISTS_KEY, true);
        editor.apply();

        setNeedsToRefreshAuth(false);
    }

    void clearDeviceAuth() {
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME,
                0);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the existence flag is cleared; the token strings stay in preferences but
        // loadDeviceAuthFromPrefs ignores them while the flag is false.
        editor.putBoolean(DEVICE_AUTH_EXISTS_KEY, false);
        editor.apply();

        deviceAuthExists = false;
        isDeviceAuthAnonymous = false;
        mDeviceAuth = null;
    }

    DeviceAuth getDeviceAuth(boolean refreshAuth) {
        // first check if device auth already exists
        checkForDeviceAuth(false);

        // if requested, refresh it
        if (refreshAuth) {
            refreshDeviceAuth();
        }
        return mDeviceAuth;
    }

    String getAuthHeaderValue() {
        // Produces "<type> <token>", e.g. type "Bearer" and token "abc" give "Bearer abc"; with no
        // authentication the header value is the empty string.
        return mDeviceAuth == null ? "" : mDeviceAuth.getTokenType() + " " + mDeviceAuth.getAccessToken();
    }

    void setNeedsToRefreshAuth(boolean needsToRefreshAuth) {
        this.needsToRefreshAuth = needsToRefreshAuth;
        SharedPreferences prefs = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME,
                0);
        // Persisted so that the constructor of a later instance sees the same flag.
        prefs.edit().putBoolean(REFRESH_AUTH_TOKEN_KEY, needsToRefreshAuth).apply();
    }

    boolean deviceAuthExists() {
        return deviceAuthExists;
    }

    void deviceAuthExists(boolean deviceAuthExists) {
        // Changes only the in-memory flag; preferences keep their stored value.
        this.deviceAuthExists = deviceAuthExists;
    }
}
