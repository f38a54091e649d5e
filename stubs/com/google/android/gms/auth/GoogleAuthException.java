// Stand-in for the Google Play services class of the same name (not served at the version called): plain, no Google services.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
