/*
 * Builds the Android Intents that ask the reader app, or the launcher, to open, preview, buy,
 * rate, remove, sync or download library content, and defines the action names and extra keys
 * those Intents carry. Each factory method creates a new Intent whose action is one of the
 * constants below, then adds extras under the shared key constants, which the receiving component
 * must read back with the same names and types. Most actions are built on PACKAGE_NAME, while the
 * two collection actions are built on PACKAGE_NAME_LAUNCHER. The class holds no mutable state, and
 * every call returns a fresh Intent.
 */
package com.garridex.readerlibrary.external;

import android.app.SearchManager;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Class used for communication between apps such as an intent used to invoke the reading
 * experience.
 */
public class IntentContract {
    /**
     * Within this class, only OPEN_POCKET_COLLECTION and OPEN_BOOK_COLLECTION are built from this
     * prefix; OPEN_HOME_PAGE is written out as a literal.
     */
    public static final String PACKAGE_NAME_LAUNCHER = "com.garridex.launcher";

    public static final String PACKAGE_NAME = "com.mirivio.android.tw";
    public static final String LAUNCH_READ = PACKAGE_NAME + ".LaunchRead";
    public static final String LAUNCH_ADDITIONAL_INFORMATION = PACKAGE_NAME + ".LaunchLibraryInformationPage";
    public static final String LAUNCH_IMPORT_CONTENT = PACKAGE_NAME + ".LaunchImportContent";
    public static final String START_LIBRARY_SYNC_SERVICE = PACKAGE_NAME + ".StartLibrarySyncService";
    public static final String LAUNCH_WEBSTORE = PACKAGE_NAME + ".LaunchWebStore";
    public static final String LAUNCH_QUICK_BUY = PACKAGE_NAME + ".LaunchPurchase";
    public static final String LAUNCH_DOWNLOAD_ALL = PACKAGE_NAME + ".LaunchDownloadAll";
    public static final String LAUNCH_PAUSE_ALL = PACKAGE_NAME + ".LaunchPauseAll";
    public static final String LAUNCH_RATE_AND_REVIEW = PACKAGE_NAME + ".LaunchRateReview";
    public static final String LAUNCH_MARK_AS_CLOSED = PACKAGE_NAME + ".LaunchMarkAsClosed";

    @Deprecated
    public static final String LAUNCH_STACK = PACKAGE_NAME + ".LaunchStack";
    public static final String LAUNCH_REMOVE_BOOK = PACKAGE_NAME + ".LaunchRemoveBook";
    /**
     * This value differs from REQUEST_REMOVE_MULTIPLE_BOOKS (1001 versus 1002), so a result
     * handler that matches on these request codes can tell single removals from multiple removals.
     */
    public static final int REQUEST_REMOVE_BOOK = 1001;
    public static final String LAUNCH_REMOVE_MULTIPLE_BOOKS = PACKAGE_NAME + ".LaunchRemoveMultipleBooks";
    public static final int REQUEST_REMOVE_MULTIPLE_BOOKS = 1002;

    /**
     * The value stored under this key is a REMOVE_LOCATION name string such as "DEVICE", not the
     * enum itself.
     */
    public static final String KEY_REMOVE_PARAMS = "RemoveParams";
    /**
     * The volume id goes under this key for every single-title Intent here except the preview
     * Intent, which uses Intent.EXTRA_TEXT instead.
     */
    public static final String CONTENT_ID = "ContentID";
    public static final String TITLE = "Title";
    public static final String HOME_PAGE = "HomePage";
    public static final String PREVIEW_BOOK = PACKAGE_NAME + ".ACTION_PREVIEW_BOOK";
    public static final String LAUNCH_KOBO_SETTINGS = PACKAGE_NAME + ".LaunchKoboSettings";
    public static final String OPEN_HOME_PAGE = "com.garridex.launcher.OpenHomePage";
    public static final String LIGHT_THEME_EXTRAS = "UseLightTheme";
    public static final String IGNORE_PREV_SYNC_TIME = "IgnorePrevSyncTime";
    public static final String ALLOW_NOTIFICATIONS = "AllowNotifications";
    public static final String SYNC_TIMEOUT_OVERRIDE = "SyncTimeoutOverride";
    public static final String KEY_TRACKING_URL  = "TrackingURL";
    public static final String TRACKING_URL_LAUNCHER = "/Launcher";
    public static final String DEVICE_REMOVE_ID_LIST = "DeviceRemoveIDList";
    public static final String LIBRARY_REMOVE_ID_LIST = "LibraryRemoveIDList";
    public static final String LAUNCH_WEBSTORE_CONTENT_EXTRA = "LAUNCH_WEBSTORE_CONTENT_EXTRA";
    public static final String LAUNCH_WEBSTORE_CONTENT_EXTRA_MAGAZINES = "MAGAZINES";
    public static final String LAUNCH_WEBSTORE_CONTENT_EXTRA_BOOKS = "BOOKS";
    public static final String LAUNCH_SEARCH_RESULTS = PACKAGE_NAME + ".LaunchSearchResults";

