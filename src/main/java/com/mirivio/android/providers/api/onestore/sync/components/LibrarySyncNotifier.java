/*
 * Builds the sync notification and posts or cancels it through the system NotificationManager,
 * always under the same fixed ID. Tapping it opens either the dashboard home page or the main
 * library screen, depending on Application.isKoboAndNotZeusLauncher. When posting is not allowed,
 * nothing is created, the manager stays null, and stop has no effect.
 */
package com.mirivio.android.providers.api.onestore.sync.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.garridex.readerlibrary.external.IntentContract;
import com.mirivio.android.Application;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.StringUtil;

/**
 * Shows a notification while library sync is happening. The notification is posted by the
 * constructor when allowed, and removed by calling the stop method.
 */
final class LibrarySyncNotifier {
  /**
   * The same ID is used to post and to cancel, so stop removes exactly the notification the
   * constructor posted.
   */
  private static final int ModelSyncNotificationID = 100;

  private NotificationManager mNotificationManager;
  private Notification mNotification;

  /**
   * Creates and shows the sync notification if posting is allowed.
   * @param allowPosting whether the sync notification may be shown.
   */
  LibrarySyncNotifier(boolean allowPosting) {
    // The manager is fetched only on this branch, and later calls rely on its null state to know
    // that nothing was posted.
    if (allowPosting) {
      mNotificationManager =
          (NotificationManager)Application.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

      // The notification has to be built before showNotification, which skips posting while
      // mNotification is null.
      createSyncNotification();
      showNotification();
    }
  }

  /**
   * Removes the sync notification, if it is shown.
   */
  void stop() {
    hideNotification();
  }

  private void showNotification() {
    if (mNotification != null && mNotificationManager != null) {
      mNotificationManager.notify(ModelSyncNotificationID, mNotification);
    }
  }

  private void hideNotification() {
    if (mNotificationManager != null) {
      mNotificationManager.cancel(ModelSyncNotificationID);
    }
  }

  private void createSyncNotification() {
    Intent returnIntent;
    int notificationRequestCode;

    // When this is true, the tap target is the dashboard home page intent, with request code 0.
    if (Application.isKoboAndNotZeusLauncher()) {
      returnIntent = IntentContract.createNavigateToHomePageIntent(IntentContract.HomePage.DASHBOARD);
      notificationRequestCode = 0;
    } else {
      MainNavType navType = MainNavType.getLibraryType();
      returnIntent = NavigationHelper.INSTANCE.createMainNavIntent(Application.getContext(), navType);
      // NEW_TASK is set because the intent is started from a notification and not from an
      // activity. CLEAR_TOP reuses the existing main screen.
      returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Each nav type gets its own request code, so their PendingIntents stay distinct; for
      // example, ordinal 3 gives request code 300.
      notificationRequestCode = navType.ordinal() * 100;
    }

    mNotification = new NotificationCompat.Builder(Application.getContext())
            .setTicker(StringUtil.INSTANCE.getStringWithAppName(R.string.library_sync_noti_ticker))
            .setContentTitle(StringUtil.INSTANCE.getStringWithAppName(R.string.library_sync_noti_summary))
            .setContentText("")
            .setContentIntent(PendingIntent.getActivity(Application.getContext(), notificationRequestCode, returnIntent, 0))
            .setSmallIcon(R.drawable.sync_notification)
            .setColor(Application.getContext().getResources().getColor(R.color.dark_accent))
            .build();
  }
}
