package com.mirivio.android.util;

import static com.mirivio.android.providers.settings.SettingsProvider.BooleanPrefs.SETTINGS_HAS_BUILT_INITIAL_TILE_TABLE;
import static com.mirivio.android.providers.settings.SettingsProvider.BooleanPrefs.SETTINGS_HAS_COMPLETED_TASTE_PROFILE;
import static com.mirivio.android.providers.settings.SettingsProvider.IntPrefs.SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING;
import static com.mirivio.android.providers.settings.SettingsProvider.IntPrefs.SETTINGS_APP_LAUNCH_COUNT_SINCE_TASTE_PROFILE;
import static com.mirivio.android.providers.settings.SettingsProvider.StringPrefs.SETTINGS_PREVIOUS_USER_ID;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.garridex.readerlibrary.download.MagazinePileDownloadStatusProvider;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.authenticator.AccountHelper;
import com.mirivio.android.content.ContentFilter;
import com.mirivio.android.content.User;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadNotificationManager;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.readinglife.awardsengine.AwardsEngine;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.taplytics.TaplyticsHelper;
import com.mirivio.android.tasteprofile2014.TasteProfileHelper;
import com.mirivio.android.widget.WidgetHelper;

import rx.Completable;
import rx.schedulers.Schedulers;

public class SessionManager 
{
    private static SessionManager instance;
    /**
     * Built from the application context's package name during class initialization, so the
     * Application context must exist before this class is first used.
     */
    public static final String LOGIN_ACTION = Application.getContext().getPackageName() + ".ACTION_READER_LOGIN";
    public static final String LOGOUT_ACTION = Application.getContext().getPackageName() + ".ACTION_READER_LOGOUT";
    
    public static IntentFilter LOGIN_ACTION_FILTER = new IntentFilter(LOGIN_ACTION);
    public static IntentFilter LOGOUT_ACTION_FILTER = new IntentFilter(LOGOUT_ACTION);
    
    private UserTracking userTrackingHelper;
    
    private boolean needsLogout;
    
    private long activityResumeTime = 0;
    private long activityPauseTime = 0;
    private long sessionStartTime = 0;
    private Handler eventHandler;
    private ReadingSessionManager readingSessionManager;
    
    private SaxLiveContentProvider contentProvider;
    private UserProvider userProvider;
 
    SessionManager(UserTracking userTracking, SaxLiveContentProvider contentProvider, UserProvider userProvider, ReadingSessionManager readingSessionManager) {
        this.userTrackingHelper = userTracking;
        this.readingSessionManager = readingSessionManager;
        this.contentProvider = contentProvider;
        this.userProvider = userProvider;
    }

    /**
     * The first call fixes the concrete type: Japan builds get RakutenSessionManager, all others
     * get the base class.
     */
    public static SessionManager getInstance() {     	
        if(instance == null) {
            if(Application.IS_JAPAN_APP) {
                instance = new RakutenSessionManager(UserTracking.INSTANCE, SaxLiveContentProvider.getInstance(), UserProvider.getInstance(), ReadingSessionManager.getInstance());
            } else {
                instance = new SessionManager(UserTracking.INSTANCE, SaxLiveContentProvider.getInstance(), UserProvider.getInstance(), ReadingSessionManager.getInstance());
            }
        }
        return instance;
    }

    /**
     * Trigger the functions to be performed after a successful login
     * @param user The user who logged in.
     */
    public void login(User user, AnalyticsConstants.LoginType loginType) {
    	// Defaults to starting a library sync after login.
    	this.login(user, true, loginType);
    }
    
    /**
     * The new user is stored before accounts are added, and notifications are turned back on after
     * being disabled at logout.
     */
    public void login(User user, boolean startLibrarySync, AnalyticsConstants.LoginType loginType) {
        boolean previousUserWasDifferent = previousUserWasDifferent(user);
        userProvider.setUser(user);
        //if we are logging into an account, then we should always turn on notifications
        DownloadNotificationManager.getInstance().setNotificationsDisabled(false);

        addAccount(user);
        doCommonLoginActions(previousUserWasDifferent, startLibrarySync, loginType);
    }

    protected void addAccount(User user) {
        AccountHelper.addAccount(user);
    }

    /**
     * Trigger the functions that need to occur after a logout.
     * @param signOutOrigin where the sign out was started from; not tracked if null
     */
    public void logout(AnalyticsConstants.SignOutOrigin signOutOrigin) {
        // Captured before UserProvider.logout() so removeAccount still receives the signed-out
        // user.
        User previousUser = userProvider.getUser();
        cancelCurrentLibraryTasks();
        // download notifications are disabled while logged out
        DownloadNotificationManager.getInstance().setNotificationsDisabled(true);

        // get rid of any info associated with this user
        UserProvider.getInstance().logout();
        removeAccount(previousUser);
        doCommonLogoutActions();
        if (signOutOrigin != null) {
            Analytics.trackSignedOut(signOutOrigin);
        }
    }

