/*
 * Passes each system update of this widget's ids to WidgetHelper's update service. On deletion it
 * records analytics and history for every removed id, using the widget type that each subclass
 * supplies.
 */
package com.mirivio.android.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.mirivio.android.analytics.Analytics;

public abstract class BaseWidgetProvider extends AppWidgetProvider {
    protected abstract WidgetType getWidgetType();

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetHelper.INSTANCE.startWidgetUpdateService(context, appWidgetIds, getWidgetType());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Records one analytics event and one history mark for each removed id.
        for (int id : appWidgetIds) {
            Analytics.trackWidgetRemoved(getWidgetType());
            WidgetHistory.getInstance().markRemoved(id, getWidgetType());
        }
    }
}
