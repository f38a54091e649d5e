/*
 * Takes a snapshot, at construction, of the subscription state used to gate opening a book:
 * cancellation, offline duration since the last sync, and the number of distinct books read
 * offline. The getters only return these stored flags, so a context reflects the moment it was
 * built.
 */
package com.mirivio.android.providers.subscriptions.dialogs;

import android.text.format.DateUtils;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SubscriptionDialogContext {
	private boolean isInNumReadsWarning = false;
	private boolean isInNumReadsError = false;
	private boolean isInDurationWarning = false;
	private boolean isInDurationError = false;
	private boolean isSubscriptionPastCancellationDate = false;
	private boolean hasSyncedSinceCancellation = false;

	public SubscriptionDialogContext(SubscriptionProvider subscriptionProvider, String contentId){
		isSubscriptionPastCancellationDate =  subscriptionProvider.isPastCancellationDate();
		hasSyncedSinceCancellation = subscriptionProvider.hasSyncedSinceCancellation();

		boolean offlineDurationWarningHasBeenShown = SettingsProvider.BooleanPrefs.SETTINGS_HAS_OFFLINE_DURATION_WARNING_SHOWN.get();
		long timeLimitSinceSync = subscriptionProvider.getSyncThreshold(TimeUnit.MILLISECONDS);
		// The warning starts three days before the sync limit. For example, a 14-day limit warns
		// after 11 days offline. A limit of three days or less makes this value 0 or below, which
		// disables the warning.
		long offlineDurationMsAllowedBeforeWarning = timeLimitSinceSync - (3 * DateUtils.DAY_IN_MILLIS);
		long timeSinceLastSync = DateUtil.getStandardDate() - SettingsProvider.LongPrefs.SETTINGS_LAST_SUCCESSFUL_SYNC_TIME.get();

		isInDurationError = subscriptionProvider.isSyncRequiredToReadBook();
		// The duration warning is suppressed once the offline-duration-warning-shown setting is
		// true.
		isInDurationWarning = !offlineDurationWarningHasBeenShown && offlineDurationMsAllowedBeforeWarning > 0
			&& timeSinceLastSync >= offlineDurationMsAllowedBeforeWarning;

		// The limit is read from the SubscriptionProvider singleton, not the provider argument.
		int offlineReadsAllowedBeforeWarning = SubscriptionProvider.getInstance().getNumReadsLimitSinceSync();
		// The reads warning fires when exactly three slots remain. For example, with a limit of 10
		// it fires at exactly 7 distinct books.
		int offlineReadsCurrentlyRegistered = offlineReadsAllowedBeforeWarning - 3;

		Set<String> windowSet = SettingsProvider.StringSetPrefs.SETTINGS_SUBSCRIPTION_SLIDING_WINDOW_SET.get();
		boolean reportedBookAppearsInReadsSet = windowSet.contains(contentId);
		// A book already in the window set is never blocked or warned, since reopening it does not
		// add a new read. Any other book is blocked once the set holds at least the limit, for
		// example 10 of 10.
		isInNumReadsError = !reportedBookAppearsInReadsSet && windowSet.size() >= offlineReadsAllowedBeforeWarning;
		isInNumReadsWarning = !reportedBookAppearsInReadsSet && windowSet.size() == offlineReadsCurrentlyRegistered;
	}

	public boolean isSubscriptionPastCancellationDate() {
		return isSubscriptionPastCancellationDate;
	}

	public boolean isInDurationError() {
		return isInDurationError;
	}

	public boolean isInDurationWarning() {
		return isInDurationWarning;
	}

	public boolean isInNumReadsError() {
		return isInNumReadsError;
	}

	public boolean isInNumReadsWarning() {
		return isInNumReadsWarning;
	}

	public boolean hasSyncedSinceCancellation() {
		return hasSyncedSinceCancellation;
	}
}
