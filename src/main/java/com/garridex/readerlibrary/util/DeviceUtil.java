package com.garridex.readerlibrary.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * True for a screen of at most normal size whose density is at most hdpi.
     */
    public static boolean isAtMostNormalHDPI(Context context) {
        Configuration config = context.getResources().getConfiguration();
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size <= Configuration.SCREENLAYOUT_SIZE_NORMAL
                && context.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_HIGH;
    }
}
