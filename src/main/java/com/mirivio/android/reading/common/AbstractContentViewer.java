/*
 * Abstract reading-screen activity that loads one piece of content by its "ContentID" intent
 * extra. It wires a lifecycle dispatcher to listeners for navigation, reading life and session
 * tracking, and manages the action bar, progress bar, settings panel and system UI visibility
 * around the page view. onCreate must build the data manager, broadcast receiver, listeners and
 * layout in that order before the lazily created controllers and subclass hooks are used. Each
 * resume starts a reading session that the following pause closes and reports. A new intent for
 * other content, a purchase, or an upgrade to full access finishes this instance and relaunches
 * it, with a flag that keeps the dispatcher from being torn down twice.
 */
package com.mirivio.android.reading.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadableEntitlementHoldingEvent;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.subscriptions.dialogs.SubscriptionDialogBuilder;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.reading.OrientationType;
import com.mirivio.android.reading.callbacks.BaseContentViewerBroadcastReceiver;
import com.mirivio.android.reading.callbacks.BaseContentViewerListener;
import com.mirivio.android.reading.callbacks.ContentViewerLifecycleDispatcher;
import com.mirivio.android.reading.callbacks.ContentViewerListener;
import com.mirivio.android.reading.callbacks.NavigationViewerListener;
import com.mirivio.android.reading.callbacks.ReadingLifeViewerListener;
import com.mirivio.android.reading.callbacks.ReadingSessionTracker;
import com.mirivio.android.reading.callbacks.ReadingSessionViewerListener;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.reading.data.ReadingDataManager;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.screens.nav.ActionBarController;
import com.mirivio.android.screens.nav.ContentViewerActionBarController;
import com.mirivio.android.settings.SettingView;
import com.mirivio.android.settings.SettingsManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AnchoredViewSource;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.BackgroundThreadFactory;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.FontCategory;
import com.mirivio.android.util.LangUtil;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.views.ProgressIndicatorBar;
import com.mirivio.android.views.ReadingTopNavViewActionListener;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Base activity for the content viewers.
 */

