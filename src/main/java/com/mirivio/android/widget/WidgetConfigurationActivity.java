/*
 * Base activity for a widget's configuration step. It reads the widget id from the launching
 * intent and, unless a subclass needs user input, configures the widget at once. Configuring
 * records the widget as added, resets and starts its updates, tracks the event, and returns
 * RESULT_OK with the id.
 */
package com.mirivio.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.mirivio.android.analytics.Analytics;

/**
 * Base class to define behaviors for widget configuration.
 */
public abstract class WidgetConfigurationActivity extends Activity {

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If they gave us an intent without the widget id, just bail
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        setWidgetId(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
        // A subclass that returns true from requireUserConfiguration must call configureWidgets
        // itself once the user is done.
        if (!requireUserConfiguration()) {
            configureWidgets(getWidgetId(), true);
        }
    }

    protected void doConfiguration(int appWidgetId) {
        WidgetHistory.getInstance().markAdded(appWidgetId, getWidgetType());
        // Update state for the whole widget type is reset before the update service starts for
        // this one id.
        WidgetHelper.INSTANCE.resetUpdates(this, getWidgetType());
        WidgetHelper.INSTANCE.startWidgetUpdateService(this, new int[] { appWidgetId }, getWidgetType());
        Analytics.trackWidgetAdded(getWidgetType());
    }

    abstract protected WidgetType getWidgetType();
    protected boolean requireUserConfiguration() { return false; }

    protected void configureWidgets(int appWidgetId, boolean finish) {
        // An invalid id skips configuration and keeps the canceled result, but finish still
        // applies.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            doConfiguration(appWidgetId);

            // Tell the AppWidgetManager that the configuration is completed.
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, result);
        }

        if (finish) {
            finish();
        }
    }

    protected int getWidgetId() {
        return widgetId;
    }

    protected void setWidgetId(int appWidgetId) {
        widgetId = appWidgetId;
    }
}
