/*
 * Decides whether a book counts as subscription content. It draws on the user's entitlements, the
 * cached available subscription, flags from SubscriptionProvider, the price provider and a debug
 * override. The checks build on each other: isAvailableViaSubscription asks whether a volume can
 * be had through the offered subscription, canUserObtainViaSubscription adds that the user is
 * subscribed, and shouldDisplayAsObtainedViaSubscription combines that with the library item's own
 * entitlement. getValidSubscriptionCrossRevisionId returns the user's subscription id only when
 * that subscription applies to the book.
 */
package com.mirivio.android.providers.subscriptions;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.responses.AvailableSubscriptionResponse;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.tw.R;

final class SubscriptionContentStatusHandler {

    /**
     * Only reads the cached available subscription; nothing here refreshes it.
     */
    private final AvailableSubscriptionsProvider mAvailableSubscriptionsProvider;

    SubscriptionContentStatusHandler(final AvailableSubscriptionsProvider availableSubscriptionsProvider) {
        mAvailableSubscriptionsProvider = availableSubscriptionsProvider;
    }

    <T extends Content> boolean shouldDisplayAsObtainedViaSubscription(final ContentHolderInterface<T> contentHolder) {
        // Only a library item whose content is a Volume can qualify. Everything else returns
        // false.
        if (contentHolder instanceof LibraryItem) {
            LibraryItem<T> item = (LibraryItem<T>) contentHolder;
            if (item.getContent() instanceof Volume) {
                Volume volume = (Volume) item.getContent();
                // The item shows as a subscription book if it is already entitled through a
                // subscription. It also does if it is a preview of a volume that this subscribed
                // user could get through the subscription.
                return isObtainedViaSubscription(item) || (canUserObtainViaSubscription(volume) && item.isPreview());
            }
        }

        return false;
    }

    boolean canUserObtainViaSubscription(final Volume volume) {
        return isAvailableViaSubscription(volume) && SubscriptionProvider.getInstance().isUserSubscribed();
    }

    boolean isAvailableViaSubscription(final Volume volume) {
        // The debug value is compared with two resource strings. The server value applies the
        // normal rules, and the debug_yes value forces true. Any other value, null included, gives
        // false.
        String booksAreSubscribeable = DebugPrefs.getInstance().areBooksSubscribeable();
        if (Application.getContext().getString(R.string.server_value).equals(booksAreSubscribeable)) {
            // All three must hold: subscriptions are available, the volume lists the cached
            // subscription, and the volume is not free.
            return SubscriptionProvider.getInstance().areSubsAvailable() && hasMatchingAvailableSubscription(volume) && !PriceProvider
                    .getInstance().isFree(volume.getId());
        } else {
            return Application.getContext().getString(R.string.debug_yes).equals(booksAreSubscribeable);
        }
    }

    private boolean hasMatchingAvailableSubscription(final Volume volume) {
        AvailableSubscriptionResponse availableSubscription = mAvailableSubscriptionsProvider.getAvailableSubscription();
        // With no cached subscription this is false. Otherwise the cached subscription's cross
        // revision id must appear among the volume's applicable subscriptions.
        return availableSubscription != null && volume.getApplicableSubscriptions().contains(availableSubscription.mSubscriptionCrossRevisionId);
    }

    boolean isBookInLibraryFromSubscription(final String contentId) {
        boolean isBookInLibraryFromSubscription = false;

        // A null id or an unsubscribed user returns false without an entitlement lookup.
        if (contentId != null && SubscriptionProvider.getInstance().isUserSubscribed()) {
            ReadableEntitlement readableEntitlement = EntitlementsDbProvider.getInstance().getEntitlementByContentId(contentId);

            // Only Subscribed accessibility counts. A missing entitlement or any other
            // accessibility leaves the result false.
            if (readableEntitlement != null && readableEntitlement.mAccessibility == ReadableEntitlementAccessibility.Subscribed) {
                isBookInLibraryFromSubscription = true;
            }
        }

        return isBookInLibraryFromSubscription;
    }

    String getValidSubscriptionCrossRevisionId(final String contentId) {
        String subCrossRevisionId = null;
        // Both flags must hold before the entitlement and the volume are looked up. If any step
        // fails, the result stays null.
        if (SubscriptionProvider.getInstance().areSubsAvailable() && SubscriptionProvider.getInstance().isUserSubscribed()) {
            BookSubscriptionEntitlement subscriptionEnt = SubscriptionProvider.getInstance().getBookSubscriptionEntitlement(true);
            if (subscriptionEnt != null) {
                Volume volume = getVolume(contentId);
                if (volume != null) {
                    // The user's subscription id is kept only if the volume lists it as
                    // applicable. Otherwise it is reset to null.
                    subCrossRevisionId = subscriptionEnt.mCrossRevisionId;
                    if (!isInApplicableSubscriptions(subCrossRevisionId, volume)) {
                        subCrossRevisionId = null;
                    }
                }
            }
        }
        return subCrossRevisionId;
    }

    private Volume getVolume(final String contentId) {
        // Local content is tried first, and a remote fetch happens only when it is missing.
        // Content that is not a Volume gives null.
        Content content = SaxLiveContentProvider.getInstance().getLocalContent(contentId, true);
        if(content == null) {
            content = SaxLiveContentProvider.getInstance().getRemoteContent(contentId);
        }

        return (content != null && content.getType() == ContentType.Volume) ? (Volume) content : null;
    }

    private boolean isInApplicableSubscriptions(final String subCrossRevisionId, final Volume volume) {
        // A null subscription id never matches.
        return subCrossRevisionId != null && volume.getApplicableSubscriptions().contains(subCrossRevisionId);
    }

    private <T extends Content> boolean isObtainedViaSubscription(final LibraryItem<T> book) {
        // Reads the item's own entitlement accessibility. Whether a subscription is currently
        // offered plays no part here.
        return book.getAccessibility() == ReadableEntitlementAccessibility.Subscribed;
    }
}
