/*
 * Tracks whether the user is reading a book by counting open content viewer screens, identified by
 * class name. Opening the first viewer creates and starts a ReadingSession, which fires a session
 * event, schedules a two-hour broadcast and announces the reader as active. Closing the last
 * viewer stops it, fires an elapsed-time event and cleans up. Pause and restart stop and start the
 * same session, whose page-turn timestamp, limited by the outer safety flag, measures reading time
 * between events. The inner class reads the outer manager's helpers and flag, so it exists only
 * through the manager.
 */
package com.mirivio.android.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.callbacks.BaseContentViewerBroadcastReceiver;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;

import java.util.HashSet;
import java.util.Set;

public class ReadingSessionManager {

    /**
     * Created paused. Start and stop toggle isPaused, and every caller checks it, so stop runs at
     * most once per start.
     */
    public class ReadingSession {

        private boolean isPaused;
        private long prevPageTurnTime;

        private AlarmManager alarmManager;
        private PendingIntent alarmManagerPendingIntent;

        private String readingVolumeId;
        /**
         * A set, so two open screens of the same class count once and closing either one removes
         * the entry.
         */
        private Set<String> activeCoreReadingScreens; // activity class names

        // whether or not smil read along has been prompted for a given ReadingSession
        private boolean hasShownSMILReadAlongPromptForCurrentlyReading;
        // whether or not the SMIL read along feature is active
        private boolean isSMILReadAlongOnForCurrentlyReading;

        private ReadingSession(String readingContentId) {
            this.readingVolumeId = readingContentId;
            this.activeCoreReadingScreens = new HashSet<>();
            this.isPaused = true;
        }

        private void start(long prevPageTurnTime) {
            isPaused = false;
            this.prevPageTurnTime = prevPageTurnTime;

            // Fired on every start, including each restart after a pause.
            eventEngineHelper.fireReadingSessionEvent(readingVolumeId);

            Context ctx = Application.getContext();
            alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            if(Application.isKoboAndNotZeusLauncher()) {
                Intent intent = new Intent("kobo.intent.action.READER_ACTIVE");
                intent.putExtra("kobo.intent.extra.reader_active_on", true);
                Application.getContext().sendBroadcast(intent);
            }

            /* Schedule a broadcast two hours from now; it is cancelled when the session stops. */
            Intent intent = new Intent(BaseContentViewerBroadcastReceiver.READ_FOR_TWO_HOURS_ACTION);
            intent.setPackage(Application.getContext().getPackageName());
            intent.putExtra(BaseContentViewerBroadcastReceiver.READ_FOR_TWO_HOURS_ACTION, true);
            // Request code 0 and the same intent yield an equal PendingIntent on each start. A new
            // alarm therefore replaces the one before, and stop can cancel it.
            alarmManagerPendingIntent = PendingIntent.getBroadcast(ctx, 0, intent, 0);
            // ELAPSED_REALTIME counts from boot, including sleep, but does not wake the device.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
                    DateUtil.MILLISECONDS_IN_TWO_HOURS, alarmManagerPendingIntent);
        }

