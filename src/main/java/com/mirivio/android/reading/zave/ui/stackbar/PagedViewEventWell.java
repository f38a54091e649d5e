package com.mirivio.android.reading.zave.ui.stackbar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A pager that takes its touches from an EventWellLayout above it.
 */
public class PagedViewEventWell extends PagedView {
    public PagedViewEventWell(Context context) {
        super(context);
    }

    public PagedViewEventWell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
