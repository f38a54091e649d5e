/*
 * Receives the store widget's broadcasts. Its own UPDATE_ACTION clicks go to the builder
 * singleton. Every other action goes to the base provider, after a spotlight launch when the
 * action asks for one. Deleted instances have their saved tab removed.
 */
package com.mirivio.android.widget;

import android.content.Context;
import android.content.Intent;

import com.mirivio.android.helpers.NavigationHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provider for the bookstore widget.
 * */
public class StoreWidgetProvider extends BaseWidgetProvider {

    private static final AtomicBoolean inProgress = new AtomicBoolean();
    @Override
    protected WidgetType getWidgetType() {
        return WidgetType.STORE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (StoreWidgetBuilder.UPDATE_ACTION.equals(action)) {
            // A click that arrives while another is being handled is dropped, not queued. The
            // finally block clears the flag even if handling throws.
            if (inProgress.compareAndSet(false, true)) {
                try {
                    StoreWidgetBuilder.INSTANCE.handleCallback(context, intent);
                }
                finally {
                    inProgress.set(false);
                }
            }
        }
        else {
            if (action.equals(BaseWidgetBuilder.LAUNCH_SPOTLIGHT_ACTION)) {
                NavigationHelper.INSTANCE.launchSpotlight(context, intent);
            }
            // The spotlight action still reaches the base provider after the launch.
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            WidgetPrefs.getInstance().removeStoreWidgetSelectedTab(appWidgetId);
        }
    }
}
