/*
 * Stand-in for the resource class of the magazine engine's library (not served): its names are
 * those of the app's resources.
 */
package com.aquafadas.utils;

public final class R {
    public static final class id {
        public static final int message = com.mirivio.android.tw.R.id.message;
    }

    public static final class drawable {
        public static final int icon = com.mirivio.android.tw.R.drawable.icon;
    }
}
