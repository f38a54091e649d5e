package com.mirivio.android.screens;

import android.app.Activity;

import com.mirivio.android.content.Content;

/**
 * A list adapter that shows its items either as a grid of covers or as a list, by view type.
 */
public abstract class GridViewAdapter extends BaseListAdapter {
    protected final Activity activity;
    protected TabViewType viewType = TabViewType.GridView;

    public GridViewAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public TabViewType getViewType() {
        return viewType;
    }

    public void setViewType(TabViewType viewType) {
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    protected abstract int getGridLayoutId(Content item);

    protected abstract int getListLayoutId(Content item);
}
