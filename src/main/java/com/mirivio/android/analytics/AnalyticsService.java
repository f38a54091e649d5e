/*
 * Sends app analytics to two backends: Google Analytics hits through a shared tracker, and Big
 * Data events through an AnalyticsManager. Callers use the trackEvent and trackPageView overloads,
 * which hand work to a background task. There, sendEvent or sendPageView checks each enum
 * constant's flags and routes it down the GA builder path, the Big Data path, both or neither.
 * Per-constant process hooks can add extra data, most notably the custom dimensions that
 * startTracking gathers once and attaches only to the app-start metadata event and page view. The
 * single instance is created lazily through getInstance.
 */
package com.mirivio.android.analytics;

import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.garridex.readerlibrary.analytics.AnalyticsEvent;
import com.garridex.readerlibrary.analytics.AnalyticsManager;
import com.garridex.readerlibrary.analytics.AnalyticsProvider;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants.AnalyticEvent;
import com.mirivio.android.analytics.AnalyticsConstants.AnalyticPageView;
import com.mirivio.android.analytics.AnalyticsConstants.CustomDimensions;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.shortcovers.ServiceConfiguration;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.settings.SettingsProvider.BooleanPrefs;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.home.NewLibraryHelper;
import com.mirivio.android.screens.home.NewLibraryHelper.CurrentReadsInfo;
import com.mirivio.android.tw.R;
import com.mirivio.android.usertesting.AnalyticsEventFactory;
import com.mirivio.android.util.DeviceUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The constructor is private, so the only instance comes from getInstance, which builds the
 * tracker and manager on first use.
 */
public class AnalyticsService {
    private static String TAG = Analytics.class.getSimpleName();

    // singleton
    private static AnalyticsService sInstance = null;

    // GoogleAnalytics
    private Tracker mGATracker;

    // Big Data
    private AnalyticsManager mAnalyticsManager;

    /**
     * Holds the gathered dimensions only while the app-start task runs: it is filled before the
     * two app-start sends and set back to null after them, so events processed at other times find
     * it null and add no dimensions.
     */
    private Map<CustomDimensions,String> mCustomDimensions;
    /**
     * Set by the first startTracking call and never cleared, so app-start tracking runs at most
     * once per instance.
     */
    private boolean mIsStartRunning = false;

    private AnalyticsService() {
        init();
    }

