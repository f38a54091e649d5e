package com.mirivio.android.widget;

import android.content.Context;
import android.widget.RemoteViews;

/**
 * Builder for widgets backed by a collection view, where D is the data for one item. Updates may
 * be coalesced until markDataSetChanged lets the next one through; getLoadingView may return null
 * for the empty default.
 */
public interface DatasetWidgetBuilder<D> extends WidgetBuilder {
    /**
     * Convenience method - Called on an existing widget when we have received a notification that the
     * underlying data for a dataset has changed, and the container view should call "notifyDataSetChanged()" to update
     * @see android.appwidget.AppWidgetManager#notifyAppWidgetViewDataChanged(int, int) notifyAppWidgetViewDataChanged
     */
    void markDataSetChanged();

    /**
     * Build the views that compose the AdapterView
     * @param context The parent Context
     * @param position The position of the viewData we're passed in the data set
     * @param viewData All the data you need to construct the view(s)
     * @return RemoteViews object with views set for display
     */
    RemoteViews buildRemoteItemViews(Context context, int position, D viewData);

    /**
     * Allows the widget to provide a custom view while data is loading.
     * @return The view to display when data is loading. Default implementation returns null, which causes the loading view to default to empty.
     */
    RemoteViews getLoadingView(Context context);
}
