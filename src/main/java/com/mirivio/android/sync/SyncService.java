/*
 * Keeps periodic background syncs going for recommendations, merchandising category lists, news
 * items and analytics, and refreshes a reading-stats tile twice a month. Each sync action has its
 * own interval, which a positive minute value in the debug preferences can override, and a
 * last-run time stored in a shared preferences file. Elapsed-time repeating alarms restart the
 * service with an action, and onStartCommand sends each action to a worker thread. A broadcast
 * receiver re-arms the alarms when wifi connects and a sync is due, after a purchase, and when
 * recommendations report a finished sync. The stat tile uses a wall-clock alarm for the next 1st
 * or 16th of the month.
 */
package com.mirivio.android.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.garridex.readerlibrary.analytics.AnalyticsManager;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.koboflow.TileDataBroadcastReceiver;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.shortcovers.ServiceConfiguration;
import com.mirivio.android.providers.storecategories.CategoriesProvider;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.rssfeeds.GetKoboNewsItemsTask;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ConnectionUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * An unbound started service: onBind returns null, so all work arrives as start intents carrying
 * one of the action constants below.
 */
public class SyncService extends Service {

    private static final String LOG_TAG = SyncService.class.getSimpleName();
    /**
     * Built once in setupIntents during onCreate and reused by setAlarms and the receiver, so
     * alarm cancel and set calls hit the same pending intents. They all use request code 0 but
     * differ by action, so they do not replace one another.
     */
    private PendingIntent getRecommendationsStartIntent;
    private PendingIntent checkNewRecommendationsStartIntent;
    private PendingIntent getRecMerchItemsStartIntent;
    private PendingIntent getKoboNewsItemsStartIntent;
    private PendingIntent analyticsSyncStartIntent;
    
    /**
     * Registered in onCreate for three broadcasts. The two app broadcasts are handled inline, and
     * network changes are moved to a background task because they read preferences and may reset
     * alarms.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mirivio.android.tw.RecommendationsChangedAction".equals(action)) {
                boolean isSynced = intent.getBooleanExtra("RECOMMENDATIONS_IS_SYNCED_INTENT_PARAM", false);
                boolean shouldResetSyncTime = intent.getBooleanExtra("SHOULD_RESET_RECOMMENDATIONS_SYNC_TIME_INTENT_PARAM", false);
                // Only when a sync really finished and a reset was asked for: stamping the time
                // now makes setAlarm compute a delay of about one full interval from this moment.
                if (isSynced && shouldResetSyncTime) {
                    saveCheckTime(ACTION_GET_RECOMMENDATIONS);
                    setAlarm(ACTION_GET_RECOMMENDATIONS, getRecommendationsStartIntent);
                }
            } else if ("com.mirivio.android.tw.PurchaseComplete".equals(action)) {
                String contentID = intent.getStringExtra("ContentID");
                // After a purchase with a content ID, the next recommendations alarm fires after a
                // short delay (10 minutes by default, or the debug minutes) and then repeats at
                // the normal interval. No check time is saved here, so shouldSync still decides
                // whether that run actually syncs.
                if(!TextUtils.isEmpty(contentID)) {
                    long interval = getSyncInterval(ACTION_GET_RECOMMENDATIONS);
                    long intervalAfterPurchase = getSyncInterval(RECOMMENDATIONS_PREFS_NAME, R.string.debug_options_get_recommendations_interval_after_purchase, 10 * DateUtils.MINUTE_IN_MILLIS);
                    setAlarm(interval, getRecommendationsStartIntent, ACTION_GET_RECOMMENDATIONS, intervalAfterPurchase);
                }
                if (DeviceFactory.INSTANCE.allowKoboLove()) {
                    UserProvider.getInstance().loadProfile(true);
                }
            } else {
                new StatelessAsyncTask() {
                    @Override
                    protected void doTask() {
                        handleNetworkChanged(intent);
                    }
                }.submit();
            }
        }
    };
   
    /**
     * One preferences file holds every last-run timestamp, keyed by action name, and most of the
     * debug interval overrides.
     */
    private static final String RECOMMENDATIONS_PREFS_NAME = "recommendationPrefs";
    
