/*
 * Stand-in for the ViewPagerIndicator library's resource class, which is not served: the one
 * colour the app names from it, the light holo background, is the app's own light background.
 */
package com.viewpagerindicator;

public final class R {

    public static final class color {
        public static final int vpi__background_holo_light = com.mirivio.android.tw.R.color.background_color;
    }
}
