/*
 * Derives subscription feature flags from debug preferences, the stored entitlement, the last
 * successful sync time and the current standard date. isUserSubscribed checks the shared DB
 * provider directly. The date checks fetch the active entitlement through the SubscriptionProvider
 * singleton, running a separate query on each call. When there is no active entitlement or billing
 * date, the billing and cancellation checks return true and hasSyncedSinceCancellation returns
 * false.
 */
package com.mirivio.android.providers.subscriptions;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.api.onestore.enums.SubscriptionStatus;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;

import java.util.concurrent.TimeUnit;

final class SubscriptionFeatureStatusHandler {

    private final SubscriptionDbProvider mDbProvider;

    SubscriptionFeatureStatusHandler(SubscriptionDbProvider dbProvider) {
        mDbProvider = dbProvider;
    }

    boolean areSubsAvailable() {
        return DebugPrefs.getInstance().areSubsAvailable();
    }

    boolean isUserSubscribed() {
        // If the debug value equals the server_value string, the stored entitlements decide.
        // Otherwise the result is true only when it equals the debug_yes string, and any other
        // value gives false.
        String debugValue = DebugPrefs.getInstance().isUserSubscriber();
        return Application.getContext()
                .getString(R.string.server_value)
                .equals(debugValue) ? mDbProvider.hasValidSubscription() :
                Application.getContext().getString(R.string.debug_yes).equals(debugValue);
    }

    boolean isPastBillingDate() {
        // In case of absence of entitlement, user should not have access to content
        boolean result = true;
        final BookSubscriptionEntitlement sub = SubscriptionProvider.getInstance().getBookSubscriptionEntitlement(true);
        if (sub != null && sub.mNextBillingDate != null) {
            long now = DateUtil.getStandardDate();
            // For example, with a next billing date of 1000 and now at 1001 the result is true,
            // unless the status is Inactive.
            result = sub.mSubscriptionStatus != SubscriptionStatus.Inactive && now > sub.mNextBillingDate;
        }
        return result;
    }

    boolean isPastCancellationDate() {
        // In case of absence of entitlement, user should not have access to content
        boolean result = true;
        final BookSubscriptionEntitlement sub = SubscriptionProvider.getInstance().getBookSubscriptionEntitlement(true);
        if (sub != null && sub.mNextBillingDate != null) {
            long now = DateUtil.getStandardDate();
            // True only for a Cancelled entitlement whose billing date has passed; any other
            // status gives false even after that date.
            result = sub.mSubscriptionStatus == SubscriptionStatus.Cancelled && now > sub.mNextBillingDate;
        }
        return result;
    }

    boolean isDateTampered() {
        // A last sync time later than now means the device clock is behind a sync that already
        // happened.
        return SettingsProvider.LongPrefs.SETTINGS_LAST_SUCCESSFUL_SYNC_TIME.get() > DateUtil.getStandardDate();
    }

    boolean isSyncRequiredToReadBook() {
        final long syncThresholdMilliSeconds = SubscriptionProvider.getInstance().getSyncThreshold(TimeUnit.MILLISECONDS);
        final long successfulSyncTime = SettingsProvider.LongPrefs.SETTINGS_LAST_SUCCESSFUL_SYNC_TIME.get();
        final long timeNowMilliseconds = DateUtil.getStandardDate();
        // A tampered clock always forces a sync. For example, with a one-day threshold of
        // 86,400,000 ms, a last sync at 10,000,000 and now at 96,400,000, the gap equals the
        // threshold, and >= returns true.
        return isDateTampered() || (timeNowMilliseconds - successfulSyncTime) >= syncThresholdMilliSeconds;
    }

    boolean hasSyncedSinceCancellation() {
        boolean result = true;
        final BookSubscriptionEntitlement sub = SubscriptionProvider.getInstance().getBookSubscriptionEntitlement(true);
        if (sub != null && sub.mNextBillingDate != null) {
            // True when the last successful sync happened at or after the next billing date.
            result = sub.mNextBillingDate <= SettingsProvider.LongPrefs.SETTINGS_LAST_SUCCESSFUL_SYNC_TIME.get();
        } else {
            // With no active entitlement or date, the initial true is overwritten and the method
            // reports that no such sync happened.
            result = false;
        }
        return result;
    }
}