public abstract class AbstractContentViewer<T extends Content> extends KoboActivity implements
        PageHistoryListener,
        AnchoredViewSource,
        ReadingTopNavViewActionListener {

    // =========================================
    // Static VARIABLES
    // =========================================
    public final static Pattern HEAD_OPENING = Pattern.compile("(.*<\\s*head[^>]*>)", Pattern.CASE_INSENSITIVE);
    /**
     * These patterns are case-insensitive and allow whitespace inside the tags; for example "< /
     * HEAD >" matches HEAD_CLOSING.
     */
    public final static Pattern HEAD_CLOSING = Pattern.compile("<\\s*/\\s*head\\s*\\>", Pattern.CASE_INSENSITIVE);
    public final static Pattern HTML_END = Pattern.compile("<\\s*/\\s*html\\s*\\>", Pattern.CASE_INSENSITIVE);
    public final static Pattern BOOK_COLUMNS_OPENING = Pattern.compile("<div\\s*id\\s*=\\s*\"book-columns\"\\s*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a closing div that has fewer than two further closing divs after it, so the first
     * match from find() is the second-to-last one. With three closing divs A, B and C, A fails the
     * lookahead because B and C follow it, and B matches because only C follows.
     */
    public final static Pattern BOOK_COLUMNS_CLOSING = Pattern.compile("</div>(?![\\s\\S]*</div>[\\s\\S]*</div>)", Pattern.CASE_INSENSITIVE);

    /**
     * Extra key prefixed with this class's full name. onNewIntent reads it to force a restart, and
     * restart() removes it so the relaunch intent no longer carries it.
     */
    public static final String AFTER_PURCHASE_INTENT_PARAM = AbstractContentViewer.class.getName() + ".AfterPurchaseIntentParam";

    // =========================================
    // INSTANCE VARIABLES
    // =========================================

    protected ViewGroup mainLayout;
    /**
     * Created on the first sync call and reused for later syncs.
     */
    protected BookmarkSyncer bookmarkSyncer;

    private CurrentChapterLocationDelegate chapterLocationDelegate;
    /**
     * Page-turn listener whose last page-turn time and page-turn count feed trackSessionStop; it
     * is reset after each report.
     */
    private ReadingSessionTracker<T> readingSessionTracker;

    protected T content;
    protected ReadingDataManager<T> dataManager;
    /**
     * Single-thread pool, so tasks submitted here run one at a time in submission order; it is
     * shut down in onDestroy.
     */
    protected ExecutorService bookmarkThreadPoolExecutor;

    protected ContentViewerLifecycleDispatcher<T> lifecycleDispatcher;

    private Scrubber scrubber;
    private PageHistoryViewController pageHistoryViewController;
    private ContentViewerActionBarController actionBarController;
    private AbstractContentViewerOverlayDelegate overlayDelegate;
    private ProgressIndicatorBar bookProgressIndicatorBar;
    private BaseContentViewerBroadcastReceiver broadcastReceiver;
    /**
     * Wall-clock millis set by trackSessionStart on each resume; trackSessionStop subtracts it
     * from the stop time.
     */
    private long sessionStartTime;

    private ContentViewerKeyListener keyListener;

    private SettingView settingView;

    /**
     * Set by onStartChapterLoading and cleared by onStopChapterLoading. While it is true, a back
     * press stops loading instead of saving a bookmark.
     */
    protected boolean chapterLoadingInProgress = false;
    private ContentViewerListener<T> contentViewerListener;
    /**
     * While true, runFTEs does nothing. It is set while an FTE dialog with more FTEs after it is
     * open.
     */
    private boolean areFTEsLocked;

    /**
     * Checked and cleared in onPageLoaded, which then navigates to the library.
     */
    protected boolean goToLibraryOnNextLoad;

    /**
     * When true, leaving immersive mode still informs the settings view but does not show the
     * overlay.
     */
    private boolean suppressExitImmersiveModeResponse = false;

    /**
     * Chooses the stop time in trackSessionStop: true uses the current time, false uses the last
     * page-turn time. Activity launches and the default back press set it, and each session start
     * and stop clears it.
     */
    private boolean isExplicitSessionStop = false;


    /**
     * Subscription to library sync events made in registerEventListeners and released in
     * unregisterEventListeners.
     */
    private Subscription mSubscription;
    /**
     * Set by restart() after it has already run the dispatcher's pause and destroy steps, so
     * onPause and onDestroy skip them.
     */
    private boolean haveCleanedupLifeCycleDispatcher;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Window features must be requested before any content view is set, so this runs before
        // super.onCreate and loadLayout.
        loadFeatures();
        UIFactory.setHasLaunchedReadingExperience();
        super.onCreate(savedInstanceState);

        addWindowFlags(getWindow());

        final String volumeIdFromIntent = getVolumeIDFromIntent();
        // The library item found for this content seeds the data manager, and later steps such as
        // addLifecycleListeners read its bookmark.
        content = (T) contentProvider.getLocalContent(volumeIdFromIntent, true);
        LibraryItem<T> libraryItem = contentProvider.getLibraryItem(content, true);
        // A removed or locked item still builds the viewer; the dialog's action then leaves for
        // the library.
        if (libraryItem != null && (libraryItem.isRemoved() || libraryItem.isLocked())) {
            showRemovedContentDialog();
        }

        dataManager = new ReadingDataManager<>(libraryItem);
        bookmarkThreadPoolExecutor = Executors.newFixedThreadPool(1, new BackgroundThreadFactory());
        lifecycleDispatcher = new ContentViewerLifecycleDispatcher<>();
        // The receiver must exist before registerEventListeners calls its registerForActions.
        broadcastReceiver = createBroadcastReceiver();
        registerEventListeners();

        onContentLinked();

        // Forces landscape only for the fixed IDs in isCustomOrientation; otherwise the requested
        // orientation is left unchanged.
        setCustomOrientation(content);
        CommentPageMap.INSTANCE.reset();
        keyListener = new ContentViewerKeyListener(this);

        // Listeners are added before the dispatcher's onCreate so they all receive that call.
        addLifecycleListeners();
        lifecycleDispatcher.onCreate(this);

        // The layout must load before the action bar and progress bar setup, because the progress
        // bar is looked up inside mainLayout.
        mainLayout = loadLayout();
        setupActionBar();
        setupBookProgressIndicatorBar();

        // onOpenBook fires only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            lifecycleDispatcher.onOpenBook(this);
        }
    }

    public void setSuppressExitImmersiveModeResponse(boolean suppress) {
        suppressExitImmersiveModeResponse = suppress;
    }

    // ReadingSession tracking

    private void trackSessionStart() {
        // Clears any earlier explicit-leave mark, so only a leave during this session counts.
        isExplicitSessionStop = false;
        sessionStartTime = System.currentTimeMillis();
        // The stored start of the previous session decides whether a new day has begun. If the
        // previous session started on an earlier day, the daily total is reset and the daily
        // reward enabled before the new start time is stored.
        GregorianCalendar startDate = new GregorianCalendar();
        startDate.setTimeInMillis(SettingsProvider.LongPrefs.SETTINGS_READING_START_TIME.get());
        if (DateUtil.isDifferentDay(sessionStartTime, startDate)) {
            // New day: reset the daily reading time
            SettingsHelper.getInstance().resetTotalDailyReadingTime();
            RakutenDelegateProvider.getRakutenRewardDelegate().enableDailyReadingReward();
        }
        // Stored after the day check, so the check always compares against the previous session's
        // start.
        SettingsProvider.LongPrefs.SETTINGS_READING_START_TIME.put(sessionStartTime);
        Analytics.trackReadingSessionStart(getAnalyticStartEvent(), getDataManager().getLibraryItem());
    }

    /**
     * Closes the session opened by trackSessionStart; called from onPause.
     */
    private void trackSessionStop() {
        long sessionStopTime;
        if (isExplicitSessionStop) {
            sessionStopTime = System.currentTimeMillis();
        } else {
            // Without an explicit leave, time after the last page turn is not counted. For
            // example, a start at 10:00:00 and a last turn at 10:05:30 give 330 seconds even if
            // the screen stayed open longer.
            sessionStopTime = readingSessionTracker.getLastPageTurnTime();
        }

        long readingSeconds = 0;
        // A stop time of -1 leaves the reading time at 0 seconds.
        if (sessionStopTime != -1) {
            readingSeconds = TimeUnit.MILLISECONDS.toSeconds(sessionStopTime - sessionStartTime);
        }
        if (!UserProvider.getInstance().isAnonymousUser()) {
            // track reading time for rewards, except for anonymous users
            SettingsHelper.getInstance().incrementDailyReadingTime(readingSeconds);
            if (Application.IS_JAPAN_APP) {
                try {
                    // Progress above 0.99 counts as finishing the book for the reward, except for
                    // sideloaded content. Any exception here is logged, so the analytics call
                    // below still runs.
                    if (getCurrentChapterLocationDelegate().getBookProgress() > .99 && !content.isSideloaded()) {
                        //  finish book reward
                        RakutenDelegateProvider.getRakutenRewardDelegate().enableFinishBookReward(content.getId());
                    }
                } catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), "trackSessionStop", e);
                }
            }
        }
        Analytics.trackReadingSessionStop(getAnalyticsStopEvent(), readingSeconds, readingSessionTracker.getPageTurns(), getDataManager().getLibraryItem(), isExplicitSessionStop);
        // make sure to reset isExplicitSessionStop
        isExplicitSessionStop = false;
        // Reset after reporting, so the next session counts page turns from zero.
        readingSessionTracker.reset();
    }

    @Override
    public void startActivity( Intent intent ) {
        // Each launch of another activity from the viewer counts as an explicit leave, so the
        // pause that follows records the current time as the session end.
        setIsSessionLeaveExplicit(true);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult( Intent intent, int requestCode ) {
        setIsSessionLeaveExplicit(true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    @SuppressLint("NewApi")
    public void startActivityForResult( Intent intent, int requestCode, Bundle options ) {
        // Launches with options are marked as explicit leaves in the same way.
        setIsSessionLeaveExplicit(true);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    @SuppressLint("NewApi")
    public void startActivity( Intent intent, Bundle options ) {
        setIsSessionLeaveExplicit(true);
        super.startActivity(intent, options);
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        // Ignored while the settings panel is showing. Otherwise regaining focus re-applies the
        // overlay state: it shows the overlay and status bar when the action bar is up, and hides
        // both when it is not.
        if (hasFocus && !getSettings().isShowingPanel()) {
            if (isActionBarShowing()) {
                showOverlay(InteractionType.TAP);
            } else {
                hideOverlay();
            }
        }
    }

    /**
     * Called from onCreate after the data manager, receiver and event listeners exist, but before
     * orientation, lifecycle listeners and layout are set up.
     */
    protected void onContentLinked() {
        // Hook for child classes once the content is loaded
    }

    /**
     * Returns the activity's content root rather than the inflated layout's own root view.
     */
    protected ViewGroup loadLayout() {
        setContentView(getLayoutID());
        return (ViewGroup) findViewById(android.R.id.content);
    }

    protected void loadFeatures() {
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
    }

    protected void addWindowFlags( Window window ) {
        // Use '-1' to change an animation resource to "nothing"
        window.setWindowAnimations(-1);
        if (DeviceFactory.INSTANCE.isKitKatOrLater()) {
            // On KitKat and later, each system UI visibility change reports whether the
            // hide-navigation flag is still set. A swipe that brings the navigation back therefore
            // arrives here as immersive mode ending.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
                // Detect when we go out of Lean Back mode, i.e. tapping on the screen will bring
                // the navigation controls back.
                boolean immersiveMode = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
                onImmersiveMode(immersiveMode);
            });
        }

        hideStatusBar();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onImmersiveMode( boolean immersiveMode ) {
        // The settings view hears of every change, even when the overlay response is suppressed.
        getSettings().onImmersiveMode(immersiveMode);

        if (!immersiveMode && !suppressExitImmersiveModeResponse) {
            // We exited immersive mode. Navigation controls are visible.
            showOverlay(InteractionType.EXIT_IMMERSIVE_MODE);
        }
    }

    /**
     * Called when an Intent is supplied to a paused or stopped Activity. After a purchase
     * or for different content the viewer is restarted.
     * Otherwise, call the provided handler.
     *
     * @param intent the new intent
     */
    @Override
    protected final void onNewIntent( Intent intent ) {
        super.onNewIntent(intent);
        boolean isAfterPurchase = intent.getBooleanExtra(AFTER_PURCHASE_INTENT_PARAM, false);

        // A purchase always restarts the viewer. So does an intent whose "ContentID" differs from
        // the open content's ID, including an intent with no such extra; only a repeat of the same
        // content reaches handleNewIntent.
        if (isAfterPurchase || !content.getId().equals(intent.getStringExtra("ContentID"))) {
            restart(intent);
        } else {
            handleNewIntent(intent);
        }
    }

    private void restart( Intent intent ) {
        // Runs the dispatcher's pause and destroy steps and drops its listeners before finishing.
        // The flag set next keeps onPause and onDestroy from running them again.
        cleanupLifecycleDispatcher(true);
        haveCleanedupLifeCycleDispatcher = true;
        this.finish();
        // Keeps the current intent's flags but drops REORDER_TO_FRONT, so the launch does not try
        // to bring an existing instance of the activity forward.
        intent.setFlags(getIntent().getFlags() & ~Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Removing the purchase extra means the relaunch intent no longer signals a purchase.
        intent.removeExtra(AFTER_PURCHASE_INTENT_PARAM);
        // Goes through the overridden startActivity, so this also marks the leave as explicit.
        startActivity(intent);
    }

    protected void handleNewIntent( Intent intent ) {
        // Child classes can use this if some action is needed
    }

    private void setCustomOrientation( Content contentToCheck ) {
        if (isCustomOrientation(contentToCheck)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Content whose ID is in this fixed set is forced to landscape. The set is rebuilt on each
     * call.
     */
    private boolean isCustomOrientation( Content contentToCheck ) {
        Set<String> landscapeVolumeSet = new HashSet<>();
        landscapeVolumeSet.add("012ac11f-d4a5-4e5a-a0ec-9a4ba92af3a7");
        landscapeVolumeSet.add("1a317b2f-1a88-4818-b85f-3b9b5ffc7584");
        landscapeVolumeSet.add("b58754c3-9bdc-458a-9261-db1b5e0d8354");
        landscapeVolumeSet.add("763961c5-cb47-4222-b8fe-7a937c5346a3");
        landscapeVolumeSet.add("1c72f820-b438-4d8f-86b6-bbcbf59f7bad");
        landscapeVolumeSet.add("54abac28-1497-4a4a-96e2-0399b5945866");

        return landscapeVolumeSet.contains(contentToCheck.getId());
    }

    @Override
    protected boolean needToCustomTimeoutScreen() {
        return true;
    }

    // =========================================
    // OVERRIDES/INTERFACE IMPLEMENTATIONS
    // =========================================

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);

        this.getActionBarController().onConfigurationChanged(newConfig);

        // Only while the settings panel is showing does the immersive state go to the settings
        // view alone; otherwise onImmersiveMode may also show the overlay.
        boolean areSettingsActive = false;
        if (getSettings() != null) {
            getSettings().onConfigurationChanged();
            areSettingsActive = getSettings().isShowingPanel();
        }

        // Re-apply the current immersive mode state after the configuration change.
        if (DeviceFactory.INSTANCE.isKitKatOrLater()) {
            if (areSettingsActive) {
                getSettings().onImmersiveMode(DeviceUtil.isImmersiveMode(this));
            } else {
                onImmersiveMode(DeviceUtil.isImmersiveMode(this));
            }
        }
    }

    public void onOrientationSettingChange() {
        // Content with a forced orientation ignores the user's orientation preference.
        if (!isCustomOrientation(content)) {
            // Read the SharedPreference directly and not cache it anywhere.
            int newOrientationType = SettingsProvider.IntPrefs.SETTINGS_ORIENTATION_TYPE.get();
            setRequestedOrientation(OrientationType.valueOf(newOrientationType).getType());
        }
    }

    public void setIsSessionLeaveExplicit( boolean isExplicit ) {
        this.isExplicitSessionStop = isExplicit;
    }

    // =========================================
    // METHODS
    // =========================================

    protected void syncLocalAndRemoteBookmarks() {
        // Sync the bookmarks only if the volume is in the library.
        if (EntitlementsDbProvider.getInstance().isInLibrary(content.getId())) {
            if (bookmarkSyncer == null) {
                bookmarkSyncer = new BookmarkSyncer<T>(this, getRemoteBookmarkConfirmationListener());
            }
            bookmarkSyncer.sync();
        }
    }

    protected void registerEventListeners() {
        // The filter passes only removal events for this content, and takeFirst ends the stream
        // after the first match, so the dialog appears at most once per subscription.
        Func1<LibrarySyncEvent, Boolean> takeFirstFilter = event -> trackContentRemoved(event);
        Action1<LibrarySyncEvent> onRemovedAction = event -> showRemovedContentDialog();

        // Events are observed on the main thread because the handler builds and shows a dialog.
        mSubscription = LibrarySyncManager.INSTANCE.subscribeToEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .takeFirst(takeFirstFilter).subscribe(onRemovedAction,
                        RxHelper.errorAction(AbstractContentViewer.class.getSimpleName(), "Error while tracking contentRemoved"));
        broadcastReceiver.registerForActions();
    }

    /**
     * Returns true only for a holding event whose entitlement has left the library and whose
     * revision ID equals the open content's ID; any other event returns false.
     */
    final boolean trackContentRemoved( LibrarySyncEvent<?> event ) {
        if (event instanceof ReadableEntitlementHoldingEvent) {
            ReadableEntitlementHoldingEvent entitlementHoldingEvent = (ReadableEntitlementHoldingEvent) event;
            if (!entitlementHoldingEvent.getEntitlement().isInLibrary()
                    && content.getId().equals(entitlementHoldingEvent.getEntitlement().mRevisionId)) {
                return true;
            }
        }
        return false;
    }

    private void showRemovedContentDialog() {
        DialogFactory.getMessageDialog(
                this, getString(R.string.unavailable_item_dialog_title),
                getString(R.string.unavailable_item_dialog_body),
                this::finishReadingExperience,
                false)
                .show(this);
    }

    /**
     * Navigates to the library first, then finishes the reading-experience activities.
     */
    final void finishReadingExperience() {
        NavigationHelper.INSTANCE.goToLibrary(this);
        ActivitiesManager.INSTANCE.finishReadingExperienceActivities();
    }

    protected void addLifecycleListeners() {
        lifecycleDispatcher.addContentViewerListener(getContentViewerListener());
        // Reads the library item's bookmark date when the listener is registered, so the data
        // manager must already exist.
        lifecycleDispatcher.addOnPageTurnListener(new ReadingLifeViewerListener<>(getDataManager().getLibraryItem().getBookmark().getDate()));
        lifecycleDispatcher.addOnViewerListener(new ReadingSessionViewerListener<>());

        NavigationViewerListener<T> navListener = createNavigationViewerListener();
        // The same navigation listener receives both page-turn and chapter-load events.
        lifecycleDispatcher.addOnPageTurnListener(navListener);
        lifecycleDispatcher.addOnChapterLoadListener(navListener);

        // A fresh tracker is created with each listener setup and registered for page turns, which
        // trackSessionStop later reads.
        readingSessionTracker = new ReadingSessionTracker<>();
        lifecycleDispatcher.addOnPageTurnListener(readingSessionTracker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterEventListeners();
        // After shutdown, tasks already submitted still run but no new ones are accepted.
        if (bookmarkThreadPoolExecutor != null) {
            bookmarkThreadPoolExecutor.shutdown();
        }
        // Skipped after restart(), which has already run the dispatcher teardown.
        if (!haveCleanedupLifeCycleDispatcher) {
            cleanupLifecycleDispatcher(false);
        }
    }

    /**
     * performOnPause is true only when called from restart(), because the flag would otherwise
     * make onPause skip the dispatcher.
     */
    private void cleanupLifecycleDispatcher( boolean performOnPause ) {
        if (performOnPause) {
            lifecycleDispatcher.onPause(this);
        }
        // onCloseBook is dispatched only when the activity is finishing, not when it is destroyed
        // for another reason.
        if (isFinishing()) {
            lifecycleDispatcher.onCloseBook(this);
        }
        lifecycleDispatcher.onDestroy(this);
        // Listeners are removed last, so they still receive the destroy call.
        lifecycleDispatcher.removeAllListeners();
    }

    protected void unregisterEventListeners() {
        unregisterBroadcastReceivers(broadcastReceiver);
        getSettings().unregisterBroadcastReceivers();
        RxHelper.unsubscribe(mSubscription);
    }

    @Override
    protected void onResume() {
        super.onResume();

        lifecycleDispatcher.onResume(this);

        // The status bar follows the overlay: it is shown if the settings panel or action bar is
        // up, and hidden otherwise.
        if (isAnyOverlayActive()) {
            showStatusBar();
        } else {
            hideStatusBar();
        }

        // The session starts first, then two checks run that can restart or finish the viewer.
        trackSessionStart();
        restartIfAccessibilityUpgraded();
        finishIfSubscriptionHasExpiredOrOfflineLimitEnded();
    }

    private void restartIfAccessibilityUpgraded() {
        // Restart if the accessibility was upgraded to full
        ReadableEntitlementAccessibility currentAccessibility = getDataManager().getLibraryItem().getAccessibility();
        // Reloads the item by ID; if it is gone, the viewer finishes.
        LibraryItem<Content> newLibraryItem = contentProvider.getLibraryItem(content.getId(), true);
        if (newLibraryItem == null) {
            finish();
        } else {
            ReadableEntitlementAccessibility newAccessibility = newLibraryItem.getAccessibility();

            // A missing accessibility counts as not full on either side, so only a move from a
            // not-full level to a full one restarts. Full to full, or full to not-full, does
            // nothing.
            boolean currentAccessibilityNotFull = currentAccessibility == null || !currentAccessibility.isFullOrEquivalent();
            boolean newAccessibilityFull = newAccessibility != null && newAccessibility.isFullOrEquivalent();
            if (currentAccessibilityNotFull && newAccessibilityFull) {
                // Restarts with the current intent so the content reloads with its new access.
                restart(getIntent());
            }
        }
    }

    private void finishIfSubscriptionHasExpiredOrOfflineLimitEnded() {
        // Finish the activity if subscription has expired or offline limit ended.
        SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance();
        // Applies only to books that came from a subscription while subscriptions are available;
        // the builder's error action leaves for the library.
        if (subscriptionProvider.areSubsAvailable() && subscriptionProvider.isBookInLibraryFromSubscription(content.getId())) {
            new SubscriptionDialogBuilder(content.getId(), subscriptionProvider)
                    .errorRunnable(() -> finishReadingExperience())
                    .show(this);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        lifecycleDispatcher.onPostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LibraryItem<T> libraryItem = getDataManager().getLibraryItem();
        // On every pause, sends the current bookmark to the cloud when the item is in the library
        // and its content supports cloud bookmarking.
        if (libraryItem.isInLibrary() && libraryItem.getContent().supportsCloudBookmarking()) {
            SaxLiveContentProvider.getInstance().sendBookmark(libraryItem.getBookmark(), libraryItem.getEntitlementId());
        }

        if (isFinishing()) {
            onBackPressed();
        }

        // Skipped after restart(), which has already dispatched onPause.
        if (!haveCleanedupLifeCycleDispatcher) {
            lifecycleDispatcher.onPause(this);
        }

        // Reported last, after the bookmark send and the dispatcher's pause.
        trackSessionStop();
    }

    protected String getVolumeIDFromIntent() {
        return getIntent().getStringExtra("ContentID");
    }

    public void handleGeneralError() {
    }

    public T getContent() {
        return this.content;
    }

    public ReadingDataManager<T> getDataManager() {
        return this.dataManager;
    }

    public boolean isSocialReadingActive( boolean ignorePreferences ) {
        // When the flag is true and the preference is off, returns false; otherwise
        // allowsSocialReadingMode alone decides.
        if (ignorePreferences && !SettingsProvider.BooleanPrefs.SETTINGS_SHOW_BTB.get()) {
            return false;
        }

        return allowsSocialReadingMode();
    }

    public boolean shouldDisplayCommentIndicator( boolean useSettings ) {

        // Same pattern, using the display-comments preference.
        if (useSettings && !SettingsProvider.BooleanPrefs.SETTINGS_DISPLAY_COMMENTS.get()) {
            return false;
        }

        return allowsSocialReadingMode();
    }

    public boolean allowsSocialReadingMode() {
        // Requires a non-anonymous user and content that supports social reading.
        return !UserProvider.getInstance().isAnonymousUser() && content.isSocialReadingSupported();
    }

    protected void goToLibrary() {
        NavigationHelper.INSTANCE.goBackToReadingList(this, getIntent());
    }

    protected void goToLibraryInformationPage() {
        // Opened from the TOC button; passes the reading-experience page URL and the menu origin
        // for tracking.
        NavigationHelper.INSTANCE.goToLibraryInfoPageFromBook(this, content.getId(),
                content.getType(), AnalyticsConstants.AnalyticPageView.READING_EXPERIENCE.getUrl(), AnalyticsConstants.Origin.Menu);
    }

    @Override
    public String getTrackingPageName() {
        return "/Reading";
    }

    // ***********************************
    // ***** Overlay overrides
    // ***********************************

    public void showOverlay(InteractionType interaction) {
        // For EXIT_IMMERSIVE_MODE the system UI flags are left untouched; every other interaction
        // sets the status-bar-visible flags.
        if (interaction != InteractionType.EXIT_IMMERSIVE_MODE) {
            showStatusBar();
        }
        if (!isActionBarShowing()) {
            setActionBarAndAttachedViewsVisible(true);
        }
        // Any selection overlay is removed whenever the overlay is shown; the base version removes
        // nothing.
        removeSelectionOverlaysIfShowing();
    }

    public void hideOverlay() {
        hideOverlay(true);
    }

    public void hideOverlay( boolean hideStatusBar ) {
        if (isActionBarShowing()) {
            setActionBarAndAttachedViewsVisible(false);
        }

        // hideOverlay() passes true; false leaves the status bar as it is.
        if (hideStatusBar) {
            hideStatusBar();
        }
    }

    /**
     * Keeps the progress bar in step with the action bar.
     */
    protected void setActionBarAndAttachedViewsVisible( boolean visible ) {
        if (visible) {
            getActionBarController().show();
            getBookProgressIndicatorBar().show();
        } else {
            getActionBarController().hide();
            getBookProgressIndicatorBar().hide();
        }
    }

    public void toggleOverlay(InteractionType interaction) {
        // An open settings panel also counts as active, so toggling then hides the action bar and
        // status bar instead of showing them.
        if (isAnyOverlayActive()) {
            hideOverlay();
        } else {
            showOverlay(interaction);
        }
    }

    /**
     * The base version has no selection overlays and returns false.
     */
    public boolean removeSelectionOverlaysIfShowing() {
        return false;
    }

    public boolean isPageProgressionRightToLeft() {
        return (getPageProgression() == EPubInfo.PageProgression.RIGHT_TO_LEFT);
    }

    public boolean isJapanese() {
        return LangUtil.isJapanese(content.getLanguage());
    }

    protected boolean isChinese() {
        return LangUtil.isChinese(content.getLanguage());
    }

    public FontCategory getFontCategory() {
        return FontCategory.find(content);
    }

    protected Pair<Integer, Boolean> getInitialChapter( Intent intent ) {
        // -1 marks a missing extra. Chapter 0 is then used unless the item is bookmarked, in which
        // case the subclass maps the bookmark to a chapter. For example, no extra with a bookmark
        // gives (bookmark chapter, true), no extra without one gives (0, false), and an extra of 3
        // gives (3, false) even with a bookmark.
        int currentChapter = intent.getIntExtra("CURRENT_CHAPTER_INTENT_PARAM", -1);
        boolean usedBookmark = false;

        if (currentChapter == -1) {
            // Assume it's the first chapter
            currentChapter = 0;

            // Go to the bookmarked chapter if a bookmark is found.
            LibraryItem<T> libraryItem = getDataManager().getLibraryItem();

            if (libraryItem.isBookmarked()) {
                usedBookmark = true;
                Bookmark bookmark = libraryItem.getBookmark();
                currentChapter = getChapterNumberFromBookmark(bookmark);
            }
        }

        return new Pair<>(currentChapter, usedBookmark);
    }

    /**
     * Return initial top anchor:
     * the chapter anchor from the intent, otherwise the first span of the highlight
     * from the intent, otherwise the tag id from the intent.
     *
     * @param intent the intent to read the anchor from
     * @return the initial anchor, or null if none is given
     */
    protected String getInitialAnchor( Intent intent ) {
        String result = intent.getStringExtra("CHAPTER_ANCHOR_INTENT_PARAM");

        if (TextUtils.isEmpty(result)) {
            // If there isn't a highlight, then check if there is a tag_id in the intent
            String highlightId = intent.getStringExtra("HighlightID");

            // An empty or missing highlight ID falls through to the tag ID, which may itself be
            // null.
            if (!TextUtils.isEmpty(highlightId)) {
                result = Highlight.getFirstSpanIdForHighlight(highlightId);
            } else {
                result = intent.getStringExtra("TAG_ID_INTENT_PARAM");
            }
        }
        return result;
    }

    // *************************************
    // ****** Dialog overrides
    // *************************************

    @Override
    protected Dialog onCreateDialog( int dialogId ) {
        // IDs not handled here go to the base activity.
        switch (dialogId) {

            case R.id.fte_comments_pulse_dialog:
                return UIHelper.INSTANCE.getFTEForCommentsPulse(this, this);
            case R.id.fte_message_reading_menu_help:
                return UIHelper.INSTANCE.getFTEReadingMenuHelp(this);

            case R.id.disable_hardware_acceleration_dialog:
                return UIHelper.INSTANCE.getDisableHardwareAccelerationDialog(this);

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    protected void onPrepareDialog( int id, final Dialog dialog ) {
        super.onPrepareDialog(id, dialog);

        // When more FTEs should follow this dialog, FTEs stay locked while it is open and the next
        // ones run when it is dismissed. This replaces any dismiss listener already set on the
        // dialog.
        if (getContentViewerListener().shouldShowMoreFTEs(id)) {
            lockFTEs(true);
            dialog.setOnDismissListener(dialogInterface -> {
                // The unlock must come before runFTEs, which returns early while locked.
                lockFTEs(false);
                runFTEs();
            });
        }
    }

    protected void lockFTEs( boolean lock ) {
        areFTEsLocked = lock;
    }

    public void runFTEs() {
        if (areFTEsLocked) {
            return;
        }
        getContentViewerListener().showFTEs(this);    // Open any new FTE dialogs that need to be shown
    }

    /**
     * Created on first use and synchronized, so concurrent callers share one instance; the other
     * lazy getters below follow the same pattern.
     */
    synchronized protected ContentViewerListener<T> getContentViewerListener() {
        if (contentViewerListener == null) {
            contentViewerListener = createContentViewerListener();
        }
        return contentViewerListener;
    }

    protected ContentViewerListener<T> createContentViewerListener() {
        return new BaseContentViewerListener<>();
    }

    protected NavigationViewerListener<T> createNavigationViewerListener() {
        return new NavigationViewerListener<>();
    }

    // ******************************************
    // ********** Action Bar overrides
    // ******************************************

    private void setupActionBar() {
        ContentViewerActionBarController actionBarController = getActionBarController();
        actionBarController.setReadingTopNavViewActionListener(this);
        // The view aligned under the action bar is the progress bar unless a subclass overrides
        // getViewToAlignToActionBarBottom.
        actionBarController.setViewToAlignToBottom(getViewToAlignToActionBarBottom());
    }

    protected View getViewToAlignToActionBarBottom() {
        return getBookProgressIndicatorBar();
    }

    protected ContentViewerActionBarController createViewerActionBarController() {
        return new ContentViewerActionBarController<>(this);
    }

    public synchronized ContentViewerActionBarController getActionBarController() {
        if (actionBarController == null) {
            actionBarController = createViewerActionBarController();
        }
        return actionBarController;
    }

    @Override
    protected ActionBarController initActionBarController( ActionBar actionBar ) {
        // We do not want to initialize the action bar here since we handle it differently
        return null;
    }

    // *************************************
    // ********** OVERRIDES for KoboActivity
    // *************************************


    @Override
    public void onBackPressed() {
        // A plain back press may be consumed by the settings panel.
        doBackPressedAction(false);
    }

    protected void doBackPressedAction( boolean shouldExitBook ) {
        // If this isn't explicitly set to "shouldExitBook", and getSettings().handleBackPressed() returns
        // true, the settings panel has handled the event, so we just return
        if (getSettings().handleBackPressed() && !shouldExitBook) {
            return;
        }

        // While a chapter is loading, loading is stopped and no bookmark is saved. Otherwise the
        // bookmark is saved only when the item's reading status is reading.
        if (isChapterLoadingInProgress()) {
            stopChapterLoading();
            onDefaultBackPress();
        } else {
            saveBookmarkIfNotClosed();
            onDefaultBackPress();
        }
    }

    private void saveBookmarkIfNotClosed() {
        if (getDataManager().getLibraryItem().getReadingStatus().isReading()) {
            saveBookmark();
        }
    }

    protected void onDefaultBackPress() {
        // Marks the leave as explicit, so the pause that follows ends the session at the current
        // time rather than at the last page turn.
        isExplicitSessionStop = true;
        super.onBackPressed();
    }

    /**
     * The base version saves nothing; subclasses provide the actual save.
     */
    protected void saveBookmark() {
    }

    private BaseContentViewerBroadcastReceiver createBroadcastReceiver() {
        return new BaseContentViewerBroadcastReceiver(this);
    }

    /**
     * Hides the status bar, and on KitKat or later also the navigation bar in immersive mode.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void hideStatusBar() {
        View decorView = getWindow().getDecorView();
        // Fullscreen with a stable fullscreen layout, so content does not reflow when the bars
        // come and go.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (DeviceFactory.INSTANCE.isKitKatOrLater()) {
            // Non-sticky immersive mode: a swipe clears HIDE_NAVIGATION, which the listener from
            // addWindowFlags reports as leaving immersive mode.
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (SettingsProvider.BooleanPrefs.SETTINGS_SUPPRESS_NOTIFICATIONS_IN_RX.get()) {
            //suppress notification when in reading experience
            uiOptions |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void showStatusBar() {
        View decorView = getWindow().getDecorView();
        // Without the FULLSCREEN flag the status bar shows, and the layout flags stay so content
        // does not move.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (DeviceFactory.INSTANCE.isKitKatOrLater()) {
            // LAYOUT_HIDE_NAVIGATION without HIDE_NAVIGATION keeps the navigation bar visible
            // while content is laid out as if it were hidden.
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    // *************************************
    // ************* GetterSetters
    // *************************************

    public synchronized CurrentChapterLocationDelegate getCurrentChapterLocationDelegate() {
        if (chapterLocationDelegate == null) {
            chapterLocationDelegate = createLocationDelegate();
        }
        return chapterLocationDelegate;
    }

    /**
     * Created lazily by getCurrentChapterLocationDelegate; trackSessionStop reads its book
     * progress for the finish-book reward.
     */
    abstract protected CurrentChapterLocationDelegate createLocationDelegate();

    public boolean isSettingsShowingPanel() {
        return getSettings().isShowingPanel();
    }

    public boolean isAnyOverlayActive() {
        return (isSettingsShowingPanel() || isActionBarShowing());
    }

    public synchronized AbstractContentViewerOverlayDelegate getOverlayDelegate() {
        if (overlayDelegate == null) {
            overlayDelegate = createOverlayDelegate();
        }
        return overlayDelegate;
    }

    /**
     * Override this method to define the overlay for your reading experience.
     *
     * @return the desired overlay delegate for your reading experience.
     */
    abstract protected AbstractContentViewerOverlayDelegate createOverlayDelegate();

    public synchronized Scrubber getScrubber() {
        if (scrubber == null) {
            scrubber = setupScrubber();
        }
        return scrubber;
    }

    /**
     * Called once, from getScrubber on first use.
     */
    abstract protected Scrubber setupScrubber();

    public synchronized SettingView getSettings() {
        if (settingView == null) {
            settingView = setupSettings();
        }
        return settingView;
    }

    protected SettingView setupSettings() {
        // Expects the layout to contain the settings root view. Setup needs the overlay delegate,
        // which is created here if it does not exist yet.
        SettingView settingView = (SettingView) findViewById(R.id.setting_main_root_container);
        settingView.setup(getOverlayDelegate(), createSettingsManager());
        return settingView;
    }

    /**
     * Called by setupSettings, which the lazy getSettings runs once.
     */
    abstract protected SettingsManager createSettingsManager();

    public boolean canShowBannerView() {
        return false;
    }

    public boolean isPageTransitionControllerBusy() {
        return false;
    }

    @Override
    public void onTocButtonClicked(View button) {
        goToLibraryInformationPage();
        Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.OPEN_READING_SETTING_MENU_TOC);
    }

    public boolean isActionBarShowing() {
        return getActionBarController().isShowing();
    }

    // ********************************
    // ************ AnchorViewSource
    // ********************************

    @Override
    public View getAnchorView( int dialogId ) {
        return null;
    }

    @Override
    public int[] getAnchorPoint( int dialogId ) {
        return null;
    }

    // ********************************
    // ************ UNSORTED
    // ********************************

    public boolean isChapterLoadingInProgress() {
        return this.chapterLoadingInProgress;
    }

    public void setIsChapterLoadingInProgress( boolean isLoading ) {
        chapterLoadingInProgress = isLoading;
    }

    /**
     * Sets the flag only; unlike onStopChapterLoading, it dispatches nothing.
     */
    protected void onStartChapterLoading() {
        chapterLoadingInProgress = true;
    }

    protected void onPageLoaded() {
        // Dispatches first, then runs any library navigation that was deferred while the page was
        // loading.
        lifecycleDispatcher.onPageLoaded(this);

        // If going to the library was requested while the page was loading, do it now
        if (goToLibraryOnNextLoad) {
            goToLibraryOnNextLoad = false;
            goToLibrary();
        }
    }

    public void onStopChapterLoading() {
        chapterLoadingInProgress = false;
        lifecycleDispatcher.onChapterLoaded(this);
    }

    @Override
    public boolean onSearchRequested() {
        // Send a signal that we do not want to display the search box
        return false;
    }

    public synchronized ProgressIndicatorBar getBookProgressIndicatorBar() {
        if (bookProgressIndicatorBar == null) {
            // Looked up in mainLayout on first call, so this must follow loadLayout. A null result
            // is not cached and is looked up again on the next call.
            bookProgressIndicatorBar = (ProgressIndicatorBar) mainLayout.findViewById(R.id.reading_progress_bar);
        }
        return bookProgressIndicatorBar;
    }


    protected void setupBookProgressIndicatorBar() {
        ProgressIndicatorBar bar = getBookProgressIndicatorBar();
        if (bar != null) {
            // Reversed for right-to-left page progression. The initial progress comes from the
            // library item, and the bar starts hidden unless the action bar is already showing.
            bar.setReverse(isPageProgressionRightToLeft());
            bar.setProgress((float) getDataManager().getLibraryItem().getProgress());
            if (!isActionBarShowing()) {
                bar.setVisibility(View.GONE);
            }
        }
    }

    abstract protected void stopChapterLoading();


    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // The viewer's key listener gets the first chance; unhandled keys go to the base activity.
        boolean result = keyListener.onKey(keyCode, event);
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        boolean result = keyListener.onKey(keyCode, event);
        if (!result) {
            // On key up, the search key opens search only when allowsSearch is true; the base
            // version returns false, so the key falls through to the base activity.
            if (keyCode == KeyEvent.KEYCODE_SEARCH && allowsSearch()) {
                onSearchButtonClicked();
                result = true;    // consume the key event
            }
        }
        if (!result) {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    abstract protected PageHistoryViewController setupPageHistoryView();

    public void addPageToHistory( final PageReference pageReference ) {
        // Posted to the UI thread so the history view is touched only there; the view is created
        // on first use.
        runOnUiThread(() -> getPageHistoryView().addToHistory(pageReference));
    }

    public void addCurrentPageToHistory() {
        addPageToHistory(getPageReference());
    }

    @Override
    protected boolean allowTrackballEvents() {
        // Allow the trackball to be captured in the reader:
        return true;
    }

    public boolean allowVolumeKeyPaging() {
        return true;
    }

    public boolean allowBubbleDetection() {
        return false;
    }

    public synchronized PageHistoryViewController getPageHistoryView() {
        if (pageHistoryViewController == null) {
            pageHistoryViewController = setupPageHistoryView();
        }
        return pageHistoryViewController;
    }

    public boolean allowsSearch() {
        return false;
    }

    @Override
    public void onSearchButtonClicked() {
        Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.OPEN_READING_SETTING_MENU_SEARCH);
    }

    abstract protected int getLayoutID();

    /**
     * Used by addCurrentPageToHistory to record the current page.
     */
    abstract public PageReference getPageReference();

    /**
     * Passed to BookmarkSyncer when syncLocalAndRemoteBookmarks first creates it.
     */
    abstract protected BookmarkSyncer.UseRemoteBookmarkConfirmationListener getRemoteBookmarkConfirmationListener();

    /**
     * Used by getInitialChapter when no chapter extra is given and the item is bookmarked.
     */
    abstract protected int getChapterNumberFromBookmark( Bookmark bookmark );

    /**
     * Reported by trackSessionStart at each resume.
     */
    abstract protected AnalyticsConstants.AnalyticEvent getAnalyticStartEvent();

    /**
     * Reported by trackSessionStop at each pause.
     */
    abstract protected AnalyticsConstants.AnalyticEvent getAnalyticsStopEvent();

    abstract public void handleDisplayAnnotationsIcon();

    /**
     * Drives isPageProgressionRightToLeft and so the direction of the progress bar.
     */
    abstract public EPubInfo.PageProgression getPageProgression();

    abstract public void setPulseVisible( boolean isVisible );

    abstract public void goForward();

    abstract public void goBack();
}
