/*
 * Picks the client with a single equality test, so every provider other than GOOGLE, including
 * null, gets the Facebook client.
 */
package com.mirivio.android.social.signin;

/**
 * Gives the sign-in client of a provider.
 */
final class SocialApiInterfaceFactory {

    private SocialApiInterfaceFactory() {
    }

    static SocialApiInterface createSocialApiInterface(SocialSignInActivity activity, SocialSignInActivity.SignInProvider provider) {
        return provider == SocialSignInActivity.SignInProvider.GOOGLE
                ? new GoogleApiInterface(activity) : new FacebookApiInterface(activity);
    }
}
