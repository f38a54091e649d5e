/*
 * When the pending-expired-subscription flag becomes true, it marks the expired subscription's
 * EPUBs for deletion. It then clears the pending flag and starts the dialog activity with the
 * subscription-ended dialog id, all on the main thread. showDialog can also be called directly
 * without the flag.
 */
package com.mirivio.android.providers.subscriptions.dialogs;

import android.content.Context;
import android.content.Intent;

import com.mirivio.android.Application;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

final class ExpiredSubscriptionHandler {

    static Subscription setupDialogTrigger(Context context) {
        return SettingsProvider.BooleanPrefs.SETTINGS_HAS_PENDING_EXPIRED_SUBSCRIPTION_DIALOG
                .changes(true)
                .filter(enabled -> enabled)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    ignored -> {
                        // The deletion mark is set before the pending flag is cleared, so the
                        // cleanup request is recorded even though this dialog is shown only once.
                        SettingsProvider.BooleanPrefs.SETTINGS_HAS_PENDING_DELETION_OF_EXPIRED_SUBSCRIPTION_EPUBS.put(true);
                        // Clearing the flag before showing means a false emission from this put is
                        // dropped by the filter, so the dialog is not raised again.
                        SettingsProvider.BooleanPrefs.SETTINGS_HAS_PENDING_EXPIRED_SUBSCRIPTION_DIALOG.put(false);
                        showDialog(context);
                    },
                    RxHelper.errorAction(ExpiredSubscriptionHandler.class.getSimpleName(), "Error triggering dialog"));
    }

    private ExpiredSubscriptionHandler() {
        // utility class
    }

    /**
     * Uses the same launch intent as the previews dialog, but with the subscription-ended id and
     * no extra list.
     */
    static void showDialog(Context context) {
        Intent dialogIntent = new Intent(AppLoading.LAUNCH_SHOW_DIALOG);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Application.isKoboAndNotZeusLauncher()) {
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        dialogIntent.putExtra("DIALOG_ID_INTENT_PARAM", R.id.user_subscription_ended);
        context.startActivity(dialogIntent);
    }

}
