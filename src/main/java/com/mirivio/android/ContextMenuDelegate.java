package com.mirivio.android;

import android.view.View;

import com.mirivio.android.dialog.context.TabPageContextItem;

/**
 * A screen's long-press menu: the long press opens it, the chosen item is handed back here.
 */
public interface ContextMenuDelegate extends View.OnLongClickListener {

    /**
     * @return true when the item was handled
     */
    boolean handleContextMenuItemClick(TabPageContextItem menuItem, String selectedItemId);
}
