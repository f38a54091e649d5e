package com.mirivio.android;

import android.view.View;

import com.mirivio.android.dialog.context.TabPageContextItem;
import com.mirivio.android.screens.KoboActivity;

/**
 * A context menu delegate that shows no menu; screens with a menu extend it.
 */
public class BaseContextMenuDelegate implements ContextMenuDelegate {

    protected final KoboActivity activity;

    public BaseContextMenuDelegate(KoboActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public boolean handleContextMenuItemClick(TabPageContextItem menuItem, String selectedItemId) {
        return false;
    }
}
