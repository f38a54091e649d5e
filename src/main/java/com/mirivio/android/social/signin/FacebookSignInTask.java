/*
 * Facebook implementation of SignInTask. It fetches the account email from the Graph "me" request
 * and sends the active session's access token. It also reports analytics events that are specific
 * to Facebook.
 */
package com.mirivio.android.social.signin;

import android.text.TextUtils;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.tw.R;

class FacebookSignInTask extends SignInTask {

    FacebookSignInTask(String providerToken, SocialSignInActivity context) {
        super(providerToken, context);
    }

    @Override
    String getProvider() {
        return "Facebook";
    }

    @Override
    void getAccountEmail() {
        // executeAndWait blocks until the callback has run, so mAccountEmail is set (or left
        // unchanged) before this method returns.
        Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser graphUser, Response response) {
                setEmailFromUser(graphUser, response);
            }
        }).executeAndWait();
    }

    void setEmailFromUser(GraphUser graphUser, Response response) {
        // A null user, such as one from a failed request, leaves mAccountEmail unchanged. If the
        // map has no "email" entry, the field becomes null.
        if (graphUser != null) {
            mAccountEmail = (String) graphUser.asMap().get("email");
        }
    }

    @Override
    void sendSignInAccountCollisionEvent(String name) {
        Analytics.trackFTEFacebookSignInAccountCollision(TextUtils.isEmpty(name) ? "unknown" : name);
    }

    @Override
    void sendSignInError() {
        // Cancelled sign-ins are not reported as errors.
        if (!isCancelled()) {
            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.FTE_FACEBOOK_SIGN_IN_ERROR);
        }
    }

    @Override
    void obtainApiAuthResponse() {
        // An active session is required here. The token is sent first, and then
        // handleNullAuthResponse runs.
        Session session = Session.getActiveSession();
        sendAuthToken(session.getAccessToken());
        handleNullAuthResponse();
    }

    @Override
    boolean needsLongTermToken() {
        // Facebook needs a long-term token, unlike the Google task.
        return true;
    }

    @Override
    String getAccountCollisionDialogTitle(SocialSignInActivity context) {
        return context.getString(R.string.facebook_sign_in_conflict_error_title);
    }
}