    protected void removeAccount(User previousUser) {
        AccountHelper.removeAccount(previousUser);
    }

    public void switchUser(User user) {
    	// Defaults to starting a library sync after the switch.
    	this.switchUser(user, true);
    }
    
    /**
     *  Replaces the current user with the given one.
     *  @param user - the User object representation of the user who is signing in
     */
    public void switchUser(User user, boolean startLibrarySync) {
        // Sync is cancelled before the logout actions clear user data and before a new sync may
        // start for the incoming user.
        cancelCurrentLibraryTasks();
        // Read before setUser() replaces it; switchAccounts needs the old user to decide whether
        // to remove its account.
        User previousUser = userProvider.getUser();
    	boolean previousUserWasDifferent = previousUserWasDifferent(user);
        doCommonLogoutActions();
        
        //Update the userProvider before adding or removing accounts, 
        //as the event listeners can grab the current user and pass along redundant logins.
        userProvider.setUser(user);
        
        switchAccounts(user, previousUser);
        doCommonLoginActions(previousUserWasDifferent, startLibrarySync);
    }
    
    protected void switchAccounts(User user, User previousUser) {
        // The new account is added before the old one is removed. The removal is skipped when both
        // users share an account key, which would otherwise drop the account just added.
        AccountHelper.addAccount(user);
        //Only remove the previous account if its account key differs from the new user's.
        if (!AccountHelper.doUsersHaveSameAccountKey(user, previousUser)) {
            AccountHelper.removeAccount(previousUser);
        }
	}
    
    private void cancelCurrentLibraryTasks() {
    	LibrarySyncManager.INSTANCE.cancelCurrentSyncTask();
    }

    /**
     * This stores the new user's ID as the previous one before returning. A second call with the
     * same user therefore returns false, so call it once per login and before anything else reads
     * the stored ID.
     */
    private boolean previousUserWasDifferent(User newUser) {
	    String previousUserId = SETTINGS_PREVIOUS_USER_ID.get();
	    //The previous user's ID is empty if no user was logged in before, which counts as different.
	    SETTINGS_PREVIOUS_USER_ID.put(newUser.getUserID());
	    return TextUtils.isEmpty(previousUserId) || !newUser.getUserID().equals(previousUserId);
	}
    
    private void doCommonLogoutActions() {
        //log out of Facebook, via FB API 
        FacebookHelper.logout(null, false, false);

        TagsProvider.getInstance().clear();
        SubscriptionProvider.getInstance().clear();
        // Runs on the io scheduler without waiting, so this method and the logout broadcast below
        // may finish before the repository and SD card are cleared.
        Completable.fromAction(() -> contentProvider.clearRepositoryAndSDCard(ContentFilter.ALL)).subscribeOn(Schedulers.io()).subscribe();
        removeCookies();
        
        //reset the data related to current read
        CurrentReadHelper.getInstance().resetCurrentRead();
        
    	//update widget
    	WidgetHelper.INSTANCE.updateWidgets(true);

        SocialRequestHelper.getInstance().clearAuthToken();
        OneStore.getInstance().clearDeviceAuth();
        DownloadNotificationManager.getInstance().clearDownloadNotifications();
        DownloadManager.getInstance().clearAllDownloads();
        MagazinePileDownloadStatusProvider.clear();
        //Clear some things out of RakutenModule

        RakutenDelegateProvider.getSessionDelegate().onLogout();
        
        //lets send a notification, so that other activities can grab this alert if they need to know a good logout has been completed.
        Intent intent = new Intent(LOGOUT_ACTION); 
        Application.getContext().sendBroadcast(intent);
        
        //refresh relevant screens
		ActivitiesManager.INSTANCE.broadcastScreenRefreshFromRemote();
		
		SettingsHelper.getInstance().resetUserPreferences(true, false);
		TaplyticsHelper.sendUserAttributes(true);
    }
    
    public static void removeCookies() {
    	android.webkit.CookieManager.getInstance().removeAllCookie();
    	CookieSyncManager.getInstance().sync();
    }
   
    private void doCommonLoginActions(boolean previousUserWasDifferent, boolean startLibrarySync) {
    	// Switching users tracks the sign-in with the Default login type.
    	this.doCommonLoginActions(previousUserWasDifferent, startLibrarySync, AnalyticsConstants.LoginType.Default);
    }
    
	private void doCommonLoginActions(boolean previousUserWasDifferent, boolean startLibrarySync, AnalyticsConstants.LoginType loginType) {
        //make changes to awards engine
		AwardsEngine.instance().reinitialize(previousUserWasDifferent);
        
        OneStore.getInstance().clearDeviceAuth();
        
        if (startLibrarySync) {
        	LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible();
        }
        
        SocialRequestHelper.getInstance().clearAuthToken();
        
        //refresh relevant screens
		ActivitiesManager.INSTANCE.broadcastScreenRefreshFromRemote();
		
    	//update widget
    	WidgetHelper.INSTANCE.updateWidgets(true);
        RakutenDelegateProvider.getSessionDelegate().onLogin();
        Intent intent = new Intent(LOGIN_ACTION);
        Application.getContext().sendBroadcast(intent);
        // Marks the tile table as not built so it is built again for the user who just signed in.
        SETTINGS_HAS_BUILT_INITIAL_TILE_TABLE.put(false);
        Analytics.trackSignedIn(loginType);
        TaplyticsHelper.sendUserAttributes(false);
        TaplyticsHelper.registerForQuickBuyExperiment();
	}
    
