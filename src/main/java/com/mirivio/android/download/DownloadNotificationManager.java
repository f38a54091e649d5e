/*
 * Keeps one shared system notification, id 10, in step with the downloads: progress, pause,
 * completion, failure and low storage. The public notify methods map each status to a progress,
 * summary, completed or failed update. Each update takes its title and body from DownloadStats
 * counters plus DownloadManager queue counts. It then builds a share PendingIntent on an RxJava io
 * thread, and updateNotification posts the result from a background task. setAppContext must run
 * before any notify call, because it supplies the context, the NotificationManager and the
 * broadcast PendingIntents, and registers the receivers that handle taps and swipes;
 * appIsTerminating unregisters them.
 */
package com.mirivio.android.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;

import com.fernandocejas.frodo.annotation.RxLogObservable;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.share.ShareHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Manages all notifications about downloads (Progress, paused, failed etc.)
 */
public class DownloadNotificationManager {
    /**
     * Lazily created singleton; getInstance is synchronized so two threads cannot each create one.
     */
    private static DownloadNotificationManager instance;
    /**
     * Null until setAppContext runs; every notification and string lookup reads it.
     */
    private Context context;
    private NotificationManager notificationManager;
    /**
     * These four broadcast PendingIntents are built in createNotifications, and each is handled by
     * one of the receivers below.
     */
    private PendingIntent completedClickPendingIntent;
    private PendingIntent clearedPendingIntent;
    private PendingIntent failedClickPendingIntent;
    private PendingIntent outOfSpaceClickPendingIntent;
    /**
     * Null until the first updateNotification call; after that each update swaps in a copy of the
     * previous helper, so earlier content carries over.
     */
    private NotificationBuilderHelper notificationBuilder;
    /**
     * Set when the user swipes the notification away; while true, every notify and update method
     * returns early until reactivateDismissedNotifications clears it.
     */
    private boolean notificationsDismissed;
    /**
     * When true, the next posted update stamps the notification with the current time and clears
     * the flag. It is set again when no downloads remain scheduled or the stats are reset, so one
     * batch of downloads keeps a single timestamp.
     */
    private boolean useCurrentTime = true;
    /**
     * Counters for the batch in progress, used while DownloadManager reports scheduled downloads.
     */
    private DownloadStats activeStats = new DownloadStats();
    /**
     * Counters shown once nothing is scheduled; resetDownloadStats(false) moves a finished
     * non-empty activeStats here.
     */
    private DownloadStats inactiveStats = new DownloadStats();
    private boolean disabled;
    /**
     * True once a notification has been posted; cleared on dismiss, clear or an out-of-space tap,
     * and it gates checkAndswitchToCompletedNotification.
     */
    private boolean isNotificationVisible;
    /**
     * Latest pending share-intent lookup; it is cancelled before a new one starts, so a slower
     * older lookup cannot post over a newer update.
     */
    private Subscription mShareIntentSubscription;

    /**
     * Action strings are prefixed with the package name and computed when the class loads, so
     * Application.getContext must already return a context by then.
     */
    private static final String NOTIFICATION_CLEARED_ACTION =
            Application.getContext().getPackageName() + ".download.DownloadNotificationManager.NotificationCleared";
    private static final IntentFilter NOTIFICATION_CLEARED_FILTER = new IntentFilter(NOTIFICATION_CLEARED_ACTION);

    private static final String COMPLETED_NOTIFICATION_CLICKED_ACTION =
            Application.getContext().getPackageName() + ".download.DownloadNotificationManager.CompletedNotificationClicked";
    private static final IntentFilter COMPLETED_NOTIFICATION_CLICKED_FILTER = new IntentFilter(COMPLETED_NOTIFICATION_CLICKED_ACTION);

    private static final String FAILED_NOTIFICATION_CLICKED_ACTION =
            Application.getContext().getPackageName() + ".download.DownloadNotificationManager.FailedNotificationClicked";
    private static final IntentFilter FAILED_NOTIFICATION_CLICKED_FILTER = new IntentFilter(FAILED_NOTIFICATION_CLICKED_ACTION);

    private static final String OUT_OF_SPACE_NOTIFICATION_CLICKED_ACTION =
            Application.getContext().getPackageName() + ".download.DownloadNotificationManager.OutOfSpaceNotificationClicked";
    private static final IntentFilter OUT_OF_SPACE_NOTIFICATION_CLICKED_FILTER = new IntentFilter(OUT_OF_SPACE_NOTIFICATION_CLICKED_ACTION);

