package com.mirivio.android.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's reading-progress bar: the reader library's bar under the app's package name.
 */
public class ProgressIndicatorBar extends com.garridex.readerlibrary.view.ProgressIndicatorBar {

    public ProgressIndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