    /**
     * Entry point for callers; ACTION_START_SERVICE makes handleCommand arm every alarm.
     */
    public static void launchService(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_START_SERVICE);
        context.startService(intent);
    }
     
    private void handleNetworkChanged(Intent intent) {
        // Only wifi network-state broadcasts are acted on here, and only a connected state can
        // trigger work.
        if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (!networkInfo.isConnected()) {
                Log.d(LOG_TAG, "wifi not connected");
            } else {
                // Alarms are reset only if at least one of these four actions is overdue, so
                // repeated wifi toggles do not keep pushing the schedule back. The
                // check-new-recommendations action is not tested here, but setAlarms re-arms it
                // too.
                if (timeToSyncOneOf(ACTION_GET_RECOMMENDATIONS, ACTION_GET_REC_MERCH_ITEMS, ACTION_GET_KOBO_NEWS_ITEMS, ACTION_ANALYTICS_SYNC)) {
                    Log.d(LOG_TAG, "wifi connected, time to try to sync");
                    setAlarms();
                } else {
                    Log.d(LOG_TAG, "wifi connected, but too soon to check for updates");
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The pending intents must exist before the receiver is registered, because its callbacks
        // use them.
        setupIntents();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirivio.android.tw.RecommendationsChangedAction");
        filter.addAction("com.mirivio.android.tw.PurchaseComplete");
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        StatelessAsyncTask task = new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                handleCommand(intent, startId);                
            }
        };
        
        task.submit();  // do the actual work in another thread
        // Not sticky: if the process is killed the service is not restarted on its own; the
        // repeating alarms start it again.
        return Service.START_NOT_STICKY;
    }
    
    private void handleCommand(Intent intent, int startId) {
        // Alarm intents for recommendations and merch items carry wifiOnly=true; a missing extra
        // means syncing over any connection is allowed.
        boolean wifiOnly = intent.getBooleanExtra(EXTRA_KEY_WIFI_ONLY, false);
        String action = intent.getAction();
        
        if (ACTION_START_SERVICE.equals(action)) {
            setAlarms();
        } else if (ACTION_GET_RECOMMENDATIONS.equals(action)) {
            syncIfPossible(ACTION_GET_RECOMMENDATIONS, wifiOnly);
        } else if (ACTION_CHECK_NEW_RECOMMENDATIONS.equals(action)) {
            checkNewRecommendations();
        } else if (ACTION_GET_REC_MERCH_ITEMS.equals(action)) {
            syncIfPossible(ACTION_GET_REC_MERCH_ITEMS, wifiOnly);
        } else if (ACTION_GET_KOBO_NEWS_ITEMS.equals(action)) {
            // The extra true argument lets news items sync even when the user is anonymous.
            syncIfPossible(ACTION_GET_KOBO_NEWS_ITEMS, wifiOnly, true);
        } else if (ACTION_ANALYTICS_SYNC.equals(action)) {
            Log.d(LOG_TAG, "checking for analytics");
            AnalyticsManager manager = new AnalyticsManager(getApplicationContext(), new ServiceConfiguration());
            // Analytics only schedules a sync through the manager; no check time is saved for this
            // action, so timeToSyncOneOf always sees it as overdue.
            manager.scheduleTestSync();
        } else if (ACTION_UPDATE_STAT_TILE.equals(action)) {
            updateStatTile(intent);
        }
    }
        
    private static final String ACTION_GET_RECOMMENDATIONS = "ACTION_GET_RECOMMENDATIONS";
    private static final String ACTION_CHECK_NEW_RECOMMENDATIONS = "ACTION_CHECK_NEW_RECOMMENDATIONS";
    private static final String ACTION_GET_REC_MERCH_ITEMS = "ACTION_GET_REC_MERCH_ITEMS";
    private static final String ACTION_GET_KOBO_NEWS_ITEMS = "ACTION_GET_KOBO_NEWS_ITEMS";
    private static final String ACTION_START_SERVICE = "ACTION_START_SERVICE";
    private static final String ACTION_UPDATE_STAT_TILE = "ACTION_UPDATE_STAT_TILE";
    private static final String ACTION_ANALYTICS_SYNC = "ACTION_ANALYTICS_SYNC";
    /**
     * Month values are Calendar.MONTH numbers, which start at 0 for January.
     */
    public static final String STAT_TILE_MONTH_PARAM = "STAT_TILE_MONTH_PARAM";
    public static final String STAT_TILE_YEAR_PARAM = "STAT_TILE_YEAR_PARAM";
    
    public static final String EXTRA_KEY_WIFI_ONLY = "EXTRA_KEY_WIFI_ONLY";

    /**
     * Flag FLAG_UPDATE_CURRENT keeps one pending intent per action and refreshes its extras, so
     * calling this again does not pile up duplicates.
     */
    private void setupIntents() {
        Intent getRecommendationsStartIntentTemp = new Intent(this, SyncService.class);
        getRecommendationsStartIntentTemp.setAction(ACTION_GET_RECOMMENDATIONS);
        getRecommendationsStartIntentTemp.putExtra(SyncService.EXTRA_KEY_WIFI_ONLY, true);
        getRecommendationsStartIntent = PendingIntent.getService(this, 0, getRecommendationsStartIntentTemp, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent checkNewRecommendationsStartIntentTemp = new Intent(this, SyncService.class);
        checkNewRecommendationsStartIntentTemp.setAction(ACTION_CHECK_NEW_RECOMMENDATIONS);
        checkNewRecommendationsStartIntent = PendingIntent.getService(this, 0, checkNewRecommendationsStartIntentTemp, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent getRecMerchItemsStartIntentTemp = new Intent(this, SyncService.class);
        getRecMerchItemsStartIntentTemp.setAction(ACTION_GET_REC_MERCH_ITEMS);
        getRecMerchItemsStartIntentTemp.putExtra(SyncService.EXTRA_KEY_WIFI_ONLY, true);
        getRecMerchItemsStartIntent = PendingIntent.getService(this, 0, getRecMerchItemsStartIntentTemp, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Intent getKoboNewsItemsStartIntentTemp = new Intent(this, SyncService.class);
        getKoboNewsItemsStartIntentTemp.setAction(ACTION_GET_KOBO_NEWS_ITEMS);
        getKoboNewsItemsStartIntent = PendingIntent.getService(this, 0, getKoboNewsItemsStartIntentTemp, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent analyticsStartIntentTemp = new Intent(this, SyncService.class);
        analyticsStartIntentTemp.setAction(ACTION_ANALYTICS_SYNC);
        analyticsSyncStartIntent = PendingIntent.getService(this, 0, analyticsStartIntentTemp, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * Each interval alarm is canceled and set again from its saved last-run time, so calling this
     * repeatedly replaces alarms instead of adding to them.
     */
    private void setAlarms() {
        Log.d(LOG_TAG, "Setting alarms");
        setAlarm(ACTION_GET_RECOMMENDATIONS, getRecommendationsStartIntent);
        setAlarm(ACTION_CHECK_NEW_RECOMMENDATIONS, checkNewRecommendationsStartIntent);
        setAlarm(ACTION_GET_REC_MERCH_ITEMS, getRecMerchItemsStartIntent);
        setAlarm(ACTION_GET_KOBO_NEWS_ITEMS, getKoboNewsItemsStartIntent);
        setAlarm(ACTION_ANALYTICS_SYNC, analyticsSyncStartIntent);
        setUpdateStatTileAlarm();
    }
    
    /*
     * Set an alarm for when to refresh the stat tile: the next 16th or 1st of a month,
     * whichever comes first
     */
    private void setUpdateStatTileAlarm() {
        // Example: if today is the 20th of December, nextDate is the 1st of January and covered
        // moves back to December of the current year, so the tile is updated for the month that
        // just ended. If nextDate is a 16th, covered is that same month.
        GregorianCalendar nextDate = getNextDate(ACTION_UPDATE_STAT_TILE);
        GregorianCalendar covered = (GregorianCalendar) nextDate.clone();
        if (nextDate.get(Calendar.DATE) == nextDate.getMinimum(Calendar.DATE)) {
            //if it's the first date in the month, we want the previous month (of the previous year in January)
            covered.add(Calendar.MONTH, -1);
        }
        Intent updateStatTileIntent = new Intent(this, SyncService.class);
        updateStatTileIntent.setAction(ACTION_UPDATE_STAT_TILE);
        updateStatTileIntent.putExtra(SyncService.STAT_TILE_MONTH_PARAM, covered.get(Calendar.MONTH));
        updateStatTileIntent.putExtra(SyncService.STAT_TILE_YEAR_PARAM, covered.get(Calendar.YEAR));
        // Built fresh each time because its month and year extras change. FLAG_UPDATE_CURRENT
        // overwrites the previous extras for this action.
        PendingIntent updateStatTileStartIntent = PendingIntent.getService(SyncService.this, 0, updateStatTileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        setCalendarAlarm(nextDate, updateStatTileStartIntent);
    }

    private void setCalendarAlarm(Calendar nextDate, PendingIntent serviceStartIntent) {
        AlarmManager alarmManager = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
        // Uses wall-clock time with wakeup because the target is a calendar date. This is a
        // one-shot alarm, so updateStatTile schedules the next one each time it fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextDate.getTimeInMillis(), serviceStartIntent);
    }
    
    /**
     * Delays the first run by whatever is left of the interval since the last recorded run.
     */
    private void setAlarm(String action, PendingIntent serviceStartIntent) {
        long interval = getSyncInterval(action);
        long timeSincePrevUpdate = timeSincePrevUpdate(action);
        setAlarm(interval, timeSincePrevUpdate, serviceStartIntent, action);
    }

    private void setAlarm(long interval, long timeSincePrevUpdate, PendingIntent serviceStartIntent, String action) {
        // Example: interval 24h and last run 23h58m ago gives 2 minutes, which is raised to 5
        // minutes. With no saved time, timeSincePrevUpdate is the whole epoch time, so the result
        // is negative and also becomes 5 minutes.
        long adjustedInterval = interval - timeSincePrevUpdate;
        final long minInterval = 5 * DateUtils.MINUTE_IN_MILLIS;
        if (adjustedInterval < minInterval ) {
            adjustedInterval = minInterval;
        }
        setAlarm(interval, serviceStartIntent, action, adjustedInterval);
    }
    
    private void setAlarm(long interval, PendingIntent serviceStartIntent, String action, long adjustedInterval) {
        // Elapsed-realtime alarms are based on boot time, not the clock, so changing the clock
        // does not move them. Without the WAKEUP variant they wait until the device is awake
        // again.
        long nextExecTime = SystemClock.elapsedRealtime() + adjustedInterval;
        AlarmManager alarmManager = (AlarmManager)getSystemService(Service.ALARM_SERVICE);
        // Canceling first drops any earlier schedule for the same pending intent, so only the
        // newest start time and interval apply.
        alarmManager.cancel(serviceStartIntent);
        
        /* When the network state changes e.g. wifi is turned on which is when our timers will start happening
         * we'll kick off a sync service if it's time. Otherwise, we want a recurring alarm that will keep repeating
         */
        alarmManager.setRepeating(
                AlarmManager.ELAPSED_REALTIME, 
                nextExecTime,
                interval,
                serviceStartIntent);
    }
    
    private void syncIfPossible(String action, boolean wifiOnly) {
        syncIfPossible(action, wifiOnly, false);
    }
    
    private void syncIfPossible(String action, boolean wifiOnly, boolean ignoreUserSignedIn) {
        Log.d(LOG_TAG, action + " - trying to sync");
        // Checks run in order: signed-in user, repository connected, then the interval and network
        // rules. The first one that fails only logs and leaves the check time unchanged.
        if (!ignoreUserSignedIn && UserProvider.getInstance().isAnonymousUser()) {
            Log.d(LOG_TAG, action + " - user not signed in so can't sync");
        } else if (!LiveContentRepository.getInstance().isConnected()) {
            Log.d(LOG_TAG, action + " - not connected so can't sync");
        } else if (shouldSync(action, wifiOnly)) {
            doSyncAction(action);
            // The time is saved as soon as the work has been submitted, not when it finishes, so a
            // failed fetch is not retried until the next interval passes.
            saveCheckTime(action);
        } else {
            Log.d(LOG_TAG, action + " - not allowed to sync (not on wifi)");
        }
    }

    private void doSyncAction(String action) {
        Log.d(LOG_TAG, "Starting sync action for " + action);
      
        if (ACTION_GET_RECOMMENDATIONS.equals(action)) {
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    RecommendationProvider.getInstance().syncRecommendations(false);
                }
            }.submit();
        } else if (ACTION_GET_REC_MERCH_ITEMS.equals(action)) {
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    CategoriesProvider.getInstance().getCategoryCrossRevisionIds(Category.NEW_RELEASES, true);
                    CategoriesProvider.getInstance().getCategoryCrossRevisionIds(Category.TOP_50, true);
                }
            }.submit();
        } else if (ACTION_GET_KOBO_NEWS_ITEMS.equals(action)&& !Application.isKoboAndNotZeusLauncher() && !UserProvider.getInstance().isUserChild() && Application.IS_GLOBAL_APP) {
            GetKoboNewsItemsTask newsTask = new GetKoboNewsItemsTask();
            newsTask.submit();
        }
    }

    private boolean shouldSync(String action, boolean wifiOnly) {
        // Always sync these items if scheduled but only use wifi if wifiOnly is set
        // Occasionally sync recommendations over data network as well
        
        long interval = getSyncInterval(action);
        long timeSincePrevUpdate = timeSincePrevUpdate(action);
     
        // Strictly greater: a sync exactly one interval after the last one is not yet due.
        boolean isTimeToSync = timeSincePrevUpdate > interval;
        boolean shouldSync = ((!wifiOnly || ConnectionUtil.INSTANCE.isWifiConnected()) && isTimeToSync);
        
        // Falling back to the data network applies only to recommendations that are due but
        // blocked by wifiOnly. Example: with defaults of 12h on wifi and 84h on data, off wifi a
        // run 20h after the last sync is skipped and one 90h after it syncs.
        if (!shouldSync && ACTION_GET_RECOMMENDATIONS.equals(action) && isTimeToSync) {
            /* We want to sometimes get recommendations over non-wifi networks, but less frequently than
            * wifi
            */
            interval = getSyncInterval(RECOMMENDATIONS_PREFS_NAME, R.string.debug_options_get_recommendations_interval_on_data, 7 * DateUtils.DAY_IN_MILLIS / 2);
            if (timeSincePrevUpdate > interval) {
                shouldSync = true;
            } else {
                shouldSync = false;
            }
        }
        return shouldSync;
    }
    
    private void checkNewRecommendations() {
        Log.d(LOG_TAG, "checking for new recommendations");
        // This check always needs a signed-in user, and the time is saved only when the check ran.
        if (UserProvider.getInstance().isAnonymousUser()) {
            Log.d(LOG_TAG, "user not signed in, not checking new recommendations");
        } else {
            RecommendationProvider.getInstance().checkForNewRecommendationsAndShowNotifications();
            saveCheckTime(ACTION_CHECK_NEW_RECOMMENDATIONS);
        }
    }
    
    private void updateStatTile(Intent intent) {
        // The next alarm is set first because the calendar alarm is one-shot; without this the
        // tile would be refreshed only once.
        setUpdateStatTileAlarm();
        //post the intent to a broadcast receiver that does the update
        Intent broadcastIntent = new Intent(TileDataBroadcastReceiver.UPDATE_STAT_TILE_ACTION);
        // Forwards the month and year extras from the alarm intent to the tile receiver.
        broadcastIntent.putExtras(intent);
        sendBroadcast(broadcastIntent);
    }
    
    /**
     * Static and based on the application context so code outside the service can read it. A key
     * that was never saved reads as 0, which makes the result huge, so the action looks overdue.
     */
    public static long timeSincePrevUpdate(String key) {
        return System.currentTimeMillis() - Application.getContext().getSharedPreferences(RECOMMENDATIONS_PREFS_NAME, MODE_PRIVATE).getLong(key, 0);
    }
    
    private void saveCheckTime(String key) {
        SharedPreferences settings = getSharedPreferences(RECOMMENDATIONS_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, System.currentTimeMillis());
        editor.apply();
    }
    
    /**
     * Removing the key makes the action count as never synced, so the next due-check treats it as
     * overdue.
     */
    public static void resetCheckTime(String key) {
        SharedPreferences settings = Application.getContext().getSharedPreferences(RECOMMENDATIONS_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }
    
    /**
     * Returns true at the first action whose elapsed time exceeds its interval. It returns false
     * for an empty argument list.
     */
    private boolean timeToSyncOneOf(String... actions) {
        boolean isTime = false;
        for (String action : actions) {
            if (timeSincePrevUpdate(action) > getSyncInterval(action)) {
                isTime = true;
                break;
            }
        }
        return isTime;
    }
    
    /*
     * Get the next date to do the action. For now, only have stat tile.
     */
    private GregorianCalendar getNextDate(String action) {
        // Only the stat tile action has a calendar schedule. Any other action is rejected.
        if (!ACTION_UPDATE_STAT_TILE.equals(action)) {
            throw new IllegalArgumentException("invalid action: " + action);
        }
        
        GregorianCalendar cal = DateUtil.getCalendar();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);
        //set time to midnight
        cal.set(year, month, date, 0, 0, 0);
        // Examples: on the 15th the target is the 16th of this month. On the 16th, before
        // December, it is the 1st of the next month. On the 16th of December it is the 1st of
        // January of the next year.
        if (date < 16) {
            //next date is the 16th of this month
            cal.set(Calendar.DATE, 16);
        } else if (month < cal.getMaximum(Calendar.MONTH)) {
            //next date is the 1st of next month
            cal.set(Calendar.MONTH, month+1);
            cal.set(Calendar.DATE, cal.getMinimum(Calendar.DATE));
        } else {
            //next date is the 1st of January in next year
            cal.set(year+1, cal.getMinimum(Calendar.MONTH), cal.getMinimum(Calendar.DATE));
        }
        return cal;
    }
    
    /**
     * Accepts only the five timed actions and throws for any other action. Defaults:
     * recommendations 12h on wifi, new-recommendation checks 84h, merch items and news items 24h,
     * analytics a fixed 24h with no override. News items read their override from a separate debug
     * preferences file.
     */
    public static long getSyncInterval(String action) {
        long defaultInterval = DateUtils.DAY_IN_MILLIS; //one day
        if (ACTION_GET_RECOMMENDATIONS.equals(action)) {
            defaultInterval = getSyncInterval(RECOMMENDATIONS_PREFS_NAME, R.string.debug_options_get_recommendations_interval_on_wifi, DateUtils.DAY_IN_MILLIS / 2);
        } else if (ACTION_CHECK_NEW_RECOMMENDATIONS.equals(action)) {
            defaultInterval = getSyncInterval(RECOMMENDATIONS_PREFS_NAME, R.string.debug_options_check_new_recommendations_interval, 7 * DateUtils.DAY_IN_MILLIS / 2);
        } else if (ACTION_GET_REC_MERCH_ITEMS.equals(action)) {
            defaultInterval = getSyncInterval(RECOMMENDATIONS_PREFS_NAME, R.string.debug_options_get_rec_merch_items_interval, DateUtils.DAY_IN_MILLIS);
        } else if (ACTION_GET_KOBO_NEWS_ITEMS.equals(action)) {
            defaultInterval = getSyncInterval("DEBUG_PREFS", R.string.debug_options_sync_kobo_news_items_interval, DateUtils.DAY_IN_MILLIS);
        } else if (ACTION_ANALYTICS_SYNC.equals(action)){
            defaultInterval = DateUtils.DAY_IN_MILLIS;
        } else {
            throw new IllegalArgumentException("invalid action: " + action);
        }
        return defaultInterval;
    }

    /**
     * Get the sync interval configured in the debug settings. If not configured, return the given default value
     * @param sharedPrefs Shared Preferences file where the setting can be found
     * @param prefKey id of the setting that holds the sync interval in minutes
     * @param defaultValue default value to use if the interval value in the settings is not valid
     * @return the sync interval in milliseconds
     */
    private static long getSyncInterval(String sharedPrefs, int prefKey, long defaultValue) {
        // The preference is stored as a string of minutes. Example: "30" becomes 30 × 60,000 =
        // 1,800,000 ms. "0", a negative number or a missing value keeps the default, and text that
        // is not a number is caught and logged before the default is returned.
        SharedPreferences settings = Application.getContext().getSharedPreferences(sharedPrefs, MODE_PRIVATE);
        String prefName = Application.getContext().getString(prefKey);
        String strPrefValue = settings.getString(prefName, "0");
        try {
            long prefValue = Long.parseLong(strPrefValue);
            if (prefValue > 0) {
                long prefMilis = prefValue * DateUtils.MINUTE_IN_MILLIS;
                defaultValue = prefMilis;
                Log.w(LOG_TAG, "using sync interval from pref " + prefName + "=" + strPrefValue);
            }
        } catch (NumberFormatException e) {
            Log.w(LOG_TAG, "can't get sync interval from pref " + prefName + "=" + strPrefValue + ". Using default value");
        }
        return defaultValue;
    }
}
