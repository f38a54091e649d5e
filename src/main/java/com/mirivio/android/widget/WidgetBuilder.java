package com.mirivio.android.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/**
 * Interface for builder to take care of a particular widget user interface.
 */
public interface WidgetBuilder {

    /**
     * Get the widget type.
     * @return The widget type.
     */
    WidgetType getType();

    /**
     * Resets the update state of the widget.
     * @param context The context
     */
    void resetUpdates(Context context);

    /**
     * Get the resource id for the base layout of the widget. This is the layout that is updated
     * @return layout resource id
     */
    int getLayoutId();

    /** Get the widget provider class. */
     Class<? extends AppWidgetProvider> getProviderClass();

    /**
     * Selects between the two update overloads below, one for all instances and one for a single
     * widget id.
     */
    boolean isUpdateNotInstanceSpecific();

    int update(Context context, RemoteViews views);
    int update(Context context, int widgetId, RemoteViews views);

    void postUpdate(Context context);
    /**
     * Limits the posted update to the given widget ids.
     */
    void postUpdate(Context context, final int[] ids);
}
