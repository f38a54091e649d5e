/*
 * Google implementation of SignInTask. It reads the account name from the Plus client and requests
 * a server auth token for it. It sends that token and then clears it from the local token cache.
 * Errors are turned into an error dialog, a recovery activity, or a flag asking for an error
 * dialog to be built.
 */
package com.mirivio.android.social.signin;

import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.tw.R;

import java.io.IOException;
import java.lang.ref.WeakReference;

class GoogleSignInTask extends SignInTask {

    /**
     * A weak reference, so the task does not keep the client alive. If the client has been
     * collected, the email lookup is skipped.
     */
    private final WeakReference<GoogleApiClient> mClient;

    GoogleSignInTask(String providerToken, SocialSignInActivity context, GoogleApiClient client) {
        super(providerToken, context);
        mClient = new WeakReference<GoogleApiClient>(client);
    }

    @Override
    void obtainApiAuthResponse() {
        SocialSignInActivity context = mContextRef.get();
        try {
            // Returns without sending anything if the task was cancelled or the activity is gone.
            if (isCancelled() || context == null) {
                return;
            }
            String token = getGoogleAuthToken(context);
            sendAuthToken(token);
            // Clearing the token after it is sent means the next request fetches a fresh token
            // instead of a cached one.
            GoogleAuthUtil.clearToken(context, token);
            handleNullAuthResponse();
        } catch (GooglePlayServicesAvailabilityException e) {
            Log.e(TAG, "", e);
            mErrorDialog = GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), context, 184);
        } catch (UserRecoverableAuthException e) {
            Log.e(TAG, "", e);
            // The recovery intent uses the same request code, 184, as the error dialog.
            context.startActivityForResult(e.getIntent(), 184);
        } catch (Exception e) {
            Log.e(TAG, "Unable to get access token", e);
            mBuildErrorDialog = true;
        }
    }

    @Override
    String getProvider() {
        return "Google";
    }

    private String getGoogleAuthToken(SocialSignInActivity context) throws IOException, GoogleAuthException {
        String token;
        // A token that is already set is reused as is. Otherwise the scope string is built from
        // the server client id. For example, the id abc gives
        // "oauth2:server:client_id:abc:api_scope:email profile".
        if (mAuthToken == null) {
            String serverClientId = SettingsHelper.getInstance().getGoogleSignInClientId();
            String scope = "oauth2:server:client_id:" + serverClientId + ":api_scope:";
            String oauthScopes = "email profile";
            // The token request depends on mAccountEmail, which getAccountEmail sets.
            token = GoogleAuthUtil.getToken(context, mAccountEmail, scope + oauthScopes);
        } else {
            token = mAuthToken;
        }
        return token;
    }

    @Override
    void getAccountEmail() {
        GoogleApiClient client = mClient.get();
        if (client != null) {
            Plus.AccountApi.clearDefaultAccount(client);
            // mAccountEmail stays null if the client has been collected.
            mAccountEmail = Plus.AccountApi.getAccountName(client);
            Log.d(TAG, "Account name: " + mAccountEmail);
        }
    }

    @Override
    void sendSignInAccountCollisionEvent(String name) {
        Analytics.trackFTEGoogleSignInAccountCollision(TextUtils.isEmpty(name) ? "unknown" : name);
    }

    @Override
    void sendSignInError() {
        if (!isCancelled()) {
            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.FTE_GOOGLE_SIGN_IN_ERROR);
        }
    }

    @Override
    boolean needsLongTermToken() {
        // Google does not need a long-term token, unlike the Facebook task.
        return false;
    }

    @Override
    String getAccountCollisionDialogTitle(SocialSignInActivity context) {
        return context.getString(R.string.google_sign_in_conflict_error_title);
    }
}