    /**
     * Tap target for progress notifications, created on the first progress update and reused
     * afterwards.
     */
    private PendingIntent downloadClickPendingIntent;

    /**
     * NotificationCompat.Builder exposes no getters, so this helper mirrors every value it sets.
     * That lets the copy constructor rebuild a fresh builder with the same content; since
     * addAction appends to the builder, a fresh builder per update keeps the action buttons from
     * piling up.
     */
    private class NotificationBuilderHelper {
        private final NotificationCompat.Builder builder;
        private final NotificationCompat.BigPictureStyle bigPictureStyle;
        private int smallIcon;
        private int color;
        private String titleText;
        private String bodyText;
        private String imageId;
        private PendingIntent contentIntent;
        private PendingIntent deleteIntent;
        private int progressMax;
        private int progress;
        private int tickerText;
        private boolean autoCancel;
        private long when;

        private NotificationBuilderHelper(final Context context) {
            builder = new NotificationCompat.Builder(context);
            bigPictureStyle = new NotificationCompat.BigPictureStyle();
        }

        /**
         * The BigPictureStyle object is shared, not copied, so the picture and summary text carry
         * over. imageId is assigned directly instead of through setBigPicture, so the cover is not
         * reloaded, and a later call with the same id returns early.
         */
        private NotificationBuilderHelper(final NotificationBuilderHelper original) {
            builder = new NotificationCompat.Builder(context);
            bigPictureStyle = original.bigPictureStyle;
            setSmallIcon(original.smallIcon);
            setColor(original.color);
            setContentTitle(original.titleText);
            setContentText(original.bodyText);
            setContentIntent(original.contentIntent);
            setDeleteIntent(original.deleteIntent);
            setProgress(original.progressMax, original.progress);
            setTicker(original.tickerText);
            setAutoCancel(original.autoCancel);
            setWhen(original.when);
            this.imageId = original.imageId;
        }

