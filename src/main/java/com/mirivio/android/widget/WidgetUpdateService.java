/*
 * Runs widget refreshes on a background thread as a started service. scheduleUpdate puts the
 * type's enum name and optional widget ids in an intent. handleCommand resolves the ids, falling
 * back to every placed instance of the builder's provider, and submits the work to a one-thread
 * executor, so updates run one at a time in arrival order. Each job builds RemoteViews through the
 * type's builder, pushes them through AppWidgetManager, and stops the service for its startId.
 */
package com.mirivio.android.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.util.BackgroundThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WidgetUpdateService extends Service {
    private ExecutorService threadExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread keeps updates from different commands from overlapping.
        threadExecutor = Executors.newFixedThreadPool(1, new BackgroundThreadFactory());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        threadExecutor.shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        // If the process dies before stopSelf, the system restarts the service and delivers this
        // intent again.
        return START_REDELIVER_INTENT;
    }

    public static void scheduleUpdate(Context context, int[] appWidgetIds, WidgetType widgetType){
        Intent serviceIntent = new Intent(context, WidgetUpdateService.class);
        // The enum name is stored because handleCommand turns it back with valueOf.
        serviceIntent.putExtra("WIDGET_TYPE", widgetType.name());
        if (appWidgetIds != null) {
            serviceIntent.putExtra("WIDGET_IDS_KEY", appWidgetIds);
        }
        context.startService(serviceIntent);
    }

    private void handleCommand(Intent intent, final int startId) {
        String widgetTypeStr = intent.getStringExtra("WIDGET_TYPE");
        if (widgetTypeStr != null) {
            // A string that is not a WidgetType constant makes valueOf throw
            // IllegalArgumentException.
            final WidgetType widgetType = WidgetType.valueOf(widgetTypeStr);
            final int[] appWidgetIds = getWidgetIds(intent, widgetType);
            if (appWidgetIds != null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        runWidgetUpdate(appWidgetIds, widgetType, startId);
                    }
                };
                threadExecutor.submit(runnable);
            } else {
                // With no ids resolved, nothing is submitted and the builder's updates are reset
                // instead.
                WidgetHelper.INSTANCE.resetUpdates(this, widgetType);
            }
        }
    }

    private void runWidgetUpdate(int[] appWidgetIds, WidgetType widgetType, int startId) {
        // An empty array means no widget of this type is placed, so its updates are reset and
        // nothing is drawn.
        if (appWidgetIds.length == 0) {
            Log.d("Widget", "no widgets so skipping update for type: " + widgetType.name());
            WidgetHelper.INSTANCE.resetUpdates(this, widgetType);
        } else {
            doUpdates(this, appWidgetIds, widgetType);
        }
        // Stops the service only if no later command has started it since, so queued jobs keep it
        // alive.
        stopSelf(startId);
    }

    public WidgetBuilder getBuilder(WidgetType widgetType){
        return WidgetHelper.INSTANCE.getBuilder(this, widgetType);
    }

    private int[] getWidgetIds(Intent intent, WidgetType widgetType) {
        int[] appWidgetIds = intent.getIntArrayExtra("WIDGET_IDS_KEY");
        // Ids passed in the intent are used as given; otherwise AppWidgetManager is asked for
        // every instance of the builder's provider class.
        if (appWidgetIds == null && widgetType != null){
            WidgetBuilder helper = getBuilder(widgetType);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            ComponentName cn = new ComponentName(this, helper.getProviderClass());
            appWidgetIds = appWidgetManager.getAppWidgetIds(cn);
        }
        return appWidgetIds;
    }

    private  void doUpdates(Context context, int[] appWidgetIds, WidgetType widgetType){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        WidgetBuilder helper = getBuilder(widgetType);
        if (helper == null) {
            Log.e("WidgetUpdateService", "update not supported for widgetType: " + widgetType.name());
            return;
        }
        // A builder that draws all instances alike fills one RemoteViews and pushes it to all ids
        // at once; otherwise each id gets its own views. A non-zero return names a collection view
        // whose data must be refreshed, and 0 means none.
        if (helper.isUpdateNotInstanceSpecific()) { // we can update them all the same way
            RemoteViews views = new RemoteViews(context.getPackageName(), helper.getLayoutId());
            int notifyDataChangedId = helper.update(context, views);
            appWidgetManager.updateAppWidget(appWidgetIds, views);
            if (notifyDataChangedId != 0) {
                notifyAppWidgetViewDataChanged(appWidgetManager, appWidgetIds, notifyDataChangedId);
            }
        } else {
            for (int i = 0; i < appWidgetIds.length; i++) {
                RemoteViews views = new RemoteViews(context.getPackageName(), helper.getLayoutId());
                int notifyDataChangedId = helper.update(context, appWidgetIds[i], views);
                appWidgetManager.updateAppWidget(appWidgetIds[i], views);
                if (notifyDataChangedId != 0) {
                    notifyAppWidgetViewDataChanged(appWidgetManager, appWidgetIds[i], notifyDataChangedId);
                }
            }
        }
    }

    private void notifyAppWidgetViewDataChanged(AppWidgetManager appWidgetManager,
            int appWidgetId, int notifyDataChangedId) {
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, notifyDataChangedId);
    }

    private void notifyAppWidgetViewDataChanged(AppWidgetManager appWidgetManager,
            int[] appWidgetIds, int notifyDataChangedId) {
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, notifyDataChangedId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
