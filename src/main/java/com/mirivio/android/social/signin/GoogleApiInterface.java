/*
 * Connects the social sign-in screen to Google through a GoogleApiClient that uses the Plus API.
 * prepareClient must run before connect or signIn, because both use mClient, and connect
 * dereferences it without a null check. The activity acts as both the connection callback and the
 * failure listener.
 */
package com.mirivio.android.social.signin;

import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

class GoogleApiInterface implements SocialApiInterface {

    private GoogleApiClient mClient;
    private SignInTask mGoogleSignInTask;
    private final SocialSignInActivity mContext;

    GoogleApiInterface(SocialSignInActivity context) {
        mContext = context;
    }

    @Override
    public void connect() {
        // Skips the call while a connection attempt is already in progress.
        if (!mClient.isConnecting()) {
            mClient.connect();
        }
    }

    @Override
    public void disconnect() {
        // disconnect is safe before prepareClient, because it checks for null.
        if (mClient != null && mClient.isConnected()) {
            mClient.disconnect();
        }
    }

    @Override
    public void signIn(String token) {
        // The client is handed to the task, which keeps only a weak reference to it.
        mGoogleSignInTask = new GoogleSignInTask(token, mContext, mClient);
        mGoogleSignInTask.submit();
    }

    @Override
    public void cancelSignIn() {
        if (mGoogleSignInTask != null && mGoogleSignInTask.getStatus() != AsyncTask.Status.FINISHED) {
            mGoogleSignInTask.cancel(true);
        }
    }

    @Override
    public void prepareClient() {
        // Requests the profile and email scopes that match the scopes GoogleSignInTask asks for in
        // its token request.
        mClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(mContext)
                .addOnConnectionFailedListener(mContext)
                .addApi(Plus.API)
                .addScope(new Scope("profile"))
                .addScope(new Scope("email"))
                .build();
    }
}