    public static final String OPEN_POCKET_COLLECTION = PACKAGE_NAME_LAUNCHER + ".OpenPocketCollection";
    public static final String OPEN_BOOK_COLLECTION = PACKAGE_NAME_LAUNCHER + ".OpenBookCollection";

    /**
     * Values cross the Intent boundary as name() strings, so renaming a constant breaks any
     * receiver that parses the string back.
     */
    public static enum REMOVE_LOCATION {
        DEVICE,
        LIBRARY
    }

    /**
     * Values cross the Intent boundary as ordinal() ints, so the declaration order is part of the
     * contract: DASHBOARD is 0 and TAPESTRIES is 4, and inserting or reordering constants changes
     * what receivers see.
     */
    public static enum HomePage {
        DASHBOARD,
        STANDROID1,
        STANDROID2,
        STANDROID3,
        TAPESTRIES
    }

    public static Intent createLaunchReadIntent(String volumeId) {
        Intent launchReadIntent = new Intent(LAUNCH_READ);
        launchReadIntent.putExtra(CONTENT_ID, volumeId);
        return launchReadIntent;
    }

    public static Intent createLaunchRateAndReviewIntent(String volumeId) {
        Intent rateAndReviewIntent = new Intent(LAUNCH_RATE_AND_REVIEW);
        rateAndReviewIntent.putExtra(CONTENT_ID, volumeId);
        return rateAndReviewIntent;
    }

    /**
     * The tracking extra is the fixed path "/Launcher", so the receiver can attribute the request
     * to the launcher.
     */
    public static Intent createLaunchAdditionalInformationIntent(String volumeId) {
        Intent bookInfoIntent = new Intent(LAUNCH_ADDITIONAL_INFORMATION);
        bookInfoIntent.putExtra(CONTENT_ID, volumeId);
        bookInfoIntent.putExtra(KEY_TRACKING_URL, TRACKING_URL_LAUNCHER);

        return bookInfoIntent;
    }

    public static Intent createMarkAsClosedIntent(String volumeId) {
        Intent markAsClosedIntent = new Intent(LAUNCH_MARK_AS_CLOSED);
        markAsClosedIntent.putExtra(CONTENT_ID, volumeId);
        return markAsClosedIntent;
    }

    public static Intent createLaunchImportContentIntent() {
        Intent importContentIntent = new Intent(IntentContract.LAUNCH_IMPORT_CONTENT);
        // The boolean extra is always true here; the remove and settings Intents set the same
        // flag.
        importContentIntent.putExtra(LIGHT_THEME_EXTRAS, true);
        return importContentIntent;
    }

    /**
     * In this overload the caller chooses whether the previous sync time is ignored, and no
     * SYNC_TIMEOUT_OVERRIDE extra is added.
     */
    public static Intent createStartLibrarySyncServiceIntent(boolean ignorePrevSyncTime, boolean allowNotifications) {
        Intent startLibrarySyncServiceIntent = new Intent(START_LIBRARY_SYNC_SERVICE);
        startLibrarySyncServiceIntent.putExtra(IGNORE_PREV_SYNC_TIME, ignorePrevSyncTime);
        startLibrarySyncServiceIntent.putExtra(ALLOW_NOTIFICATIONS, allowNotifications);
        return startLibrarySyncServiceIntent;
    }

    /**
     * This overload always sends IGNORE_PREV_SYNC_TIME as false and adds the given long as the
     * timeout override. Java overload rules mean a call such as (5000, true) widens the int to
     * long and lands here, while (true, true) picks the boolean overload.
     */
    public static Intent createStartLibrarySyncServiceIntent(long millisecondsSinceLastSync, boolean allowNotifications) {
        Intent startLibrarySyncServiceIntent = new Intent(START_LIBRARY_SYNC_SERVICE);
        startLibrarySyncServiceIntent.putExtra(IGNORE_PREV_SYNC_TIME, false);
        startLibrarySyncServiceIntent.putExtra(SYNC_TIMEOUT_OVERRIDE, millisecondsSinceLastSync);
        startLibrarySyncServiceIntent.putExtra(ALLOW_NOTIFICATIONS, allowNotifications);
        return startLibrarySyncServiceIntent;
    }

    public static Intent createLaunchQuickBuyIntent(String volumeId, String title) {
        Intent quickBuyIntent = new Intent(LAUNCH_QUICK_BUY);
        quickBuyIntent.putExtra(CONTENT_ID, volumeId);
        quickBuyIntent.putExtra(TITLE, title);
        return quickBuyIntent;
    }