        private void setSmallIcon(final int smallIcon) {
            this.smallIcon = smallIcon;
            builder.setSmallIcon(smallIcon);
        }
        private void setColor(int color) {
            this.color = color;
            builder.setColor(color);
        }
        private void setContentTitle(final String contentTitle) {
            this.titleText = contentTitle;
            builder.setContentTitle(contentTitle);
        }
        private void setContentText(final String contentText) {
            this.bodyText = contentText;
            builder.setContentText(contentText);
            // The summary is stored on the shared style too, so it is shown when the big layout is
            // expanded.
            bigPictureStyle.setSummaryText(contentText);
        }
        private void setContentIntent(final PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            builder.setContentIntent(contentIntent);
        }
        private void setDeleteIntent(final PendingIntent deleteIntent) {
            this.deleteIntent = deleteIntent;
            builder.setDeleteIntent(deleteIntent);
        }
        private void setProgress(final int progressMax, final int progress) {
            this.progressMax = progressMax;
            this.progress = progress;
            builder.setProgress(progressMax, progress, false);
        }
        /**
         * The id is always recorded, but the ticker is only set for a positive resource id; 0, the
         * default when nothing was set, is skipped.
         */
        private void setTicker(final int tickerText) {
            this.tickerText = tickerText;
            if (tickerText > 0) {
                builder.setTicker(context.getString(tickerText));
            }
        }
        private void setAutoCancel(final boolean autoCancel) {
            this.autoCancel = autoCancel;
            builder.setAutoCancel(autoCancel);
        }
        private void setWhen(long when) {
            this.when = when;
            builder.setWhen(when);
        }
        /**
         * TextUtils.equals also treats two nulls as equal, so repeating the same id is a no-op. If
         * no local cover exists, a background task fetches the remote cover and sets it on the
         * shared style later, so only notifications built after it arrives show it. Until then the
         * local TabOrTOC image or the default cover is used.
         */
        private void setBigPicture(final String imageId) {
            if (TextUtils.equals(this.imageId, imageId))
                return;
            this.imageId = imageId;
            final ImageConfig coverImageConfig = new ImageConfig(imageId, ImageType.Cover);
            // placeholder first, then asynchronous request to fetch full cover
            Bitmap image = SaxLiveContentProvider.getInstance().getLocalImage(coverImageConfig, true);
            if (image == null) {
                new StatelessAsyncTask() {
                    @Override
                    protected void doTask() {
                        Bitmap fullCover = SaxLiveContentProvider.getInstance().getRemoteImage(coverImageConfig, true);
                        if (fullCover != null) {
                            bigPictureStyle.bigPicture(fullCover);
                        }
                    }
                }.submit();

                ImageConfig ic = new ImageConfig(imageId, ImageType.TabOrTOC);
                image = SaxLiveContentProvider.getInstance().getLocalImage(ic, true);
                if (image == null) {
                    image = Cache.getDefaultCoverImage(context);
                }
            }
            bigPictureStyle.bigPicture(image);
        }
        /**
         * Decodes the resource on every call; the result is only applied when the big style is
         * used.
         */
        private void setBigLargeIcon(final int bigLargeIconId) {
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), bigLargeIconId);
            bigPictureStyle.bigLargeIcon(largeIcon);
        }
        /**
         * The pause action opens an activity with request code 0 and FLAG_UPDATE_CURRENT, so
         * repeated calls reuse one PendingIntent.
         */
        private void addActions(final boolean showPauseAction, final PendingIntent shareIntent) {
            if (showPauseAction) {
                Intent pauseIntent = IntentContract.createPauseAllIntent();
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.notification_pause, context.getString(R.string.notification_pause), contentIntent);
            }
            if (shareIntent != null) {
                builder.addAction(R.drawable.notification_share, context.getString(R.string.share_menu_text), shareIntent);
            }
        }
        /**
         * Without the big style the builder produces a plain notification, and the picture and
         * large icon are ignored.
         */
        private Notification build(final boolean useBigNotification) {
            if (useBigNotification) {
                builder.setStyle(bigPictureStyle);
            }
            return builder.build();
        }
    }

    /**
     * Fired through clearedPendingIntent, the delete intent, when the user swipes the notification
     * away. It discards all counters and blocks further updates.
     */
    private final BroadcastReceiver notificationClearedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            resetDownloadStats(true);
            notificationsDismissed = true;
        }
    };

    /**
     * Fired by tapping a completed notification. It resets all counters, then opens the dashboard
     * home page when the Application launcher check holds, or else the library.
     * FLAG_ACTIVITY_NEW_TASK is required because a receiver context is not an Activity.
     */
    private final BroadcastReceiver completedNotificationClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            resetDownloadStats(true);
            Intent startIntent;
            if (Application.isKoboAndNotZeusLauncher()) {
                startIntent = IntentContract.createNavigateToHomePageIntent(IntentContract.HomePage.DASHBOARD);
            } else {
                startIntent = new Intent(AppLoading.LAUNCH_LIBRARY_ACTION);
            }
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    };

    /**
     * Same flow as the completed receiver, reached through failedClickPendingIntent.
     */
    private final BroadcastReceiver failedNotificationClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            resetDownloadStats(true);
            Intent startIntent;
            if (Application.isKoboAndNotZeusLauncher()) {
                startIntent = IntentContract.createNavigateToHomePageIntent(IntentContract.HomePage.DASHBOARD);
            } else {
                startIntent = new Intent(AppLoading.LAUNCH_LIBRARY_ACTION);
            }
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
        }
    };

    /**
     * Unlike the other tap receivers, this one keeps the counters and only marks the notification
     * as no longer visible.
     */
    private final BroadcastReceiver outOfSpaceNotificationClickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Intent startIntent;
            if (Application.isKoboAndNotZeusLauncher()) {
                startIntent = IntentContract.createNavigateToHomePageIntent(IntentContract.HomePage.DASHBOARD);
            } else {
                startIntent = new Intent(AppLoading.LAUNCH_LIBRARY_ACTION);
            }
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startIntent);
            isNotificationVisible = false;
        }
    };

    private DownloadNotificationManager() {
    }

    public synchronized static DownloadNotificationManager getInstance() {
        if (instance == null) {
            instance = new DownloadNotificationManager();
        }
        return instance;
    }

    /**
     * createNotifications needs the context set first. Calling this twice would register every
     * receiver again.
     */
    public void setAppContext(Context context) {
        this.context = context;
        notificationManager = ( NotificationManager ) context.getSystemService( Context.NOTIFICATION_SERVICE );
        createNotifications();
        context.registerReceiver(notificationClearedReceiver, NOTIFICATION_CLEARED_FILTER);
        context.registerReceiver(completedNotificationClickedReceiver, COMPLETED_NOTIFICATION_CLICKED_FILTER);
        context.registerReceiver(failedNotificationClickedReceiver, FAILED_NOTIFICATION_CLICKED_FILTER);
        context.registerReceiver(outOfSpaceNotificationClickedReceiver, OUT_OF_SPACE_NOTIFICATION_CLICKED_FILTER);
    }

    public void appIsTerminating() {
        context.unregisterReceiver(notificationClearedReceiver);
        context.unregisterReceiver(completedNotificationClickedReceiver);
        context.unregisterReceiver(failedNotificationClickedReceiver);
        context.unregisterReceiver(outOfSpaceNotificationClickedReceiver);
    }

    /**
     * All four share request code 0 but have different actions, so they are distinct
     * PendingIntents. Flag 0 reuses any existing match. setPackage keeps the broadcasts inside
     * this app.
     */
    private void createNotifications() {
        Intent intent = new Intent(COMPLETED_NOTIFICATION_CLICKED_ACTION);
        intent.setPackage(Application.getContext().getPackageName());
        completedClickPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        intent = new Intent(NOTIFICATION_CLEARED_ACTION);
        intent.setPackage(Application.getContext().getPackageName());
        clearedPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        intent = new Intent(FAILED_NOTIFICATION_CLICKED_ACTION);
        intent.setPackage(Application.getContext().getPackageName());
        failedClickPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        intent = new Intent(OUT_OF_SPACE_NOTIFICATION_CLICKED_ACTION);
        intent.setPackage(Application.getContext().getPackageName());
        outOfSpaceClickPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Passes no image and progress 0 of 0, which in NotificationCompat removes the progress bar,
     * and it shows no pause action.
     */
    private void updateNotification(final boolean ongoing, final int tickerText, final String titleText, final String bodyText,
            final PendingIntent contentIntent, final PendingIntent deleteIntent, final PendingIntent shareIntent, final boolean useBigNotification) {
        updateNotification(ongoing, tickerText, titleText, bodyText, null, contentIntent, deleteIntent, 0, 0, false, shareIntent, useBigNotification);
    }

    /**
     * Arguments that are empty, null or -1 leave the value from the previous update in place. For
     * example, the summary update passes progress -1/-1 so the last percent bar stays, while the
     * completed path passes 0/0, which hides the bar.
     */
    private void updateNotification(final boolean ongoing, final int tickerText, final String titleText, final String bodyText, final String imageId,
                                    final PendingIntent contentIntent, final PendingIntent deleteIntent, final int progress, final int progressMax,
                                    final boolean showPauseAction, final PendingIntent shareIntent, final boolean useBigNotification) {
        if (disabled
                || notificationsDismissed)
            return;

        // The color and the large icon are only applied when the helper is first created, so a
        // first call without the big style never sets the large icon.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationBuilderHelper(context);
            notificationBuilder.setSmallIcon(R.drawable.system_notification);
            notificationBuilder.setColor(context.getResources().getColor(R.color.secondary_accent_light));
            if (useBigNotification) {
                notificationBuilder.setBigLargeIcon(R.drawable.notification_download_large);
            }
        } else {
            notificationBuilder = new NotificationBuilderHelper(notificationBuilder);
        }

        new StatelessAsyncTask() {
            // Captures the current helper, so a later call that replaces the outer field while
            // this task is queued does not change what this task posts.
            private final NotificationBuilderHelper notificationBuilder = DownloadNotificationManager.this.notificationBuilder;
            @Override
            protected void doTask() {
                if (!TextUtils.isEmpty(titleText)) {
                    notificationBuilder.setContentTitle(titleText);
                }
                if (!TextUtils.isEmpty(bodyText)) {
                    notificationBuilder.setContentText(bodyText);
                }
                if (contentIntent != null) {
                    notificationBuilder.setContentIntent(contentIntent);
                }
                if (deleteIntent != null) {
                    notificationBuilder.setDeleteIntent(deleteIntent);
                }
                if (progress >= 0 && progressMax >= 0) {
                    notificationBuilder.setProgress(progressMax, progress);
                }
                if (tickerText != -1) {
                    notificationBuilder.setTicker(tickerText);
                }
                notificationBuilder.setAutoCancel(!ongoing);
                if (useCurrentTime) {
                    useCurrentTime = false;
                    notificationBuilder.setWhen(System.currentTimeMillis());
                }
                // When nothing is scheduled, the next batch will get a fresh timestamp.
                if (DownloadManager.getInstance().getNumScheduledDownloads() == 0) {
                    useCurrentTime = true;
                }
                if (useBigNotification && !TextUtils.isEmpty(imageId)) {
                    notificationBuilder.setBigPicture(imageId);
                }
                notificationBuilder.addActions(showPauseAction, shareIntent);
                // The fixed id 10 makes every post replace the same notification;
                // clearDownloadNotifications cancels that id.
                notificationManager.notify(10, notificationBuilder.build(useBigNotification));
                isNotificationVisible = true;
            }
        }.submit();
    }

    /**
     * Without book details, the title and body come from the counters alone.
     */
    private void checkAndswitchToCompletedNotification(final int tickerTextID) {
        if (isNotificationVisible) {
            switchToCompletedNotification(tickerTextID, null, null, null);
        }
    }

    /**
     * When nothing is scheduled, the finished batch moves into inactiveStats first, so the strings
     * describe it. Nothing is posted unless both the title and the body are non-empty.
     */
    private void switchToCompletedNotification(final int tickerTextID, final String bookTitle, final String bookAuthor, final String contentUrl) {
        if (DownloadManager.getInstance().getNumScheduledDownloads() == 0) {
            resetDownloadStats(false);
        }

        final Pair<String, String> titleAndBody = getDownloadStatsStrings(bookTitle, bookAuthor);
        if (!TextUtils.isEmpty(titleAndBody.first) && !TextUtils.isEmpty(titleAndBody.second)) {
            Action1<PendingIntent> updateAction = shareIntent -> updateNotification(
                    false, tickerTextID, titleAndBody.first, titleAndBody.second,
                    completedClickPendingIntent, clearedPendingIntent, shareIntent, true);
            updateNotificationWithShareIntent(bookTitle, bookAuthor, contentUrl, updateAction);
        }
    }

    /**
     * Figure out the Strings to display on the download notification panel.
     *
     * @return a pair of strings where the first string is the title and the second is the body of
     * notification to be displayed.
     */
    private Pair<String, String> getDownloadStatsStrings(final String volTitle, final String volAuthor) {
        // Example while active: 2 completed, 1 failed and 3 in the queue give a total of 6. The
        // title reads 2 of 6 completed plus the failure text for 1, and the body names the current
        // title, or stays null without one.
        String title;
        String body = null;
        int scheduledDownloads = DownloadManager.getInstance().getNumScheduledDownloads();
        int runningDownloads = DownloadManager.getInstance().getDownloadQueueSize();
        boolean active = scheduledDownloads > 0;
        final DownloadStats stats = active ? activeStats : inactiveStats;

        // do math if downloads are in progress
        if (active) {
            // The total is only recomputed while active, so inactiveStats keeps the total from
            // when its batch ended.
            activeStats.totalDownloads = activeStats.completedDownloads + activeStats.failedDownloads + runningDownloads;
        }

        if (stats.totalDownloads > 1) {
            String failures = "";
            if (stats.failedDownloads > 0) {
                failures = context.getString(R.string.notification_x_failed, stats.failedDownloads);
            }
            title = context.getString(R.string.notification_x_of_y_completed,
                    ( stats.completedDownloads ), ( stats.totalDownloads ), failures);

            if (active) {
                if (!TextUtils.isEmpty(volTitle)) {
                    body = context.getString(R.string.notification_downloading_now, volTitle);
                }
            }
            else {
                body = context.getString(R.string.notification_tap_here_to_go_to_your_library);
            }

        } else {
            // At most one download counted
            if (stats.failedDownloads > 0) {
                title = context.getString(R.string.notification_download_failed);
            } else {
                if (active) {
                    title = getBookDescriptionString(volTitle, volAuthor);
                } else if (stats.completedDownloads > 0) {
                    title = context.getString(R.string.notification_download_completed);
                } else {
                    title = context.getString(R.string.notification_download_paused);
                }
            }

            if (active) {
                body = context.getString(R.string.notification_downloading);
            }
            else {
                // After one completed download, the body is the book description, which is empty
                // when no title was passed.
                body = getBookDescriptionString(volTitle, volAuthor);
            }
        }

        return new Pair<>(title, body);
    }

    /**
     * Returns the title alone, the formatted title-by-author string when both are present, or an
     * empty string when the title is empty, even if an author is given.
     */
    private String getBookDescriptionString(final String volTitle, final String volAuthor) {
        String title = "";
        if (!TextUtils.isEmpty(volTitle)) {
            title = volTitle;
            if (!TextUtils.isEmpty(volAuthor)) {
                title = context.getString(R.string.notification_title_by_author, volTitle, volAuthor);
            }
        }
        return title;
    }

    /**
     * Unlike the completed path, this posts without checking for empty strings, and it uses the
     * big layout only while the queue still holds running downloads.
     */
    private void switchToFailedNotification(final String volumeTitle, final String volumeAuthor) {
        if (DownloadManager.getInstance().getNumScheduledDownloads() == 0) {
            resetDownloadStats(false);
        }

        final Pair<String, String> titleAndBody = getDownloadStatsStrings(volumeTitle, volumeAuthor);
        updateNotification(false, R.string.notification_download_failed_ticker,
                titleAndBody.first, titleAndBody.second,
                failedClickPendingIntent, clearedPendingIntent, null, DownloadManager.getInstance().getDownloadQueueSize() > 0);
    }

    /**
     * Uses fixed low-storage text and leaves the counters alone; a tap goes to
     * outOfSpaceNotificationClickedReceiver.
     */
    void notifyOutOfSpaceError() {
        final String bodyText = context.getString(R.string.notification_free_up_space_to_resume);
        final String titleText = context.getString(R.string.notification_low_storage);
        updateNotification(false, R.string.notification_low_storage,
                titleText, bodyText,
                outOfSpaceClickPendingIntent, clearedPendingIntent, null, DownloadManager.getInstance().getDownloadQueueSize() > 0);
    }

    public void setNotificationsDisabled(final boolean disable) {
        this.disabled = disable;
    }

    /**
     * Cancels the shared notification and discards every counter.
     */
    public synchronized void clearDownloadNotifications() {
        notificationManager.cancel(10);
        resetDownloadStats(true);
    }

    /**
     * clearInactive true discards everything and marks the notification hidden. False moves
     * activeStats into inactiveStats only when it is non-empty, so a repeated call does not wipe
     * the finished batch. Either way a new batch starts with a fresh timestamp.
     */
    private void resetDownloadStats(boolean clearInactive) {
        if (clearInactive) {
            inactiveStats = new DownloadStats();
            isNotificationVisible = false;
        } else if (!activeStats.isEmpty()) {
            inactiveStats = activeStats;
        }
        activeStats = new DownloadStats();
        useCurrentTime = true;
    }

    /**
     * Uses the active ticker and no pause action.
     */
    synchronized void updateActiveDownloadSummaryText(final String bookTitle, final String volAuthor,
                                                      final String imageId, final String contentUrl) {
        updateActiveDownloadSummaryText(R.string.download_noti_active_ticker, bookTitle, volAuthor, imageId, false, contentUrl);
    }

    /**
     * Posts only while the download queue holds running items. It is ongoing, so not
     * auto-cancelled; it passes no content intent, keeping the previous tap target, and uses -1/-1
     * to keep the progress bar.
     */
    private synchronized void updateActiveDownloadSummaryText(final int tickerResId, final String volumeTitle, final String volumeAuthor,
                                                              final String imageId, final boolean showPauseAction, final String contentUrl) {
        int runningDownloads = DownloadManager.getInstance().getDownloadQueueSize();
        if (runningDownloads > 0) {
            final Pair<String, String> titleAndBody = getDownloadStatsStrings(volumeTitle, volumeAuthor);
            if (!TextUtils.isEmpty(titleAndBody.first) && !TextUtils.isEmpty(titleAndBody.second)) {
                Action1<PendingIntent> updateAction = shareIntent -> updateNotification(true, tickerResId, titleAndBody.first, titleAndBody.second,
                        imageId, null, clearedPendingIntent, -1, -1, showPauseAction, shareIntent, true);
                updateNotificationWithShareIntent(volumeTitle, volumeAuthor, contentUrl, updateAction);
            }
        }
    }

    /**
     * The counters are incremented before any strings are built, so the counts include this
     * download. Each terminal status first refreshes the summary and then switches to the
     * completed or failed notification.
     */
    public void notifyStatusChange(final DownloadNotifier notifier, final DownloadStatus downloadStatus,
                                   final DownloadStatus previousDownloadStatus, final int percent) {
        if (disabled
                || notificationsDismissed)
            return;

        String volumeTitle = null;
        String volumeAuthor = null;
        String imageId = null;
        String contentUrl = null;

        if (notifier != null) {
            volumeTitle = notifier.getVolumeTitle();
            volumeAuthor = notifier.getVolumeAuthor();
            imageId = notifier.getImageId();
            contentUrl = notifier.getContentUrl();

            switch (downloadStatus) {
                case ACTIVE:
                    updateProgressNotification(volumeTitle, volumeAuthor, percent, true, imageId, contentUrl);
                    break;

                case FAILED:
                    ++activeStats.failedDownloads;
                    updateActiveDownloadSummaryText(volumeTitle, volumeAuthor, imageId, contentUrl);
                    switchToFailedNotification(volumeTitle, volumeAuthor);
                    break;
                case PAUSED:
                case WAITING_FOR_CONNECTION:
                    updateActiveDownloadSummaryText(volumeTitle, volumeAuthor, imageId, contentUrl);
                    switchToCompletedNotification(R.string.download_noti_paused_ticker, volumeTitle, volumeAuthor, contentUrl);
                    break;
                case COMPLETE: {
                    ++activeStats.completedDownloads;
                    updateActiveDownloadSummaryText(volumeTitle, volumeAuthor, imageId, contentUrl);
                    switchToCompletedNotification(R.string.download_noti_complete_ticker, volumeTitle, volumeAuthor, contentUrl);
                    break;
                }
            }
        } else {
            if (downloadStatus == DownloadStatus.PAUSED) {
                updateActiveDownloadSummaryText(volumeTitle, volumeAuthor, imageId, contentUrl);
            }
        }

        // Runs whether or not a notifier was given. For QUEUED, previousDownloadStatus is
        // dereferenced, so it must not be null then; a resumable previous status picks the resumed
        // ticker.
        switch (downloadStatus) {
            case QUEUED:
                if (previousDownloadStatus.isResumable()) {
                    updateActiveDownloadSummaryText(R.string.download_noti_resumed_ticker, volumeTitle, volumeAuthor, imageId, true, contentUrl);
                } else {
                    updateActiveDownloadSummaryText(R.string.download_noti_active_ticker, volumeTitle, volumeAuthor, imageId, true, contentUrl);
                }
                break;
        }
    }

    /**
     * Handles a status applied to all downloads at once: PAUSED refreshes the summary and then, if
     * a notification is showing, switches to completed. WAITING_FOR_CONNECTION only switches, and
     * QUEUED shows the resumed ticker with a pause action.
     */
    public void notifyStatusChangeForMultiple(final DownloadStatus status) {
        if (disabled
                || notificationsDismissed)
            return;

        switch (status) {
            case PAUSED:
                updateActiveDownloadSummaryText(null, null, null, null);
                checkAndswitchToCompletedNotification(R.string.download_noti_paused_ticker);
                break;
            case WAITING_FOR_CONNECTION:
                checkAndswitchToCompletedNotification(R.string.download_noti_paused_ticker);
                break;
            case QUEUED:
                updateActiveDownloadSummaryText(R.string.download_noti_resumed_ticker, null, null, null, true, null);
                break;
        }
    }

    /**
     * Not a first alert, so the ticker id is -1 and the previous ticker stays.
     */
    public void notifyDownloadProgress(DownloadNotifier downloadNotifier, int percent) {
        if (disabled
                || notificationsDismissed)
            return;

        updateProgressNotification(downloadNotifier.getVolumeTitle(), downloadNotifier.getVolumeAuthor(),
                percent, false, downloadNotifier.getImageId(), downloadNotifier.getContentUrl());
    }

    public void notifyDownloadPaused(DownloadNotifier downloadNotifier) {
        if (disabled
                || notificationsDismissed)
            return;

        updateActiveDownloadSummaryText(downloadNotifier.getVolumeTitle(), downloadNotifier.getVolumeAuthor(),
                downloadNotifier.getImageId(), downloadNotifier.getContentUrl());
        switchToCompletedNotification(R.string.download_noti_paused_ticker, downloadNotifier.getVolumeTitle(),
                downloadNotifier.getVolumeAuthor(), downloadNotifier.getContentUrl());
    }

    /**
     * The ticker shows only on the first alert. The tap intent is built once; outside the launcher
     * check its request code is the nav type ordinal times 100, so ordinal 2 gives 200.
     */
    private void updateProgressNotification(String volumeTitle, String volumeAuthor, int percent, boolean firstAlert, String imageId,
                                            String contentUrl) {
        final int tickerTextId = firstAlert ? R.string.download_noti_active_ticker : -1;
        final Pair<String, String> titleAndBody = getDownloadStatsStrings( volumeTitle, volumeAuthor );
        if (downloadClickPendingIntent == null) {
            Intent clickIntent;
            int requestCode = 0;
            if (Application.isKoboAndNotZeusLauncher()) {
                clickIntent = IntentContract.createNavigateToHomePageIntent(IntentContract.HomePage.DASHBOARD);
            } else {
                MainNavType defaultNavType = MainNavType.getLibraryType();
                clickIntent = NavigationHelper.INSTANCE.createMainNavIntent(context, defaultNavType);
                clickIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                requestCode = defaultNavType.ordinal()*100;
            }
            downloadClickPendingIntent = PendingIntent.getActivity(context, requestCode, clickIntent, 0);
        }
        // Max is 100, so percent is read as 0 to 100. The notification is ongoing and shows the
        // pause action.
        Action1<PendingIntent> updateAction = shareIntent -> updateNotification(true, tickerTextId, titleAndBody.first, titleAndBody.second, imageId,
                downloadClickPendingIntent, clearedPendingIntent, percent, 100, true, shareIntent, true);
        updateNotificationWithShareIntent(volumeTitle, volumeAuthor, contentUrl, updateAction);
    }

    /**
     * The update action runs on the io thread, since no observeOn is applied, and failures are
     * only logged.
     */
    private void updateNotificationWithShareIntent(String volumeTitle, String volumeAuthor, String contentUrl, Action1<PendingIntent> updateAction) {
        if (mShareIntentSubscription != null && !mShareIntentSubscription.isUnsubscribed()) {
            mShareIntentSubscription.unsubscribe();
        }
        mShareIntentSubscription = getShareIntentAsync(volumeTitle, volumeAuthor, contentUrl)
                .subscribe(updateAction, RxHelper.errorAction(DownloadNotificationManager.class.getSimpleName(),
                        "Error updating notification"));
    }

    /**
     * defer postpones getShareIntent until subscription, so the intent is built on the io
     * scheduler rather than on the caller's thread.
     */
    @RxLogObservable
    private Observable<PendingIntent> getShareIntentAsync(String volTitle, String volAuthor, String contentUrl) {
        return Observable.defer(() -> Observable.just(getShareIntent(volTitle, volAuthor, contentUrl)))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Returns null, which means no share button, unless both the title and the content URL are
     * non-empty. FLAG_UPDATE_CURRENT gives a matching existing PendingIntent the new extras.
     */
    private PendingIntent getShareIntent(String volTitle, String volAuthor, String contentUrl) {
        PendingIntent pendingShareIntent = null;
        if (!TextUtils.isEmpty(volTitle) && !TextUtils.isEmpty(contentUrl)) {
            Intent shareIntent = ShareHelper.INSTANCE.createRecommendationShareIntent(volTitle, volAuthor, contentUrl);
            pendingShareIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingShareIntent;
    }

    /**
     * Lets updates post again after the user dismissed the notification.
     */
    public void reactivateDismissedNotifications() {
        notificationsDismissed = false;
    }

    /**
     * totalDownloads is only written while downloads are active; completed and failed are
     * incremented by notifyStatusChange.
     */
    private static class DownloadStats {
        private int totalDownloads;
        private int completedDownloads;
        private int failedDownloads;

        /**
         * Decides whether resetDownloadStats moves these counters into inactiveStats.
         */
        public boolean isEmpty() {
            return (completedDownloads + failedDownloads + totalDownloads) == 0;
        }
    }
}
