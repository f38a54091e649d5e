/*
 * Shared lifecycle handling that an activity forwards its callbacks to. onCreate registers the
 * activity with the activities manager, sets up its UI and creates the listener list that
 * onConfigurationChanged fans out to. Resume and pause are reported to the session manager only
 * when the activity asks for it. onStart may stop an expired log-saving session, then either
 * starts the urgent-news task or goes straight to the app dialog check. A pending refresh source
 * is stored by setActivityRefresh, passed to the activity's refreshContents on each resume, and
 * cleared by this class's refreshContents.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.PixelFormat;
import android.view.KeyEvent;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.IKoboActivity;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.RSSFeedsProvider;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.SessionManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Vector;

public class ActivityDelegate {

    protected IKoboActivity activity;
    /**
     * Created only in onCreate, so add, remove and configuration calls made before onCreate would
     * find it null.
     */
    private List<ComponentCallbacks> configListeners;
    /**
     * Null means no refresh is waiting; otherwise holds the source the next resume will refresh
     * from.
     */
    private ContentSource pendingRefresh;

    public ActivityDelegate(IKoboActivity activity) {
        this.activity = activity;
    }

    protected Activity getActivity() {
        return (Activity) activity;
    }

    public void onCreate() {
        ActivitiesManager.INSTANCE.addActivity(activity);
        UIFactory.setupUI(getActivity());
        configListeners = new Vector<ComponentCallbacks>();
        getActivity().getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    public void onResume() {
        if (activity.shouldTrackActivityPauseResume()) {
            SessionManager.getInstance().trackActivityResume(getActivity());
        }
        // Runs on every resume, so a source stays pending and is re-sent until refreshContents
        // clears it.
        handlePendingRefresh();
    }

    public void onPause() {
        if (activity.shouldTrackActivityPauseResume()) {
            SessionManager.getInstance().trackActivityPause();
        }
    }

    public void onStart() {
        Activity currentActivity = getActivity();
        boolean shouldSaveLogs = Log.shouldSaveLogs();
        Log.setUncaughtExceptionHandler(shouldSaveLogs);

        // Skipped for the loading and dialog activities, and when external storage is unavailable.
        if(shouldSaveLogs && FileUtil.INSTANCE.isExternalStorageAvailable()
                && !(currentActivity instanceof AppLoading) && !(currentActivity instanceof ShowDialogActivity)) {
            // Log saving stops and the encrypted log is created after 30 minutes
            long timeSinceOptionWasSelected = Log.getSaveLogsOptionSelectedTime();
            // The limit is 30 × 60,000 = 1,800,000 ms after the option was selected.
            if (System.currentTimeMillis() - timeSinceOptionWasSelected >= 30 * android.text.format.DateUtils.MINUTE_IN_MILLIS) {
                Log.setShouldSaveLogs(false, 0, currentActivity);
                Helper.createEncryptedLog(currentActivity);
            }
        }

        // The app dialog is shown either here or after the urgent-news task finishes without
        // opening an item, so it never competes with an opened news item.
        if (this.activity.shouldShowUrgentNews()) {
            new ShowUrgentNewsTask(this).submit();
        } else {
            showRakutenAppDialog();
        }
    }

    private void showRakutenAppDialog() {
        if (activity.shouldShowRakutenAppDialog()) {
            UIHelper.INSTANCE.checkAndShowRakutenAppDialog(getActivity());
        }
    }

    public void onStop() {
        System.gc();
    }

    public void setActivityRefresh(ContentSource source) {
        // A remote source always replaces what is pending, while any other source is stored only
        // if nothing is pending. For example, a pending non-remote source is overwritten by
        // FROM_REMOTE, but a pending FROM_REMOTE is kept when a non-remote source arrives.
        if (pendingRefresh == null || source == ContentSource.FROM_REMOTE) {
            pendingRefresh = source;
        }
    }

    public void handlePendingRefresh() {
        if (pendingRefresh != null) {
            activity.refreshContents(pendingRefresh);
        }
    }

    public void refreshContents(ContentSource source) {
        if (pendingRefresh != null) {
            // The pending source is cleared by a remote refresh or by a refresh of the same
            // source. If FROM_REMOTE is pending, a non-remote refresh leaves it pending for the
            // next resume.
            if (source == ContentSource.FROM_REMOTE || pendingRefresh == source) {
                pendingRefresh = null;
            }
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (ComponentCallbacks cb : configListeners) {
            cb.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Consumes D-pad key presses.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                return false;
        }
    }

    public void addConfigurationListener(ComponentCallbacks listener) {
        configListeners.add(listener);
    }

    public void removeConfigurationListener(ComponentCallbacks listener) {
        configListeners.remove(listener);
    }

    private static class ShowUrgentNewsTask extends AsyncResultTask<Boolean> {
        /**
         * Held weakly so a running task does not keep the delegate and its activity reachable.
         */
        private WeakReference<ActivityDelegate> delegateRef;
        private ShowUrgentNewsTask(ActivityDelegate delegate) {
            delegateRef = new WeakReference<ActivityDelegate>(delegate);
        }

        @Override
        protected Boolean createResult() {
            ActivityDelegate delegate = delegateRef.get();

            if (delegate == null) {
                return false;
            }

            try {
                // Only the first unread entry with category "urgent" is opened; the scan stops
                // there and returns true.
                List<RSSFeedEntry> rssFeedEntries = RSSFeedsProvider.getInstance().getRSSFeedEntries();
                for (RSSFeedEntry feedEntry : rssFeedEntries) {
                    if (feedEntry.getCategory().equals("urgent") && !feedEntry.isRead()) {
                        NavigationHelper.INSTANCE.goToNewsItem(delegate.getActivity(), feedEntry);
                        return true;
                    }
                }
            } catch (NullPointerException e) {
                Log.e(delegate.getActivity().getClass().getSimpleName(), e.toString());
            } catch (SQLiteDiskIOException e) {
                Log.e(delegate.getActivity().getClass().getSimpleName(), e.toString());
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ActivityDelegate delegate = delegateRef.get();

            // A null or false result, such as no urgent entry, a failure or a collected delegate,
            // leads to the dialog, but only if the delegate still exists.
            if ((result == null || !result) && delegate != null) {
                delegate.showRakutenAppDialog();
            }
        }
    }
}
