/*
 * Stand-in for the chromium content library's resource class, which is not served: the one id the
 * app names from it, title, is the app's own id of that name.
 */
package org.chromium.content;

public final class R {

    public static final class id {
        public static final int title = com.mirivio.android.tw.R.id.title;
    }
}
