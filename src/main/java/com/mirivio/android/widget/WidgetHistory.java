/*
 * Keeps a record of each placed widget in a private preferences file, keyed by widget id: its
 * type, the app version label and code, and the time it was added. markAdded writes all four
 * values, and markRemoved deletes the same four keys. The singleton opens the file once, on the
 * first getInstance.
 */
package com.mirivio.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.mirivio.android.Application;

public class WidgetHistory {
    private final SharedPreferences prefs;
    private static WidgetHistory instance;

    public static synchronized WidgetHistory getInstance() {
        if (instance == null) {
            instance = new WidgetHistory();
        }
        return instance;
    }

    private WidgetHistory() {
        prefs = Application.getContext().getSharedPreferences("widget_history", Context.MODE_PRIVATE);
    }

    public void markAdded(int widgetId, WidgetType widgetType){
        // The invalid id marks no real widget, so nothing is recorded for it.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }
        Editor editor = prefs.edit();
        editor.putString("type_"+widgetId, widgetType.name());
        editor.putString("ver_label_"+widgetId, Application.APPLICATION_VERSION);
        editor.putInt("ver_code_"+widgetId, Application.APPLICATION_VERSION_CODE);
        editor.putLong("time_"+widgetId, System.currentTimeMillis());
        editor.apply();
    }

    public void markRemoved(int widgetId, WidgetType widgetType){
        // Removal runs for any id; removing keys that are absent leaves the file unchanged.
        Editor editor = prefs.edit();
        editor.remove("type_"+widgetId);
        editor.remove("ver_label_"+widgetId);
        editor.remove("ver_code_"+widgetId);
        editor.remove("time_"+widgetId);
        editor.apply();
    }
}
