/*
 * Operations each social sign-in provider client exposes to the activity.
 */
package com.mirivio.android.social.signin;

interface SocialApiInterface {
    void prepareClient();
    void connect();
    void disconnect();
    void signIn(String authToken);
    void cancelSignIn();
}