    /**
     * The tracker must exist before setUserId writes to it. Debug builds use the debug tracker
     * config, a zero local dispatch period and verbose logging; release builds use the release
     * config and turn on advertising id collection.
     */
    private void init() {
        mAnalyticsManager = new AnalyticsManager(Application.getContext(),new ServiceConfiguration());

        //Get GA Manager
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.getContext());
        if (Application.IS_DEBUG) {
            mGATracker = analytics.newTracker(R.xml.analytics_debug);
            analytics.setLocalDispatchPeriod(0);
            analytics.setDryRun(false);

            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        }else {
            mGATracker = analytics.newTracker(R.xml.analytics_release);
            mGATracker.enableAdvertisingIdCollection(true);
        }
        setUserId();
    }

    protected static AnalyticsService getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsService();
        }
        return sInstance;
    }

    /**
     * Sets the GA user id parameter on the tracker so later hits from it carry the id; when the
     * user provider has no id yet, nothing is set and any earlier value stays.
     */
    private void setUserId(){
        String id = UserProvider.getInstance().getUserIdIfAvailable();
        if (id != null) {
            mGATracker.set("&uid",id);
        }
    }

    // Big Data
    /*****************************************************************************/
    /*****************************************************************************/
    /*                     All Broadcasting Methods                              */
    /*****************************************************************************/
    /*****************************************************************************/

    private void sendEventToBD(AnalyticEvent event,Pair<String,String>... bdAttrs) {
        // Builds the event with its attributes first, then lets processBDEvent add
        // constant-specific attributes before the event reaches the manager.
        AnalyticsEvent ae = createBigDataEvent(event,bdAttrs);
        processBDEvent(event,ae);

        // A SQLiteException from the manager is logged and swallowed, so a failed write drops this
        // one event without ending the caller's background task.
        try {
            logDebug("Sending Event to BD : " + ae.toString());

            mAnalyticsManager.trackEvent(ae);
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to log BigData Page View ", e);
        }

    }

     /**
      * Builds and sends one GA event hit. For example, a GA label of "Book %s" with labelParam
      * "123" becomes "Book 123"; constants that need no parameter keep their label and ignore
      * labelParam. processGAEvent runs before build so it can change tracker state, such as the
      * user id, ahead of the send.
      */
     private void sendEventToGA(AnalyticEvent event,long value, String labelParam) {

        String label = event.getGALabel();
        if (event.requiresLabelParameter()) {
            label = String.format(label,labelParam);
        }
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        processGAEvent(event,builder);
        Map<String,String> map = builder.setCategory(event.getGACategory())
                                        .setAction(event.getGAAction())
                                        .setLabel(label)
                                        .setValue(value)
                                        .build();
         logDebug("Sending Event to GA : " + AnalyticsHelper.eventToString(map));
        mGATracker.send(map);
    }

    /**
     * The screen name is set on the tracker, not the builder, so it is set just before send and
     * cleared right after; otherwise later hits from the shared tracker would carry this screen
     * name. If a view needs a URL parameter and null is passed, String.format writes the text
     * "null" into the URL.
     */
    private void sendViewToGA(AnalyticPageView event,String urlParameter) {
        String url = event.getUrl();
        if (event.requiresUrlParameter()) {
            url = String.format(url,urlParameter);
        }
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        processGAView(event,builder);
        mGATracker.setScreenName(url);
        Map<String,String> map = builder.build();
        logDebug("Sending PageView to GA : PageView ["+url+"]" + AnalyticsHelper.eventToString(map));
        mGATracker.send(map);
        //Clear Screen Name
        mGATracker.setScreenName(null);
    }

     /**
      * Same flow as sendEventToBD but for page views, with processBDView as the hook for
      * view-specific attributes.
      */
     private void sendViewToBD(AnalyticPageView event,Pair<String,String>... bdAttrs) {
         AnalyticsEvent ae = createBigDataEvent(event,bdAttrs);
         processBDView(event,ae);
         try {
             logDebug("Sending PageView to BD : " + ae.toString());
             mAnalyticsManager.trackEvent(ae);
         } catch (SQLiteException e) {
             Log.e(TAG, "Failed to log BigData Page View ", e);
         }
    }

    /**
     * Routes a view by its flags: GA uses only urlParameter, Big Data only bdAttrs, and a view
     * with neither flag is only logged.
     */
    private void sendPageView(AnalyticPageView event, String urlParameter,Pair<String,String>... bdAttrs) {
        logInfo("sendPageView : " + event.toString());
        if (event.hasGAEvent()) {
            sendViewToGA(event,urlParameter);
        }
        if (event.hasBigDataEvent()) {
            sendViewToBD(event,bdAttrs);
        }
    }

    /**
     * Routes an event the same way: value and labelParam reach only GA, and bdAttrs reach only Big
     * Data.
     */
    private void sendEvent(AnalyticEvent event, long value, String labelParam,Pair<String,String>... bdAttrs) {
        logInfo("sendEvent : " + event.toString());
        if (event.hasGAEvent()) {
            sendEventToGA(event,value,labelParam);
        }
        if (event.hasBigDataEvent()) {
            sendEventToBD(event,bdAttrs);
        }
    }

    /**
     * Runs sendPageView on a background task, so the caller returns before anything is sent; the
     * arguments are final so the task can capture them.
     */
    private void sendPageViewASync(final AnalyticPageView event, final String urlParameter,final Pair<String,String>... bdAttrs){
        new StatelessAsyncTask(){
            @Override
            protected void doTask(){
                sendPageView(event,urlParameter,bdAttrs);
            }
        }.submit();
    }
    /**
     * Background counterpart of sendEvent; the caller returns before either backend is contacted.
     */
    private void sendEventASync(final AnalyticEvent event, final long value, final String labelParam,final Pair<String,String>... bdAttrs){
        new StatelessAsyncTask(){
            @Override
            protected void doTask(){
                sendEvent(event,value,labelParam,bdAttrs);
            }
        }.submit();
    }


    //Special code
    private void processBDEvent(AnalyticEvent event, AnalyticsEvent ae) {
        // Only USER_METADATA_UPDATE gets extra data: each dimension flagged for Big Data is put
        // under its Big Data name. When mCustomDimensions is null, as it is outside app start,
        // nothing is added.
        switch (event) {
            case USER_METADATA_UPDATE:
                if (mCustomDimensions != null) {
                       for (CustomDimensions dimen : mCustomDimensions.keySet()) {
                           if (dimen.isBigDataDimension()){
                               ae.getAttributes().put(dimen.getBigDataName(), mCustomDimensions.get(dimen));
                           }
                       }
                }
                break;
            default:
                    break;
        }
    }

    /**
     * A SIGNED_IN event re-reads the user id onto the tracker before the hit is sent; other events
     * pass through unchanged, and the builder is never touched here.
     */
    private void processGAEvent(AnalyticEvent event, HitBuilders.EventBuilder builder) {
        switch (event) {
            case SIGNED_IN:
                //We now have a user id
                setUserId();
                break;
            default:
                    break;
        }
    }

    /**
     * Only APP_START gets the GA-flagged custom dimensions, each set on the builder at its own
     * index; other views, or a null map, add nothing.
     */
    private void processGAView(AnalyticPageView view, HitBuilders.ScreenViewBuilder builder) {
        switch (view) {
            case APP_START:
                //Add All the dimensions
                if (mCustomDimensions != null) {
                    for (CustomDimensions dimen : mCustomDimensions.keySet()) {
                       if (dimen.isGADimension()){
                           builder.setCustomDimension(dimen.getIndex(), mCustomDimensions.get(dimen));
                       }
                    }
                }
                break;
            default:
                break;
        }

    }

    private void processBDView(AnalyticPageView view, AnalyticsEvent ae) {
        switch (view) {
            default:
                break;
        }
    }

    /*****************************************************************************/
    /*****************************************************************************/
    /*                  Public Broadcasting Methods                              */
    /*****************************************************************************/
    /*****************************************************************************/

    private AnalyticsEvent createBigDataEvent(AnalyticBigData event,Pair<String,String>... bdAttrs) {
        // Starts from a generic event named by the constant's Big Data name, then fills in its
        // attributes.
        AnalyticsEvent bdEvent = AnalyticsEventFactory.getInstance().newGenericEvent(event.getBigDataName());
        addBigDataAttributes(event,bdEvent,bdAttrs);
        return bdEvent;
    }
    /**
     * First copies the constant's fixed attributes, then accepts each passed pair only if its key
     * is still in the required set. Example: with required {a, b} and pairs (a,1), (a,2), (c,3),
     * a=1 is put; the second a and c are logged as unknown, because a was removed after its first
     * use; then b is logged as missing. A passed pair overwrites a fixed attribute with the same
     * key, since it is put afterwards.
     */
    private void addBigDataAttributes(AnalyticBigData event,AnalyticsEvent bdEvent,Pair<String,String>... bdAttrs) {
        //map to the existing BD Attributes
         for (String key : event.getBigDataAttributes().keySet()) {
            bdEvent.getAttributes().put(key,event.getBigDataAttributes().get(key));
         }

        // Copied into a new set so that removing matched keys leaves the constant's own collection
        // unchanged.
        Set<String> requiredAttrs = new HashSet <String>(event.getRequiredBigDataAttributes());
        if (bdAttrs != null) {
            for (Pair<String,String> attr : bdAttrs) {
                if (requiredAttrs.contains(attr.first)) {
                    bdEvent.getAttributes().put(attr.first, attr.second);
                    requiredAttrs.remove(attr.first);
                } else {
                    Log.e(TAG,"Unknown value found for BigData attribute ["+attr.first+"]");
                }
            }

        }
        /*
         * This is potentially a programming error, let the log level dictate the panic level
         */
        for (String s : requiredAttrs) {
            // Any key still left had no matching pair; the event is still sent without it.
            Log.e(TAG,"No value found for requiredAttrs BigData attribute ["+s+"]");
        }

    }
    /**
     * Sends the view with no URL parameter; bdAttrs reaches the send path as an empty array.
     */
    protected void trackPageView(AnalyticPageView event) {
        sendPageViewASync(event,null);
    }
    protected void trackPageView(AnalyticPageView event,String urlParameter, Pair<String,String>... bdAttrs) {
        sendPageViewASync(event,urlParameter,bdAttrs);
    }
    protected void trackPageView(AnalyticPageView event,Pair<String,String>... bdAttrs) {
        sendPageViewASync(event,null,bdAttrs);
    }


    /**
     * The A/B test load and the app-start sends are submitted as two separate background tasks,
     * and nothing here waits for one before the other. The first-time-use flag is read on the
     * calling thread and passed into the app-start task.
     */
    public void startTracking() {
        if (mIsStartRunning) {
            Log.e(TAG, "Start Tracking called twice,aborting second call");
        }else {
            mIsStartRunning = true;
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    loadABTests();
                }
            }.submit();
            boolean isFirst = BooleanPrefs.SETTINGS_FIRST_TIME_USE.get();
            trackAppStart(isFirst,null);
        }
    }

    /**
     * Runs all app-start sends on one background task in a fixed order: gather dimensions, send
     * the metadata event (which copies the Big Data dimensions), send APP_START (which copies the
     * GA dimensions), queue the first-time view, then clear the map. Both sends are direct
     * synchronous calls, so they see the map before it is cleared. The first-time view is queued
     * through trackPageView and is not one of the cases that reads the map.
     */
    private void trackAppStart(final boolean isFirst,final Map<String,String> experimentsAndVariations) {
        StatelessAsyncTask asyncTask = new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                mCustomDimensions = getCustomDimensions();
                // When a map of experiments and variations is given, it is parsed into the
                // APP_START constant before the view is sent.
                if (experimentsAndVariations != null) {
                    AnalyticPageView.APP_START.parseBigDataParameters(experimentsAndVariations);
                }
                sendEvent(AnalyticEvent.USER_METADATA_UPDATE,0,null);
                sendPageView(AnalyticPageView.APP_START,null);
                if (isFirst) {
                   trackPageView(AnalyticPageView.FIRST_TIME_STARTUP);//Fire The FTU Event
                }
                mCustomDimensions = null;
            }
        };
        asyncTask.submit();
    }

    /**
     * Syncs A/B tests only when the provider has no test key stored, using its own manager
     * instance. Any exception is logged and swallowed, so the background task ends normally.
     */
    private void loadABTests() {
        AnalyticsProvider provider = new AnalyticsProvider(Application.getContext());
        // Sync the AB tests only when no test key is stored yet
        String key = provider.getTestKey();
        if (TextUtils.isEmpty(key)) {
            try {
                AnalyticsManager manager = new AnalyticsManager(Application.getContext(),new ServiceConfiguration());
                manager.syncTest();

            } catch (Exception e) {
                Log.e(TAG,"error with AB testing",e);
            }
        }

    }

    /**
     * The trackEvent overloads differ only in their defaults: a missing value becomes 0, a missing
     * label parameter becomes null, and missing attributes become an empty array. All of them send
     * on a background task.
     */
    protected void trackEvent(AnalyticEvent event) {
        sendEventASync(event,0,null);
    }
    protected void trackEvent(AnalyticEvent event,Pair<String,String>... bdAttrs) {
        sendEventASync(event,0,null,bdAttrs);
    }
    protected void trackEvent(AnalyticEvent event,long value,Pair<String,String>... bdAttrs) {
        sendEventASync(event,value,null,bdAttrs);

    }
    protected void trackEvent(AnalyticEvent event,long value,String label,Pair<String,String>... bdAttrs) {
        sendEventASync(event,value,label,bdAttrs);

    }
    protected void trackEvent(AnalyticEvent event,String label,Pair<String,String>... bdAttrs) {
        sendEventASync(event,0,label,bdAttrs);

    }


    /**
     * Map The Required CustomDimensions
     * */
    private Map<CustomDimensions,String> getCustomDimensions() {
        // Sized to the number of dimension constants, since roughly one value per dimension is
        // added. Every value is a string, so numeric sources go through Integer.toString or
        // String.valueOf.
        final Map<CustomDimensions,String> map = new HashMap<CustomDimensions,String>(CustomDimensions.values().length); //Prealocate

        map.put(CustomDimensions.APPLICATION_VERSION,Application.APPLICATION_VERSION);
        map.put(CustomDimensions.PARTNER,UserProvider.getInstance().getUserPartnerId());
        map.put(CustomDimensions.AFFILIATE,UserProvider.getInstance().getUserAffiliate());
        map.put(CustomDimensions.CUSTOMER_TYPE, AnalyticsHelper.determineCustomerType());
        final Pair<String,String> userId =  UserProvider.getInstance().getUserIdKeyPair();
        // User id and key are added only when non-empty, so a missing part leaves its dimension
        // out rather than sending an empty value.
        if (!TextUtils.isEmpty(userId.first)) {
            map.put(CustomDimensions.USER_ID,userId.first);
        }
        if (!TextUtils.isEmpty(userId.second)) {
            map.put(CustomDimensions.USER_KEY,userId.second);
        }
        if (!TextUtils.isEmpty(UserProvider.getInstance().getUserGeo())) {
            map.put(CustomDimensions.STORE_GEO,UserProvider.getInstance().getUserGeo());
        }

        map.put(CustomDimensions.DEVICE_LOCALE,Application.getContext().getResources().getConfiguration().locale.toString());
        map.put(CustomDimensions.ACCOUNT_TYPE,AnalyticsHelper.determineAccountType());
        map.put(CustomDimensions.DEVICE_MODEL,Build.MODEL);
        // For example, a release string of "10" gives "Android 10".
        map.put(CustomDimensions.OS_VERSION,"Android " + Build.VERSION.RELEASE);
        map.put(CustomDimensions.PLATFORM_ID,Application.PLATFORM_ID);
        map.put(CustomDimensions.DICTIONARIES_INSTALLED, AnalyticsHelper.getDictionaryString());
        map.put(CustomDimensions.PLATFORM_TYPE, "Android");

        map.put(CustomDimensions.WIFI_STATUS, AnalyticsHelper.determineWifiStatus());
        map.put(CustomDimensions.TASTE_PROFILE,AnalyticsHelper.getOnOffStringForBoolean(UserProvider.getInstance().shouldSeeTasteProfile()));
        // The current reads contents are read once and used for both the total count and the
        // decayed count.
        CurrentReadsInfo crInfo = NewLibraryHelper.getCurrentReadsListContents(false);
        map.put(CustomDimensions.NUMBER_OF_ITEMS_ON_CURRENT_READS, Integer.toString(crInfo.getCount()));
        map.put(CustomDimensions.NUMBER_OF_DECAYED_ITEMS_ON_CURRENT_READS, Integer.toString(crInfo.getDecayedCurrentReadsCount()));
        map.put(CustomDimensions.NATIVE_QUICK_BUY_SETTING, AnalyticsHelper.getOnOffStringForBoolean(SettingsHelper.getInstance().isQuickBuyEnabled()));
        map.put(CustomDimensions.KOBO_SUPER_POINTS_STATUS, UserProvider.getInstance().getLoyaltyTagString());
        map.put(CustomDimensions.KOBO_SUPER_POINTS_BALANCE, String.valueOf(UserProvider.getInstance().getLoyaltyCurrentBalance()));

        map.put(CustomDimensions.LIBRARY_SIZE, SaxLiveContentProvider.getInstance().getNumContentInLibrary());
        map.put(CustomDimensions.NUMBER_OF_PAID_BOOKS, String.valueOf(SaxLiveContentProvider.getInstance().getNumPaidContentInLibrary()));
        map.put(CustomDimensions.NUMBER_OF_PREVIEWS, SaxLiveContentProvider.getInstance().getNumPreviewsInLibrary());
        map.put(CustomDimensions.NUMBER_OF_FREE_BOOKS, String.valueOf(SaxLiveContentProvider.getInstance().getNumFreeBooksInLibrary()));
        map.put(CustomDimensions.NUMBER_OF_MAG_ISSUES,  SaxLiveContentProvider.getInstance().getNumMagazinesInLibrary());

        map.put(CustomDimensions.NUMBER_OF_SHELVES, TagsProvider.getInstance().getCustomShelfCount());
        //TODO find a cleaner way to do this
        map.put(CustomDimensions.DOWNLOADED_LIBRARY_SIZE, String.valueOf(SaxLiveContentProvider.getInstance().getNumContentsWithDownloadStatus(DownloadStatus.COMPLETE)));
        map.put(CustomDimensions.NUMBER_OF_DOWNLOADED_PAID_BOOKS, SaxLiveContentProvider.getInstance().getNumPaidAndDownloadBooks());
        map.put(CustomDimensions.NUMBER_OF_DOWNLOADED_MAG_ISSUES, SaxLiveContentProvider.getInstance().getNumDownloadMagazines());
        map.put(CustomDimensions.NUMBER_OF_DOWNLOADED_FREE_BOOKS, SaxLiveContentProvider.getInstance().getNumFreeAndDownloadBooks());
        map.put(CustomDimensions.NUMBER_OF_DOWNLOADED_PREVIEWS, SaxLiveContentProvider.getInstance().getNumDownloadPreviews());
        
        // The sideloaded book count is added only when the tracking preference is on; the
        // dimension that reports that preference is added regardless.
        if (BooleanPrefs.SETTINGS_IS_SIDELOADED_INFO_TRACKED.get()) {
            map.put(CustomDimensions.NUMBER_OF_SIDELOADED_BOOKS,  SaxLiveContentProvider.getInstance().geNumSideLoadedContent());
        }

        map.put(CustomDimensions.STORAGE_SIZE,  DeviceUtil.getExternalFreeSpaceInMB());
        map.put(CustomDimensions.IS_SIDELOADED_INFO_TRACKED, AnalyticsHelper.isSideloadedInfoTracked());
        map.put(CustomDimensions.IS_AUTHENTICATED, AnalyticsHelper.isAuthenticated());

        map.put(CustomDimensions.HAS_SUBSCRIPTION, Boolean.toString(SubscriptionProvider.getInstance().isUserSubscribed()));
        // The subscribed-item count passes null as its content id argument, while the downloaded
        // variant passes the ids of content whose download status is COMPLETE.
        map.put(CustomDimensions.NUMBER_OF_SUBSCRIBED_ITEMS, Integer.toString(EntitlementsDbProvider.getInstance().getCountOfEntitlementsByAccessibility(ReadableEntitlementAccessibility.Subscribed, null)));
        map.put(CustomDimensions.NUMBER_OF_DOWNLOADED_SUBSCRIBED_ITEMS, Integer.toString(EntitlementsDbProvider.getInstance()
                .getCountOfEntitlementsByAccessibility(ReadableEntitlementAccessibility.Subscribed,
                        SaxLiveContentProvider.getInstance().getContentIdsWithDownloadStatus(DownloadStatus.COMPLETE))));

        map.put(CustomDimensions.SETTINGS_INSTALL_CAMPAIGN, SettingsProvider.StringPrefs.SETTINGS_INSTALL_CAMPAIGN.get());
        map.put(CustomDimensions.SETTINGS_INSTALL_SOURCE, SettingsProvider.StringPrefs.SETTINGS_INSTALL_SOURCE.get());
        map.put(CustomDimensions.SETTINGS_INSTALL_MEDIUM, SettingsProvider.StringPrefs.SETTINGS_INSTALL_MEDIUM.get());

        return map;
    }

    /**
     * Debug and info output both depend on the analytics logging debug preference, so analytics
     * logging stays silent unless that preference is on.
     */
    private void logDebug(String s) {
        if (DebugPrefs.getInstance().shouldLogAnalytics()) {
            Log.d(TAG,s);
        }
    }
    private void logInfo(String s) {
        if (DebugPrefs.getInstance().shouldLogAnalytics()) {
            Log.i(TAG,s);
        }
    }
}
