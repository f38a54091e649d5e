package com.mirivio.android.util;

import android.content.Context;

/**
 * A size in pixels read from a dimension resource (0 for resource id 0), read when asked so that
 * it follows configuration changes.
 */
public class ResourcePixelValue extends PixelValue {

    private final Context context;
    private final int resId;

    public ResourcePixelValue(Context context, int resId) {
        super(0);
        this.context = context;
        this.resId = resId;
    }

    @Override
    public int get() {
        return resId == 0 ? 0 : context.getResources().getDimensionPixelSize(resId);
    }
}
