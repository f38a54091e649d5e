/*
 * Counts the books opened for offline reading since the last successful library sync and checks
 * that count against the sliding window policy in the stored book subscription entitlement. The
 * book ids live in a settings string set. A successful sync empties that set and resets the
 * offline duration warning flag, so the window starts over at every sync. The limit and the sync
 * threshold are read from the entitlement on each call, and any missing part of the policy yields
 * 0.
 */
package com.mirivio.android.providers.subscriptions;

import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.SlidingWindowDeviceContentAccessPolicy;
import com.mirivio.android.providers.api.onestore.sync.LibrarySyncStatus;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.util.RxHelper;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * This class deals with {@link SlidingWindowDeviceContentAccessPolicy} and related policies.
 */
final class SubscriptionAccessPolicyHandler {

    /**
     * Supplies the book subscription entitlement that holds the sliding window policy.
     */
    private final SubscriptionDbProvider mDbProvider;

    SubscriptionAccessPolicyHandler(final SubscriptionDbProvider dbProvider) {
        mDbProvider = dbProvider;
        // Each instance registers its own listener when it is built. Only SYNC_FINISHED_SUCCESS
        // events reach onLibrarySyncFinished, and errors on the stream go to the logging error
        // action.
        LibrarySyncManager.INSTANCE.subscribeToEvents()
                .filter((LibrarySyncEvent librarySyncEvent) -> librarySyncEvent.get() == LibrarySyncStatus.SYNC_FINISHED_SUCCESS)
                .subscribe((LibrarySyncEvent librarySyncEvent) -> onLibrarySyncFinished(),
                    RxHelper.errorAction(SubscriptionAccessPolicyHandler.class.getSimpleName(),"Error doing library sync"));
    }

    /*
     * Adds the book to the sliding window set of offline reads, unless the set already holds
     * as many books as the offline reading limit allows.
     */
    void tryToRegisterWithContentPolicy(final String bookId) {
        Set<String> booksInSet = SettingsProvider.StringSetPrefs.SETTINGS_SUBSCRIPTION_SLIDING_WINDOW_SET.get();
        // With a limit of 3 and two stored ids, a third id is added and a fourth call is refused.
        // With no policy the limit is 0, so nothing is ever added. Adding an id already in the set
        // does not grow it.
        if (booksInSet.size() < getNumReadsLimitSinceSync()) {
            booksInSet.add(bookId);
            SettingsProvider.StringSetPrefs.SETTINGS_SUBSCRIPTION_SLIDING_WINDOW_SET.put(booksInSet);
        }
    }

    private void onLibrarySyncFinished() {
        // Clearing the set gives the full offline allowance again after every successful sync.
        SettingsProvider.StringSetPrefs.SETTINGS_SUBSCRIPTION_SLIDING_WINDOW_SET.reset();
        SettingsProvider.BooleanPrefs.SETTINGS_HAS_OFFLINE_DURATION_WARNING_SHOWN.reset();
    }

    int getNumReadsLimitSinceSync() {
        SlidingWindowDeviceContentAccessPolicy policy = getSlidingWindowDeviceContentAccessPolicy();
        // A missing entitlement, phases, policy or limit all give 0.
        return (policy != null && policy.mOfflineReadingLimit != null) ? policy.mOfflineReadingLimit : 0;
    }

    boolean isOffLineReadingLimitReached() {
        // Because the test is >=, a limit of 0 counts as reached even when the set is empty. With
        // a limit of 3, the limit is reached once the set holds three ids.
        return SettingsProvider.StringSetPrefs.SETTINGS_SUBSCRIPTION_SLIDING_WINDOW_SET.get().size() >= getNumReadsLimitSinceSync();
    }

    long getSyncThreshold(final TimeUnit timeUnit) {
        long syncThresholdMilliSeconds = 0;
        SlidingWindowDeviceContentAccessPolicy policy = getSlidingWindowDeviceContentAccessPolicy();
        if ( policy != null && policy.mSyncSpecifications != null && policy.mSyncSpecifications.mSyncThreshold != null ) {
            // The threshold is taken as milliseconds. If any part of the chain is missing, it
            // stays 0.
            syncThresholdMilliSeconds = policy.mSyncSpecifications.mSyncThreshold;
        }

        // For example, 86,400,000 ms converted to TimeUnit.HOURS gives 24. The conversion
        // truncates, so 90 minutes in HOURS gives 1.
        return timeUnit.convert(syncThresholdMilliSeconds, TimeUnit.MILLISECONDS);
    }

    private SlidingWindowDeviceContentAccessPolicy getSlidingWindowDeviceContentAccessPolicy() {
        BookSubscriptionEntitlement bookSubscriptionEntitlement = mDbProvider.getBookSubscriptionEntitlement(true);
        return (bookSubscriptionEntitlement != null && bookSubscriptionEntitlement.mPhases != null) ?
                bookSubscriptionEntitlement.mPhases.mSlidingWindowDeviceContentAccessPolicy : null;
    }
}
