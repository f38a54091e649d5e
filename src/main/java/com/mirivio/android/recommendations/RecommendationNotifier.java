/*
 * Posts one system notification announcing new recommended books, but only when the user's
 * settings allow it. showNotification checks the setting first, then builds the notification
 * around a pending intent that opens AppLoading with the recommendations launch action.
 */
package com.mirivio.android.recommendations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;

public class RecommendationNotifier {
    private final Context context;
    private final NotificationManager notificationManager;

    public RecommendationNotifier(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void showNotification() {
        if (shouldSendNotification()) {
            // Because the id is fixed at 200, a later notification replaces one that is still
            // shown instead of stacking beside it.
            notificationManager.notify(200, createNotification());
        }
    }

    private Notification createNotification() {
        final Intent notificationIntent = getNotificationIntent();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.drawable.system_notification);
        notificationBuilder.setColor(context.getResources().getColor(R.color.secondary_accent_light));
        notificationBuilder.setWhen(System.currentTimeMillis());
        // Tapping the notification also dismisses it.
        notificationBuilder.setAutoCancel(true);

        // FLAG_CANCEL_CURRENT cancels any earlier pending intent matching request code 0 and this
        // intent before creating a new one, so the earlier one can no longer fire.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        // Low priority is applied only on devices that DeviceFactory reports as KitKat or later.
        if (DeviceFactory.INSTANCE.isKitKatOrLater()) {
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        }

        // The ticker and the title use the same string.
        notificationBuilder.setTicker(context.getString(R.string.recommendation_ticker_text_plural));
        notificationBuilder.setContentTitle(context.getString(R.string.recommendation_ticker_text_plural));
        notificationBuilder.setContentText(context.getString(R.string.new_recommended_books));

        return notificationBuilder.build();
    }

    private Intent getNotificationIntent() {
        final Intent notificationIntent = new Intent(context, AppLoading.class);
        notificationIntent.setAction(AppLoading.LAUNCH_RECOMMENDATIONS_ACTION);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
        // removes activities above an existing AppLoading in the task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return notificationIntent;
    }

    private boolean shouldSendNotification() {
        return SettingsHelper.getInstance().getSendRecommendationNotifications();
    }
}
