/*
 * Shows each package download as a system notification whose id comes from the subclass. All file
 * ids share one NotificationCompat.Builder: every update writes title, text, progress and tap
 * target into it through updateNotification and then posts it with notify. The posted notification
 * therefore reflects only the most recent values set. The constructor registers two receivers. One
 * rebuilds the library tap target when a login or logout broadcast arrives. The other turns retry
 * broadcasts carrying the subclass MIME type into onRetry calls. onTaskDone posts either an error
 * notification that carries a retry intent, or a completion notification that is removed after one
 * second.
 */
package com.mirivio.android.packagedownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.SessionManager;

public abstract class PackageDownloadProgressListener implements PackageDownloadManager.ProgressListener {
    protected Context context;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    /**
     * Prefixed with the app's package name so the action string belongs to this app.
     */
    protected static final String RETRY_ACTION = Application.getContext().getPackageName() + ".RETRY_PACKAGE_DOWNLOAD_ACTION";
    private PendingIntent goToLibraryIntent;
    
    protected abstract String getDownloadTitle(String fileId);

    protected abstract int getNotificationId(String fileId);

    protected abstract String getMimeType();

    private BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data string is the file id, because getRetryIntent stores Uri.parse(fileId) as
            // the intent data.
            String fileId = intent.getDataString();
            onRetry(fileId);
        }
    };

    protected abstract void onRetry(String fileId);

    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SessionManager.LOGIN_ACTION.equals(action)) {
                updateGoToLibraryIntent(false);
            } else if (SessionManager.LOGOUT_ACTION.equals(action)) {
                updateGoToLibraryIntent(true);
            }
        }
    };

    /**
     * getMimeType is called from this constructor before any subclass field initializers run, so
     * subclasses must return a value that does not depend on their own instance fields.
     */
    public PackageDownloadProgressListener() {
        context = Application.getContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(Application.getContext());
        builder.setSmallIcon(R.drawable.system_notification);
        builder.setColor(context.getResources().getColor(R.color.secondary_accent_light));
        builder.setWhen(System.currentTimeMillis());
        updateGoToLibraryIntent(UserProvider.getInstance().isAnonymousUser());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SessionManager.LOGIN_ACTION);
        intentFilter.addAction(SessionManager.LOGOUT_ACTION);
        context.registerReceiver(sessionReceiver, intentFilter);

        try {
            // If the MIME type is malformed, the error is only logged and retry broadcasts reach
            // no receiver of this listener.
            IntentFilter retryIntentFilter = new IntentFilter(RETRY_ACTION, getMimeType());
            context.registerReceiver(retryReceiver, retryIntentFilter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(getClass().getName(), "Cannot add retry filter.", e);
        }
    }

    private void updateGoToLibraryIntent(boolean forAnonymousUser) {
        Intent intent = null;
        // Anonymous users get an empty Intent as the tap target. Signed-in users get a library or
        // dashboard launch that starts a new task and clears the activities above it.
        if (forAnonymousUser) {
            intent = new Intent();
        } else {
            if (Application.isKoboAndNotZeusLauncher()) {
                intent = IntentContract.createNavigateToHomePageIntent(IntentContract.HomePage.DASHBOARD);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(AppLoading.LAUNCH_LIBRARY_ACTION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        }

        goToLibraryIntent = PendingIntent.getActivity(context, 0, intent, 0);

    }

    @Override
    public void onTaskDone(String fileId, boolean hadError) {
        if (hadError) {
            // On error, the notification opens the retry broadcast for this id instead of the
            // library.
            PendingIntent intent = getRetryIntent(fileId);
            setInactiveDownload(getFailString(fileId), context.getString(R.string.package_download_error_message),  getFailString(fileId), intent);
        } else {
            setInactiveDownload(getDownloadTitle(fileId), context.getString(R.string.download_complete),  getCompleteTicker(fileId), goToLibraryIntent);
        }

        notify(fileId);

        // Only a successful download's notification is removed: doTask sleeps one second, then
        // onPostExecute cancels it. An error notification stays until the user taps it, since
        // setInactiveDownload turns on auto-cancel.
        if (!hadError) {
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    SystemClock.sleep(DateUtils.SECOND_IN_MILLIS);
                }

                @Override
                protected void onPostExecute() {
                    notificationManager.cancel(getNotificationId(fileId));
                }
            }.submit();
        }
    }

    protected abstract String getCompleteTicker(String fileId);

    protected abstract String getFailString(String fileId);

    protected PendingIntent getRetryIntent(String fileId) {
        Intent intent = new Intent(RETRY_ACTION);
        // setDataAndType sets both fields together, because setData alone clears the type. The
        // retry filter matches on action and MIME type, so the type must be present. The data
        // differs per file id, so ids such as "a" and "b" yield distinct PendingIntents even with
        // request code 0.
        intent.setDataAndType(Uri.parse(fileId), getMimeType());
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void setupProgress(String fileId, int downloadSize,
            int bytesDownloaded) {
        setActiveDownload(fileId, downloadSize, bytesDownloaded);
        notify(fileId);
    }

    @Override
    public void updateProgress(String fileId, int downloadSize,
            int bytesDownloaded) {
        setActiveDownload(fileId, downloadSize, bytesDownloaded);
        notify(fileId);
    }

    /**
     * Posts whatever the shared builder holds, so setActiveDownload or setInactiveDownload must
     * run first.
     */
    private void notify (String fileId) {
        Notification notification = builder.build();
        notificationManager.notify(getNotificationId(fileId), notification);
    }

    private void setActiveDownload(String fileId, int downloadSize, int bytesDownloaded) {
        String title = getDownloadTitle(fileId);
        setActiveDownload(title, context.getString(R.string.notification_downloading), downloadSize, bytesDownloaded, title);
    }

    protected void setActiveDownload(String title, String description, int downloadSize, int bytesDownloaded, String tickerText) {
        // A downloadSize of 0 means the total is unknown, so the bar is indeterminate. For
        // example, size 200 with 50 bytes downloaded shows a bar at one quarter.
        updateNotification(title, description, tickerText, goToLibraryIntent, downloadSize, bytesDownloaded, (downloadSize == 0), false);
    }

    protected void setInactiveDownload(String title, String description, String tickerText, PendingIntent intent) {
        // Maximum and progress of 0 with indeterminate false removes the progress bar from the
        // notification.
        updateNotification(title, description, tickerText, intent, 0, 0, false, true);
    }

    protected void updateNotification(String title, String description, String tickerText, PendingIntent intent, int downloadSize, int bytesDownloaded, boolean isIndeterminate, boolean isAutoCancel) {
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setProgress(downloadSize, bytesDownloaded, isIndeterminate);
        builder.setAutoCancel(isAutoCancel);
        builder.setTicker(tickerText);
        builder.setContentIntent(intent);
        // The timestamp is refreshed on every update, so the notification shows the time of the
        // last change.
        builder.setWhen(System.currentTimeMillis());
    }
}
