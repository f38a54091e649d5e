package com.mirivio.android.ui;

import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps views that left a list, by view type, to be used again.
 */
public class ViewRecycler {

    private final SparseArray<List<View>> viewsByType = new SparseArray<List<View>>();

    public void addView(int type, View view) {
        List<View> views = viewsByType.get(type);
        if (views == null) {
            views = new ArrayList<View>();
            viewsByType.put(type, views);
        }
        views.add(view);
    }

    /**
     * @return a kept view of that type (taken out of the recycler), or null
     */
    public View getView(int type) {
        List<View> views = viewsByType.get(type);
        if (views == null || views.isEmpty()) {
            return null;
        }
        return views.remove(views.size() - 1);
    }
}
