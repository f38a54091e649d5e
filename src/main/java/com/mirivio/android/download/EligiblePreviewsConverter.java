/*
 * Upgrades a preview volume to a full library item when the user's subscription covers it.
 * shouldSendAddRequest yields the subscription cross revision id only when a valid one exists and
 * the stored entitlement is a preview; otherwise the result emits a single null and completes.
 * Otherwise the item is added on an io thread, a library sync is started, and the first status
 * event reporting a successful sync is mapped to null.
 */
package com.mirivio.android.download;

import android.text.TextUtils;

import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncStatusChangedEvent;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;

import rx.Observable;
import rx.Single;
import rx.schedulers.Schedulers;

final class EligiblePreviewsConverter
{
    private final String mVolumeId;

    EligiblePreviewsConverter(String volumeId) {
        this.mVolumeId = volumeId;
    }

    /**
     * The eligibility check runs synchronously when this method is called, not when the result is
     * subscribed.
     */
    Observable<Void> tryToConvertToFullUnderSubscription() {
        final String subCrossRevisionId = shouldSendAddRequest(mVolumeId);
        return  TextUtils.isEmpty(subCrossRevisionId)
                ? Observable.<Void>just(null)
                : tryToAddWithSubscription(subCrossRevisionId);
    }

    private Observable<Void> tryToAddWithSubscription(final String subCrossRevisionId) {
        return Single
                .fromCallable(() -> OneStore.getInstance().addNewLibraryItem(mVolumeId, subCrossRevisionId))
                .subscribeOn(Schedulers.io())
                .flatMapObservable(ignore -> LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible(true))
                .filter(event -> event instanceof LibrarySyncStatusChangedEvent && ((LibrarySyncStatusChangedEvent)event).isFinishedSuccessfully())
                .first()
                .map(event -> (Void)null)
        ;
    }

    /**
     * A null contentId, a missing subscription id, or a missing or non-preview entitlement all
     * give null.
     */
    private String shouldSendAddRequest(String contentId)
    {
        String result = null;
        if (contentId != null) {
            final String subCrossRevisionId = SubscriptionProvider.getInstance().getValidSubscriptionCrossRevisionId(contentId);
            if (!TextUtils.isEmpty(subCrossRevisionId)) {
                final ReadableEntitlement entitlement = EntitlementsDbProvider.getInstance().getEntitlementByContentId(contentId);
                if (entitlement != null && entitlement.isPreview()) {
                    result = subCrossRevisionId;
                }
            }
        }
        return result;
    }
}
