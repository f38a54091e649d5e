/*
 * Drives one subscription preference from the book subscription entitlement by setting its title,
 * summary and click action. It removes the row from its category when there is no entitlement, the
 * fetch fails, or subscriptions are unavailable. configure loads the entitlement once, then starts
 * a library sync and reloads the entitlement each time the sync reports it has finished. Every Rx
 * subscription goes into one shared composite, so onDestroy must be called to stop pending work
 * once the screen goes away.
 */
package com.mirivio.android.settings.preferencesettings;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.api.onestore.enums.SubscriptionStatus;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;

import java.util.Calendar;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

final class SubscriptionPreferenceConfigurator {

    private static final String TAG = SubscriptionPreferenceConfigurator.class.getSimpleName();

    private final Preference mPreference;
    private final PreferenceCategory mCategory;
    /**
     * Holds the sync subscription and every entitlement fetch, and each updateView call adds one
     * more entry.
     */
    private final CompositeSubscription mSubscription = new CompositeSubscription();

    SubscriptionPreferenceConfigurator(Preference preference, PreferenceCategory category) {
        mPreference = preference;
        mCategory = category;
    }

    void configure() {
        if (!SubscriptionProvider.getInstance().areSubsAvailable()) {
            hidePreference();
        }
        updateView();
        // Only status-changed events that report isFinished get through the filter, so the row is
        // refreshed once per finished sync and not on every progress event.
        Observable<LibrarySyncEvent<?>> syncSub = LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true)
                .subscribeOn(Schedulers.io())
                .filter(event -> {
                    if (event instanceof LibrarySyncStatusChangedEvent) {
                        LibrarySyncStatusChangedEvent syncEvent = (LibrarySyncStatusChangedEvent) event;
                        return syncEvent.isFinished();
                    }
                    return false;
                });
        mSubscription.add(syncSub.subscribe(
                event -> updateView(),
                RxHelper.errorAction(TAG, "Error doing library sync")));
    }

    private void updateView() {
        // The entitlement is fetched through the async-to-UI transformer, and the preference is
        // changed only in the result callbacks. A null result and any error both remove the row.
        mSubscription.add(Single.fromCallable(
                () -> SubscriptionProvider.getInstance().getBookSubscriptionEntitlement(false))
                .compose(RxHelper.getAsyncToUiSingleTransformer())
                .subscribe(
                entitlement -> {
                    if (entitlement != null) {
                        populateFields(entitlement);
                    } else {
                        hidePreference();
                    }
                },
                error -> {
                    hidePreference();
                    Log.e(TAG, "Error while fetching book subscription " + "data", error);
                }));
    }

    private void populateFields(BookSubscriptionEntitlement entitlement) {
        mPreference.setTitle(getTitle(entitlement));
        mPreference.setSummary(getSummary(entitlement));
        setListener(entitlement);
    }

    private void setListener(BookSubscriptionEntitlement entitlement) {
        mPreference.setOnPreferenceClickListener(preference -> {
            // Any status other than Active opens the purchase page for this entitlement's
            // subscription and tier ids, while Active opens subscription management. The
            // preference's context is cast to Activity, so it must be one.
            if (entitlement.mSubscriptionStatus != SubscriptionStatus.Active) {
                PurchaseHelper.INSTANCE.launchPurchaseSubscriptionPage((Activity) mPreference.getContext(), entitlement.mSubscriptionId, entitlement.mTierId, null);
            } else {
                PurchaseHelper.INSTANCE.launchSubsManagementPage((Activity) mPreference.getContext());
            }
            // Returning true marks the click as handled.
            return true;
        });
    }

    private CharSequence getTitle(BookSubscriptionEntitlement entitlement) {
        // Active gives the plain subscription title and every other status gives the renew title,
        // each filled in with the subscription name.
        int strId = entitlement.mSubscriptionStatus== SubscriptionStatus.Active ? R.string.x_subscription_camel : R.string.renew_x_subscription;
        return SubscriptionUtils.getStringWithSubName(strId);
    }

    private CharSequence getSummary(BookSubscriptionEntitlement entitlement) {
        // Without a next billing date the row has no summary line.
        if (entitlement.mNextBillingDate == null) {
            return null;
        }
        String dateString = getFormattedDate(entitlement.mNextBillingDate);
        // Active shows the next billing date, Cancelled shows the expiry date, and any other
        // status shows the date the subscription ended, all from the same billing date value.
        if (entitlement.mSubscriptionStatus == SubscriptionStatus.Active) {
            return Application.getContext().getString(R.string.next_billing_date_x, dateString);
        } else if (entitlement.mSubscriptionStatus == SubscriptionStatus.Cancelled) {
            return Application.getContext().getString(R.string.subscription_expires_on_x, dateString);
        } else {
            return Application.getContext().getString(R.string.subscription_ended_on_x, dateString);
        }
    }

    private String getFormattedDate(Long nextBillingDate) {
        // Formats the date in the default locale's date-only style, using the device's current
        // time zone.
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance();
        dateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
        return DateUtil.getFormattedTimeAndDateString(nextBillingDate, dateFormat);
    }

    private void hidePreference() {
        mCategory.removePreference(mPreference);
    }

    void onDestroy() {
        // clear unsubscribes everything added so far and leaves the composite usable, so configure
        // can be called again afterwards.
        mSubscription.clear();
    }
}
