/*
 * Runs a library sync when started with its start action, taking the sync options from intent
 * extras and passing them to the LibrarySyncManager singleton. While a sync is running on a device
 * where Application.isKoboAndNotZeusLauncher() is true, the service stays alive. During that time
 * it runs a SubscriptionDialogsCoordinator's dialog triggers and listens to sync events. It stops
 * its start id two seconds after a status event reports the sync finished. Any other action, or no
 * running sync, stops the start id at once, and onDestroy releases the event subscription and the
 * dialog triggers.
 */
package com.mirivio.android.library.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.mirivio.android.Application;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.subscriptions.dialogs.SubscriptionDialogsCoordinator;
import com.mirivio.android.util.RxHelper;

import rx.Subscription;

public class LibrarySyncService extends Service {

    /**
     * The coordinator and the event subscription outlive a single start command; each qualifying
     * start replaces both, so the previous ones are stopped or unsubscribed first to avoid two
     * live listeners.
     */
    private SubscriptionDialogsCoordinator mSubscriptionDialogsCoordinator;
    private Subscription mSubsDialogsHandlerSubscription;

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        handleOnStart(intent, startId);
        // Not sticky: if the process is killed, the system does not restart the service until a
        // new start intent arrives.
        return START_NOT_STICKY;
    }

    private void handleOnStart(final Intent intent, int startId) {
        final String action = intent.getAction();
        if ("com.mirivio.android.tw.StartLibrarySyncService".equals(action)) {
            final boolean ignorePrevSyncTime = intent.getBooleanExtra("IgnorePrevSyncTime", false);
            // Zero means no override. A non-zero timeout takes the three-argument call, which
            // passes false for ignorePrevSyncTime, so the IgnorePrevSyncTime extra has no effect
            // on that path.
            final long syncTimeoutOverride = intent.getLongExtra("SyncTimeoutOverride", 0);
            if (syncTimeoutOverride == 0) {
                LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(ignorePrevSyncTime);
            } else {
                final boolean allowNotifications = intent.getBooleanExtra("AllowNotifications", true);
                LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(false, syncTimeoutOverride, allowNotifications);
            }
            // The sync is checked after the request, so a sync that was refused or already ended
            // skips the dialogs and stops the service right away.
            if (Application.isKoboAndNotZeusLauncher() && LibrarySyncManager.INSTANCE.isSyncInProgress()) {
                if (mSubscriptionDialogsCoordinator != null) {
                    mSubscriptionDialogsCoordinator.stopDialogTriggers();
                }
                mSubscriptionDialogsCoordinator = new SubscriptionDialogsCoordinator(getApplicationContext());
                RxHelper.unsubscribe(mSubsDialogsHandlerSubscription);
                mSubsDialogsHandlerSubscription = LibrarySyncManager.INSTANCE.subscribeToEvents()
                        .subscribe(event -> {
                            if (event instanceof LibrarySyncStatusChangedEvent) {
                                if (((LibrarySyncStatusChangedEvent)event).isFinished()) {
                                    // Give the subscription dialogs a moment before the service stops
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> stopSelf(startId), 2000);
                                }
                            }
                        }, RxHelper.errorAction(LibrarySyncService.class.getSimpleName(), "Error doing library sync"));
                mSubscriptionDialogsCoordinator.startDialogTriggers();
            } else {
                stopSelf(startId);
            }
        } else {
            stopSelf(startId);
        }
    }

    @Override
    public IBinder onBind(Intent in) {
        return null;
    }

    @Override
    public void onDestroy() {
        RxHelper.unsubscribe(mSubsDialogsHandlerSubscription);
        if (mSubscriptionDialogsCoordinator != null) {
            mSubscriptionDialogsCoordinator.stopDialogTriggers();
        }
        super.onDestroy();
    }
}