        private void stop() {
            isPaused = true;
            // Elapsed time is only reported for a non-empty volume id whose content is stored
            // locally. The interval is measured from the last page turn or start.
            if (!TextUtils.isEmpty(readingVolumeId)) {
                // This call also moves prevPageTurnTime to now.
                int secondsRead = calculatePageTurnInterval();
                Content content = contentProvider.getLocalContent(readingVolumeId);
                if(content != null) {
                    eventEngineHelper.fireReadingTimeElapsedEvent(secondsRead, content);
                }
            }
            //reset flags
            hasShownSMILReadAlongPromptForCurrentlyReading = false;
            isSMILReadAlongOnForCurrentlyReading = false;

            // cancel the pending two-hour broadcast
            if(alarmManager != null && alarmManagerPendingIntent != null) {
                alarmManager.cancel(alarmManagerPendingIntent);
            }
            // send broadcast that the reader is no longer active
            if (Application.isKoboAndNotZeusLauncher()) {

                Intent intent = new Intent("kobo.intent.action.READER_ACTIVE");
                intent.putExtra("kobo.intent.extra.reader_active_on", false);
                Application.getContext().sendBroadcast(intent);
            }
            // send any unsynced entitlements after closing the book
            BookHelper.sendUnsyncedEntitlements();

            // Local highlights are cleaned up in the background, and unsent ones are sent only
            // after that task finishes.
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    contentProvider.cleanupLocalHighlights();
                }
                @Override
                protected void onPostExecute() {
                    SocialRequestHelper.getInstance().sendUnsentHighlights();
                }
            }
                    .submit();

        }

        private void addCoreReadingScreen(String readingScreenType) {
            activeCoreReadingScreens.add(readingScreenType);
        }

        private void removeCoreReadingScreen(String readingScreenType) {
            activeCoreReadingScreens.remove(readingScreenType);
        }

        private boolean hasRemainingReadingScreens() {
            return !activeCoreReadingScreens.isEmpty();
        }

        public void setHasShownSMILReadAlongPromptForCurrentlyReading() {
            hasShownSMILReadAlongPromptForCurrentlyReading = true;
        }

        public boolean hasShownSMILReadAlongPromptForCurrentlyReading() {
            return hasShownSMILReadAlongPromptForCurrentlyReading;
        }

        public void setIsSMILReadAlongOnForCurrentlyReading(boolean isReadAlongOn) {
            isSMILReadAlongOnForCurrentlyReading = isReadAlongOn;
        }

        public boolean isSMILReadAlongOnForCurrentlyReading() {
            return isSMILReadAlongOnForCurrentlyReading;
        }

        /**
         * Counts whole seconds since the previous page turn or start, then resets the base to now
         * so the next call measures from here. Negative gaps become 0. With checks on, 450 seconds
         * is capped to 300; with checks off, every call returns 3600 whatever the gap.
         */
        public int calculatePageTurnInterval() {
            long currentTime = DateUtil.getStandardDate();
            int secondsRead = (int) ((currentTime - this.prevPageTurnTime) / 1000);

            if (secondsRead < 0) secondsRead = 0;
            if(statsSafetyChecksOn){
                secondsRead = Math.min(secondsRead, 300); // Capping elapsed reading time at 5 minutes
            }else{
                secondsRead = 60*60; // fixed elapsed reading time of 1 hour
            }

            this.prevPageTurnTime = currentTime;
            return secondsRead;
        }

        public long getPreviousPageTurnTime(){
            return this.prevPageTurnTime;
        }

    }


    private static ReadingSessionManager instance;

    private EventEngineHelper eventEngineHelper;
    private SaxLiveContentProvider contentProvider;
    private Set<String> temporaryReadingScreens; // activity class names seen before a session starts
    /**
     * Read by each session when it measures reading time; defaults to true.
     */
    private boolean statsSafetyChecksOn = true;

    private DateUtil dateUtil;
    private ReadingSession currentReadingSession = null;

    /**
     * Takes the shared event and content helpers once, and all sessions use them.
     */
    private ReadingSessionManager(){
        eventEngineHelper = EventEngineHelper.INSTANCE;
        contentProvider = SaxLiveContentProvider.getInstance();
        this.temporaryReadingScreens = new HashSet<>();
    }

    /**
     * Lazily creates one shared manager on the first call.
     */
    public static ReadingSessionManager getInstance() {
        if (instance == null) {
            instance = new ReadingSessionManager();
        }
        return instance;
    }

    public boolean isReadingSessionActivity(Activity activity) {
        // True for the content viewer class and any subclass.
        return AbstractContentViewer.class.isAssignableFrom(activity.getClass());
    }

    public boolean isInReadingSession() {
        return (null != currentReadingSession);
    }

    public ReadingSession getCurrentReadingSession() {
        return currentReadingSession;
    }

    public void createReadingSessionActivity(String volumeId, AbstractContentViewer activity) {
        createReadingSessionActivity(volumeId, activity.getClass());
    }

    private void createReadingSessionActivity(String volumeId, Class<?> activityClass) {
        String activityName = activityClass.getName();

        // Only a content viewer class can open a new session. Screens recorded before it are moved
        // into the session, and the temporary set is emptied.
        if (!isInReadingSession()
                && AbstractContentViewer.class.isAssignableFrom(activityClass)) {
            currentReadingSession = new ReadingSession(volumeId);
            currentReadingSession.start(DateUtil.getStandardDate());
            for (String temporaryType : temporaryReadingScreens) {
                currentReadingSession.addCoreReadingScreen(temporaryType);
            }
            temporaryReadingScreens.clear();
        }

        // Without a session, the screen is parked in the temporary set; otherwise it joins the
        // session.
        if (!isInReadingSession()) {
            addTemporaryReadingScreen(activityName);
        } else {
            currentReadingSession.addCoreReadingScreen(activityName);
        }
    }

    public void destroyReadingSessionActivity(AbstractContentViewer activity) {
        destroyReadingSessionActivity(activity.getClass());
    }

    private void destroyReadingSessionActivity(Class<?> activityClass) {
        String activityName = activityClass.getName();

        if (isInReadingSession()) {
            currentReadingSession.removeCoreReadingScreen(activityName);
            // The session ends only when its last screen is gone. It is stopped first if still
            // running, so its events fire, and then dropped.
            if (!currentReadingSession.hasRemainingReadingScreens()) {
                if (!currentReadingSession.isPaused) {
                    currentReadingSession.stop();
                }
                currentReadingSession = null;
            }
        } else {
            removeTemporaryReadingScreen(activityName);
        }
    }

    /**
     * Stops a running session, which reports time up to now, then starts it again with the given
     * page start as the base. A paused session is only started, and nothing happens without a
     * session.
     */
    public void restartReadingSession(long pageStartTime) {
        if(isInReadingSession()) {
            if (!currentReadingSession.isPaused) {
                currentReadingSession.stop();
            }
            currentReadingSession.start(pageStartTime);
        }
    }

    public void pauseReadingSession(){
        if(isInReadingSession() && !currentReadingSession.isPaused) {
            currentReadingSession.stop();
        }
    }

    /**
     * Drops the session without calling stop, so no elapsed-time event is fired and the alarm is
     * not cancelled here.
     */
    public void clearReadingSession() {
        currentReadingSession = null;
        temporaryReadingScreens.clear();
    }

    private void addTemporaryReadingScreen(String readingScreenType) {
        temporaryReadingScreens.add(readingScreenType);
    }

    private void removeTemporaryReadingScreen(String readingScreenType) {
        temporaryReadingScreens.remove(readingScreenType);
    }

    public void setStatsSafetyChecksOn(boolean statsSafetyChecksOn) {
        this.statsSafetyChecksOn = statsSafetyChecksOn;
    }
}
