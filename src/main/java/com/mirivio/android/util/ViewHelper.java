/*
 * Both helpers read the view's current layout parameters, change them in place and set them back
 * so that the view lays out again. A view with no parameters, or whose parameters hold no margins,
 * is left as it is.
 */
package com.mirivio.android.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Small changes to a view's layout parameters.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    public static void removeLayoutMargins(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
        }
    }

    public static void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = width;
            view.setLayoutParams(params);
        }
    }
}
