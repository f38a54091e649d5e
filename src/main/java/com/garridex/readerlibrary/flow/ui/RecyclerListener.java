package com.garridex.readerlibrary.flow.ui;

import android.view.View;

/**
 * Told when a CustomAdapterView takes a view off screen to reuse it.
 */
public interface RecyclerListener {
    void onViewRecycled(int itemType, View view);
}
