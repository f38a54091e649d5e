package com.garridex.readerlibrary.flow.ui;

import android.content.Intent;

/**
 * One item of a tile's context menu: its title and the intent it launches (intentType 0 starts an
 * activity, 1 sends a broadcast).
 */
public class ContextMenuItem {
    private final String mTitle;
    private final Intent mIntent;
    private final int mIntentType;

    public ContextMenuItem(String title, Intent intent, int intentType) {
        mTitle = title;
        mIntent = intent;
        mIntentType = intentType;
    }

    public String getTitle() {
        return mTitle;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getIntentType() {
        return mIntentType;
    }
}
