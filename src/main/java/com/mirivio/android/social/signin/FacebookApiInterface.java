/*
 * Connects the social sign-in screen to Facebook. connect starts the login through FacebookHelper,
 * and signIn runs a FacebookSignInTask with the provider token. That task is kept so cancelSignIn
 * can stop it. disconnect and prepareClient do nothing.
 */
package com.mirivio.android.social.signin;

import android.os.AsyncTask;

import com.mirivio.android.social.facebook.FacebookHelper;

class FacebookApiInterface implements SocialApiInterface {

    private SignInTask mFacebookSignInTask;
    private final SocialSignInActivity mContext;

    FacebookApiInterface(SocialSignInActivity context) {
        mContext = context;
    }

    @Override
    public void connect() {
        FacebookHelper.login(mContext, null, null);
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void signIn(String token) {
        mFacebookSignInTask = new FacebookSignInTask(token, mContext);
        mFacebookSignInTask.submit();
    }

    @Override
    public void cancelSignIn() {
        // A task that has already finished is not cancelled. cancel(true) allows the running task
        // to be interrupted.
        if (mFacebookSignInTask != null && mFacebookSignInTask.getStatus() != AsyncTask.Status.FINISHED) {
            mFacebookSignInTask.cancel(true);
        }
    }

    @Override
    public void prepareClient() {
        //nothing to do here
    }
}
