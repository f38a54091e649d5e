package com.garridex.readerlibrary.flow.ui;

/**
 * Shows a tile's context menu in the app's own style.
 */
public abstract class AbstractContextMenuFactory {

    public interface OnItemSelectedListener {
        void onItemSelected(String buttonText, int which);
    }

    public abstract void showContextMenu(OnItemSelectedListener listener, String title, String[] buttons);
}
