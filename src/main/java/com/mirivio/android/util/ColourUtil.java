package com.mirivio.android.util;

import android.graphics.Color;

import com.mirivio.android.Application;

import java.util.Locale;

/**
 * Colour resources as CSS colour values.
 */
public class ColourUtil {

    public static final ColourUtil INSTANCE = new ColourUtil();

    private ColourUtil() {
    }

    /**
     * @return the colour as "rgba(r,g,b,a)", alpha from 0 to 1
     */
    public String getColorAsString(int colorResId) {
        int color = Application.getContext().getResources().getColor(colorResId);
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color),
                Color.blue(color), Color.alpha(color) / 255f);
    }
}