	/**
	 * The flag alone is not enough; an anonymous user is never logged out at startup.
	 */
	public boolean needsToLogoutAtStartup(){
		//Should only logout if the anonymous account is not currently being used
		return this.needsLogout && !UserProvider.getInstance().isAnonymousUser();
	}
	
	public void setNeedsLogoutAtStartup(boolean needsLogout){
		this.needsLogout = needsLogout;
	}
    
    public void trackActivityResume(Activity resumedActivity) {
    	activityResumeTime = System.currentTimeMillis();
    	// A gap of at least 5000 ms since the last pause counts as a new app session.
    	// activityPauseTime starts at 0, so the first resume always starts one.
    	if (activityResumeTime - activityPauseTime >= 5000) {
    		startAppSession(resumedActivity);
    	} 
    }
    
    void startAppSession(Activity resumedActivity) {
		sessionStartTime = System.currentTimeMillis();
		// Counts every app session start, not only cold launches, since this runs after any resume
		// following a gap of 5000 ms or more.
		int appLaunchesSinceRating = SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING.get() + 1;
		SETTINGS_APP_LAUNCH_COUNT_SINCE_RATING.put(appLaunchesSinceRating);

        int appLaunchesSinceProfileAd = SETTINGS_APP_LAUNCH_COUNT_SINCE_TASTE_PROFILE.get();
        appLaunchesSinceProfileAd = appLaunchesSinceProfileAd + 1;

        // every fifth launch, show the taste profile tile again if it hasn't been completed
        if (appLaunchesSinceProfileAd == 5) {
            appLaunchesSinceProfileAd = 0;
		    if (!SETTINGS_HAS_COMPLETED_TASTE_PROFILE.get()) {
				TasteProfileHelper.updateCTATile(false);
		    }
		}
	    SETTINGS_APP_LAUNCH_COUNT_SINCE_TASTE_PROFILE.put(appLaunchesSinceProfileAd);
	    
	    if (readingSessionManager.isInReadingSession()) {
	    	if (readingSessionManager.isReadingSessionActivity(resumedActivity)) {
	    		ReadingSessionManager.ReadingSession session = readingSessionManager.getCurrentReadingSession();
	    		// The reading clock is shifted forward by the paused time. For example, a page
	    		// turned 30 s before the pause and resumed 10 minutes later gives a new previous
	    		// page turn time of now minus 30 s, so the pause is not counted as reading time.
	    		long pausedTime = activityResumeTime - activityPauseTime;
	    		long newPrevPageTurnTime = session.getPreviousPageTurnTime();
	    		if (pausedTime > 0) {
	    			long prePauseElapsedTime = activityPauseTime - session.getPreviousPageTurnTime();
	    			newPrevPageTurnTime = DateUtil.getStandardDate() - prePauseElapsedTime;
	    		}
	            readingSessionManager.restartReadingSession(newPrevPageTurnTime);
	    	} else {
	    		//If the book is not in view, we won't be able to fire page turn event to restart the session,
	    		//so we clear the session here.
	    		readingSessionManager.clearReadingSession();
	    	}
	    }
    }
    
    private void stopAppSession(long currentActivityPauseTime) {
    	//The elapsed time is currently not used.
    	long elapsedTime = currentActivityPauseTime-sessionStartTime;
    	// The next session's elapsed time is measured from this pause.
    	sessionStartTime = currentActivityPauseTime;
    	
    	if (readingSessionManager.isInReadingSession()) {
    		readingSessionManager.pauseReadingSession();
    	}
    	
    	UserTracking.INSTANCE.stop();
    }

    /**
     * Created lazily on the first pause, bound to the Looper of the calling thread; the delayed
     * session check runs on that thread.
     */
    private Handler getEventHandler() {
    	if (eventHandler == null) {
    		eventHandler = new Handler();
    	}
    	return eventHandler;
    }
    
    public void trackActivityPause() {
    	activityPauseTime = System.currentTimeMillis();
    	final long currentActivityPauseTime = activityPauseTime;
    	long timeToActivityResumeBeforeSessionPause = 5000L;
    	
    	// stop the session only if no activity was resumed after this pause
    	getEventHandler().postDelayed(() -> {
			if (currentActivityPauseTime > activityResumeTime) {
				stopAppSession(currentActivityPauseTime);
			}
		}, timeToActivityResumeBeforeSessionPause);
    }
}
