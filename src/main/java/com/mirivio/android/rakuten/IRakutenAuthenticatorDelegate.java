package com.mirivio.android.rakuten;

import android.app.Activity;
import android.net.Uri;

/**
 * Gets the first chance at the store's sign-in events in the Japan build.
 */
public interface IRakutenAuthenticatorDelegate {

    /**
     * @return true when the event was handled and the app must ignore it
     */
    boolean processKoboEvent(Uri uri, Activity webActivity);

    /**
     * Handles nothing, so the app processes every event itself.
     */
    class EmptyAuthenticatorDelegate implements IRakutenAuthenticatorDelegate {
        @Override
        public boolean processKoboEvent(Uri uri, Activity webActivity) {
            return false;
        }
    }
}
