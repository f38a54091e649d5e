/*
 * Decides whether a subscription book may be opened, and shows the matching blocking or warning
 * dialog. The caller sets the content id and provider in the constructor, chains the optional
 * setters, then calls show. Checks run in a fixed order: cancellation, then offline-duration
 * error, then number-of-reads error. Each of these shows an error dialog and returns false.
 * Otherwise the content is registered and true is returned, either after a warning dialog or by
 * running the success action directly.
 */
package com.mirivio.android.providers.subscriptions.dialogs;

import android.app.Activity;

import com.mirivio.android.providers.subscriptions.SubscriptionProvider;

public class SubscriptionDialogBuilder {

	String mContentId;
	SubscriptionProvider mSubscriptionProvider;
	Runnable mSuccessRunnable;
	Runnable mErrorRunnable;
	boolean mFinishActivity;
	boolean mShowWarnings;

	public SubscriptionDialogBuilder(String contentId, SubscriptionProvider subscriptionProvider) {
		mContentId = contentId;
		mSubscriptionProvider = subscriptionProvider;
	}

	public SubscriptionDialogBuilder successRunnable(Runnable successRunnable) {
		mSuccessRunnable = successRunnable;
		return this;
	}

	public SubscriptionDialogBuilder errorRunnable(Runnable errorRunnable) {
		mErrorRunnable = errorRunnable;
		return this;
	}

	/**
	 * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException;
	 * showWarnings has the same rule.
	 */
	public SubscriptionDialogBuilder finishActivity(Boolean finishActivity) {
		mFinishActivity = finishActivity;
		return this;
	}

	public SubscriptionDialogBuilder showWarnings(Boolean showWarnings) {
		mShowWarnings = showWarnings;
		return this;
	}

	public boolean show(Activity activity) {
		return determineIfOpenableAndShowDialog(activity);
	}

	public boolean determineIfOpenableAndShowDialog(Activity activity) {
		// All conditions are read once here, so the checks below share one snapshot.
		SubscriptionDialogContext subscriptionDialogContext = new SubscriptionDialogContext(mSubscriptionProvider, mContentId);
		SubscriptionDialogShower subscriptionDialogShower = new SubscriptionDialogShower();
		if (subscriptionDialogContext.isSubscriptionPastCancellationDate()) {
			// A sync after cancellation gives the definite cancelled dialog. Without one, the
			// uncertain variant is shown.
			if (subscriptionDialogContext.hasSyncedSinceCancellation()) {
				subscriptionDialogShower.createSubscriptionCancelledDialog(
					activity, mErrorRunnable, mFinishActivity);
			} else {
				subscriptionDialogShower.createSubscriptionCancelledUncertainDialog(
					activity, mErrorRunnable, mFinishActivity);
			}
			return false;
		} else if (subscriptionDialogContext.isInDurationError()) {
			subscriptionDialogShower.createDurationErrorDialog(activity, mErrorRunnable, mFinishActivity);
			return false;
		} else if (subscriptionDialogContext.isInNumReadsError()) {
			subscriptionDialogShower.createNumReadsErrorDialog(activity, mErrorRunnable, mFinishActivity);
			return false;
		} else {
			// Registration happens before any warning, so the read is counted even when a warning
			// dialog is then shown.
			mSubscriptionProvider.tryToRegisterWithContentPolicy(mContentId);
			// The duration warning takes precedence, so at most one warning appears. The success
			// action is handed to that dialog instead of being run here.
			if (mShowWarnings && subscriptionDialogContext.isInDurationWarning()){
				subscriptionDialogShower.createDurationWarningDialog(activity, mSuccessRunnable);
				return true;
			} else if (mShowWarnings && subscriptionDialogContext.isInNumReadsWarning()) {
				subscriptionDialogShower.createNumReadsWarningDialog(activity, mSuccessRunnable);
				return true;
			} else {
				// The success action is optional; with none set, only true is returned.
				if (mSuccessRunnable != null) {
					mSuccessRunnable.run();
				}
				return true;
			}
		}
	}
}
