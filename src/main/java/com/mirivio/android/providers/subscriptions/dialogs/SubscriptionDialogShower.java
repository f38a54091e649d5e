/*
 * Builds and shows the offline-reading warning and error dialogs for subscription books. Each
 * create method picks a title and message, most of them filling in the subscription name or a
 * limit read from the SubscriptionProvider singleton at call time. All of them hand off to
 * showDialog, which passes the strings, the caller's Runnable and a finish-on-cancel flag to
 * DialogFactory's message dialog. The four methods that take finishOnCancel first report a
 * failed-to-open-book analytics event with a cause. The two warning methods always pass false for
 * that flag.
 */
package com.mirivio.android.providers.subscriptions.dialogs;

import android.app.Activity;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.tw.R;

import java.util.concurrent.TimeUnit;

public final class SubscriptionDialogShower {
    
    void createDurationWarningDialog(Activity context, Runnable readRunnable) {
        String title = context.getString(R.string.sync_required_soon_dialog_title);
        String message = SubscriptionUtils.getStringWithSubName(R.string.duration_warning_dialog_message);
        // The shown flag is stored as soon as the strings are built, before the dialog appears,
        // and it is written on every call, not only the first.
        SettingsProvider.BooleanPrefs.SETTINGS_HAS_OFFLINE_DURATION_WARNING_SHOWN.put(true);
        showDialog(title, message, context, readRunnable, false);
    }

    void createDurationErrorDialog(Activity context, Runnable readRunnable, boolean finishOnCancel) {
        // Date tampering is checked first, so a device with a tampered clock is reported as
        // DATE_TAMPERING even if its offline time limit has also run out.
        if (SubscriptionProvider.getInstance().isDateTampered()) {
            Analytics.trackFailedToOpenBookEvent(AnalyticsConstants.FailedToOpenBookCause.DATE_TAMPERING);
        } else {
            Analytics.trackFailedToOpenBookEvent(AnalyticsConstants.FailedToOpenBookCause.OFFLINE_TIME_LIMIT);
        }

        String title = context.getString(R.string.sync_required_dialog_title);
        // The threshold is asked for in days and becomes the first format argument, followed by
        // the subscription name, matching the order the message resource expects.
        long days = SubscriptionProvider.getInstance().getSyncThreshold(TimeUnit.DAYS);
        String subName = SubscriptionUtils.getSubName();
        String message = context.getString(R.string.duration_error_dialog_message, days, subName);

        showDialog(title, message, context, readRunnable, finishOnCancel);
    }

    void createNumReadsWarningDialog(Activity context, Runnable readRunnable) {
        String title = context.getString(R.string.sync_required_soon_dialog_title);

        // The limit on reads since the last sync, not the count already used, is what the warning
        // message shows.
        int numReads = SubscriptionProvider.getInstance().getNumReadsLimitSinceSync();
        String subName = SubscriptionUtils.getSubName();

        String message = context.getString(R.string.num_reads_warning_dialog_message, numReads, subName);

        showDialog(title, message, context, readRunnable, false);
    }

    void createNumReadsErrorDialog(Activity context, Runnable readRunnable, boolean finishOnCancel) {
        Analytics.trackFailedToOpenBookEvent(AnalyticsConstants.FailedToOpenBookCause.OFFLINE_BOOK_LIMIT);
        String title = context.getString(R.string.sync_required_dialog_title);

        // Same format arguments as the warning variant; only the analytics event, the title and
        // the message resource differ.
        int numReads = SubscriptionProvider.getInstance().getNumReadsLimitSinceSync();
        String subName = SubscriptionUtils.getSubName();

        String message = context.getString(R.string.num_reads_error_dialog_message, numReads, subName);

        showDialog(title, message, context, readRunnable, finishOnCancel);
    }

    void createSubscriptionCancelledDialog(Activity context, Runnable readRunnable, boolean finishOnCancel) {
        Analytics.trackFailedToOpenBookEvent(AnalyticsConstants.FailedToOpenBookCause.EXPIRED_SUBSCRIPTION_OFFLINE);

        String title = SubscriptionUtils.getStringWithSubName(R.string.subscription_cancelled_dialog_title);
        String message = SubscriptionUtils.getStringWithSubName(R.string.subscription_cancelled_dialog_body);

        showDialog(title, message, context, readRunnable, finishOnCancel);
    }

    /**
     * Reports the same EXPIRED_SUBSCRIPTION_OFFLINE cause as the cancelled dialog; only the title
     * and message resources differ.
     */
    void createSubscriptionCancelledUncertainDialog(Activity context, Runnable readRunnable, boolean finishOnCancel) {
        Analytics.trackFailedToOpenBookEvent(AnalyticsConstants.FailedToOpenBookCause.EXPIRED_SUBSCRIPTION_OFFLINE);

        String title = SubscriptionUtils.getStringWithSubName(R.string.subscription_has_been_cancelled_dialog_title);
        String message = SubscriptionUtils.getStringWithSubName(R.string.subscription_has_been_cancelled_dialog_message);

        showDialog(title, message, context, readRunnable, finishOnCancel);
    }

    /**
     * readRunnable and finishOnCancel are forwarded unchanged, and the same Activity is used both
     * to build the dialog and to show it.
     */
    void showDialog(String title, String message, Activity context, final Runnable readRunnable, final boolean finishOnCancel) {
        DialogFactory.getMessageDialog(context, title, message, readRunnable, finishOnCancel).show(context);
    }
}
