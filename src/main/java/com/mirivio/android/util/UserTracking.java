/*
 * One shared instance sends each user action to one of two sinks, and each sink is created on
 * first use under the instance lock. Look-ups become events built by the event factory and sent
 * through the analytics manager. Every other action becomes a named action measured on one
 * attribution tracker. Login and registration store the user id on that tracker before measuring,
 * so later log lines carry that id until another login or registration replaces it.
 */
package com.mirivio.android.util;

import com.garridex.readerlibrary.analytics.AnalyticsManager;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.lookup.AbsLookupActivity;
import com.mirivio.android.providers.api.shortcovers.ServiceConfiguration;
import com.mirivio.android.usertesting.AnalyticsEventFactory;

/**
 * Tracks what the user does for the app's own analytics service (look-ups) and for the
 * install-attribution tracker (sign-ins, registrations, first start, purchases, overview button
 * choices).
 */
public class UserTracking {

    /**
     * With the constructor private, this is the only instance, so the tracker and analytics
     * manager it builds are shared across the whole app.
     */
    public static final UserTracking INSTANCE = new UserTracking();

    private static final String TAG = UserTracking.class.getSimpleName();

    private HasOffersTracker hasOffersTracker;
    private AnalyticsManager analyticsManager;

    private UserTracking() {
    }

    /**
     * The install-attribution tracker: it keeps the user's ids and reports the actions measured
     * for them.
     */
    public static class HasOffersTracker {
        /**
         * Stays null until trackLogin or trackRegisterUser sets it, so install, purchase and
         * overview actions measured before that log a null user.
         */
        private String userId;
        private String facebookUserId;

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setFacebookUserId(String facebookUserId) {
            this.facebookUserId = facebookUserId;
        }

        /**
         * Only writes a debug line; both ids are read when it is called, so it reports whatever
         * ids were set last.
         */
        public void measureAction(String action) {
            Log.d(TAG, "Attribution action: " + action + " user: " + userId + " facebook user: " + facebookUserId);
        }
    }

    /**
     * Synchronized so that two threads calling at once can't each create a tracker, with one of
     * them losing the ids set on it.
     */
    public synchronized HasOffersTracker getHasOffersTracker() {
        if (hasOffersTracker == null) {
            hasOffersTracker = new HasOffersTracker();
        }
        return hasOffersTracker;
    }

    public void trackLookupAction(String searchTerm, String contentId, AbsLookupActivity.LookupType type, String contentPath) {
        getAnalyticsManager().trackEvent(AnalyticsEventFactory.getInstance().newLookupEvent(searchTerm, contentId, type, contentPath));
    }

    public void trackLogin(String userId) {
        // The id is stored before the action is measured, so the "login" line already names this
        // user.
        getHasOffersTracker().setUserId(userId);
        getHasOffersTracker().measureAction("login");
    }

    public void trackRegisterUser(String userId) {
        getHasOffersTracker().setUserId(userId);
        getHasOffersTracker().measureAction("registration");
    }

    public void trackFirstTimeAppStartup() {
        getHasOffersTracker().measureAction("install");
    }

    public void trackPurchaseBook() {
        getHasOffersTracker().measureAction("purchase");
    }

    public void trackOverviewButtonPreview() {
        getHasOffersTracker().measureAction("overview_preview");
    }

    public void trackOverviewButtonDownload() {
        getHasOffersTracker().measureAction("overview_download");
    }

    /**
     * Ends the tracked app session (the app went to the background).
     */
    public void stop() {
        Log.d(TAG, "Tracking session stopped");
    }

    private synchronized AnalyticsManager getAnalyticsManager() {
        if (analyticsManager == null) {
            // Built on the first look-up with the application context rather than an activity, so
            // the manager is not tied to any one screen.
            analyticsManager = new AnalyticsManager(Application.getContext(), new ServiceConfiguration());
        }
        return analyticsManager;
    }
}
