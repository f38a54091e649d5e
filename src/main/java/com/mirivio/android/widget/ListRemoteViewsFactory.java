package com.mirivio.android.widget;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves a collection widget's rows from a list of items T: populateItems fills the list when the
 * data set changes, and each row is built by the builder from the item's data D.
 */
public abstract class ListRemoteViewsFactory<T, D> implements RemoteViewsService.RemoteViewsFactory {
    protected final Context context;
    protected List<T> items = new ArrayList<>();

    public ListRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
    }

    protected abstract D getItemConfig(int position);

    protected abstract void populateItems();

    protected abstract DatasetWidgetBuilder<D> getBuilder();

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        populateItems();
        getBuilder().markDataSetChanged();
    }

    @Override
    public void onDestroy() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return getBuilder().buildRemoteItemViews(context, position, getItemConfig(position));
    }

    @Override
    public RemoteViews getLoadingView() {
        return getBuilder().getLoadingView(context);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