    /**
     * A null removeParams throws NullPointerException at name(), before the Intent is returned.
     */
    public static Intent createLaunchRemoveBookIntent(String volumeId, REMOVE_LOCATION removeParams) {
        Intent removeBookIntent = new Intent(LAUNCH_REMOVE_BOOK);
        removeBookIntent.putExtra(CONTENT_ID, volumeId);
        // For example, REMOVE_LOCATION.LIBRARY is sent as the string "LIBRARY".
        removeBookIntent.putExtra(KEY_REMOVE_PARAMS, removeParams.name());
        removeBookIntent.putExtra(LIGHT_THEME_EXTRAS, true);
        return removeBookIntent;
    }

    public static Intent createPreviewBookIntent(String volumeId) {
        Intent previewBookIntent = new Intent(PREVIEW_BOOK);
        // The volume id goes under the platform EXTRA_TEXT key rather than CONTENT_ID, so a
        // receiver reading CONTENT_ID would find nothing.
        previewBookIntent.putExtra(Intent.EXTRA_TEXT, volumeId);
        return previewBookIntent;
    }

    public static Intent createDownloadAllIntent() {
        return new Intent(LAUNCH_DOWNLOAD_ALL);
    }

    public static Intent createPauseAllIntent() {
        return new Intent(LAUNCH_PAUSE_ALL);
    }

    public static Intent createOpenPocketCollectionIntent() {
        return new Intent(OPEN_POCKET_COLLECTION);
    }

    public static Intent createKoboSettingsIntent() {
        Intent launchKoboSettingsIntent = new Intent(LAUNCH_KOBO_SETTINGS);
        launchKoboSettingsIntent.putExtra(LIGHT_THEME_EXTRAS, true);
        launchKoboSettingsIntent.putExtra(KEY_TRACKING_URL, TRACKING_URL_LAUNCHER);
        return launchKoboSettingsIntent;
    }

    public static Intent openBookCollectionIntent() {
        return new Intent(OPEN_BOOK_COLLECTION);
    }

    /**
     * No content extra is added, unlike the magazines and books variants below.
     */
    public static Intent createLaunchWebstoreIntent() {
        return new Intent(LAUNCH_WEBSTORE);
    }

    public static Intent createLaunchWebstoreMagazinesIntent() {
        Intent intent = new Intent(LAUNCH_WEBSTORE);
        // The string "MAGAZINES" or "BOOKS" under LAUNCH_WEBSTORE_CONTENT_EXTRA is what tells
        // these variants apart from the plain webstore Intent.
        intent.putExtra(LAUNCH_WEBSTORE_CONTENT_EXTRA, LAUNCH_WEBSTORE_CONTENT_EXTRA_MAGAZINES);
        return intent;
    }

    public static Intent createLaunchWebstoreBooksIntent() {
        Intent intent = new Intent(LAUNCH_WEBSTORE);
        intent.putExtra(LAUNCH_WEBSTORE_CONTENT_EXTRA, LAUNCH_WEBSTORE_CONTENT_EXTRA_BOOKS);
        return intent;
    }

    public static Intent createNavigateToHomePageIntent(HomePage homePage) {
        Intent navigateToHomePageIntent = new Intent(OPEN_HOME_PAGE);
        // The receiver gets an int; for example, STANDROID2 is sent as 2 (DASHBOARD 0, STANDROID1
        // 1, STANDROID2 2).
        navigateToHomePageIntent.putExtra(HOME_PAGE, homePage.ordinal());
        return navigateToHomePageIntent;
    }

    public static Intent createSearchResultsIntent(String searchTerm) {
        Intent intent = new Intent(LAUNCH_SEARCH_RESULTS);
        // SearchManager.QUERY is the standard Android key for a search string, so a receiver can
        // read the term with the usual search-intent handling.
        intent.putExtra(SearchManager.QUERY, searchTerm);
        return intent;
    }

    public static Intent createLaunchRemoveMultipleBooksIntent(ArrayList<String> deviceRemoveIdList, ArrayList<String> libraryRemoveIdList) {
        Intent removeMultipleBooks = new Intent(LAUNCH_REMOVE_MULTIPLE_BOOKS);
        // Both lists are stored as string ArrayList extras under separate keys, so one Intent can
        // carry device removals and library removals at the same time.
        removeMultipleBooks.putStringArrayListExtra(DEVICE_REMOVE_ID_LIST, deviceRemoveIdList);
        removeMultipleBooks.putStringArrayListExtra(LIBRARY_REMOVE_ID_LIST, libraryRemoveIdList);
        removeMultipleBooks.putExtra(LIGHT_THEME_EXTRAS, true);
        return removeMultipleBooks;
    }
}
