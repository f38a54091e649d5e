/*
 * Gives the app one subscription facade, an eagerly created singleton. It builds a single
 * SubscriptionDbProvider, shared by the feature and access-policy handlers, and one
 * AvailableSubscriptionsProvider used by the content handler. Nearly every public method delegates
 * to one of these objects, while isLibrarySyncNeeded combines several of their checks. Field
 * initialisers run in textual order, so each provider must stay declared above the handlers that
 * receive it, or those handlers would be given null.
 */
package com.mirivio.android.providers.subscriptions;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.api.onestore.responses.AvailableSubscriptionResponse;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;

import java.util.concurrent.TimeUnit;

public final class SubscriptionProvider {

    /**
     * Created when the class is first loaded, which also constructs the DB provider and every
     * handler.
     */
    private static final SubscriptionProvider INSTANCE = new SubscriptionProvider();
    private final SubscriptionDbProvider mDbProvider = new SubscriptionDbProvider();
    private final AvailableSubscriptionsProvider mAvailableSubscriptionsProvider = new AvailableSubscriptionsProvider();
    /**
     * Depends on mDbProvider being initialised on the line above.
     */
    private final SubscriptionFeatureStatusHandler mFeatureHandler = new SubscriptionFeatureStatusHandler(mDbProvider);
    private final SubscriptionContentStatusHandler mContentHandler = new SubscriptionContentStatusHandler(mAvailableSubscriptionsProvider);
    private final SubscriptionAccessPolicyHandler mPolicyHandler = new SubscriptionAccessPolicyHandler(mDbProvider);

    public static SubscriptionProvider getInstance() {
        return INSTANCE;
    }

    public <T extends Content> boolean shouldDisplayAsObtainedViaSubscription(ContentHolderInterface<T> contentHolder) {
        return mContentHandler.shouldDisplayAsObtainedViaSubscription(contentHolder);
    }

    public boolean canUserObtainViaSubscription(Content content) {
        // Non-Volume content is always false, and the && short-circuit means the cast runs only
        // for a Volume.
        return content instanceof Volume && mContentHandler.canUserObtainViaSubscription((Volume) content);
    }

    public boolean isAvailableViaSubscription(Content content) {
        return content instanceof Volume && mContentHandler.isAvailableViaSubscription((Volume) content);
    }

    public boolean isBookInLibraryFromSubscription(String contentId) {
        return mContentHandler.isBookInLibraryFromSubscription(contentId);
    }

    public String getValidSubscriptionCrossRevisionId(String contentId) {
        return mContentHandler.getValidSubscriptionCrossRevisionId(contentId);
    }

    public boolean isUserSubscribed() {
        return mFeatureHandler.isUserSubscribed();
    }

    public boolean areSubsAvailable() {
        return mFeatureHandler.areSubsAvailable();
    }

    public void saveEntitlement(BookSubscriptionEntitlement entitlement) {
        mDbProvider.saveEntitlement(entitlement);
    }

    public BookSubscriptionEntitlement getBookSubscriptionEntitlement(boolean activeOnly) {
        return mDbProvider.getBookSubscriptionEntitlement(activeOnly);
    }

    public boolean hasInactiveSubscription() {
        return mDbProvider.hasInactiveSubscription();
    }

    public String getSubscriptionId() {
        AvailableSubscriptionResponse subscription = mAvailableSubscriptionsProvider.getAvailableSubscription();
        // Null when no available subscription is known.
        return subscription != null ? subscription.mSubscriptionId : null;
    }

    public String getTierId() {
        AvailableSubscriptionResponse subscription = mAvailableSubscriptionsProvider.getAvailableSubscription();
        return subscription != null ? subscription.mTierId : null;
    }

    public void tryToRegisterWithContentPolicy(String bookId) {
        mPolicyHandler.tryToRegisterWithContentPolicy(bookId);
    }

    public int getNumReadsLimitSinceSync() {
        return mPolicyHandler.getNumReadsLimitSinceSync();
    }

    public long getSyncThreshold(TimeUnit timeUnit) {
        return mPolicyHandler.getSyncThreshold(timeUnit);
    }

    public boolean isSyncRequiredToReadBook() {
        return mFeatureHandler.isSyncRequiredToReadBook();
    }

    public boolean isPastCancellationDate() {
        return mFeatureHandler.isPastCancellationDate();
    }

    public boolean hasSyncedSinceCancellation() {
        return mFeatureHandler.hasSyncedSinceCancellation();
    }

    public boolean isDateTampered() {
        return mFeatureHandler.isDateTampered();
    }

    public boolean isLibrarySyncNeeded() {
        // Returns false without checking the policy whenever subscriptions are unavailable or the
        // user is not subscribed. Otherwise any one of these triggers a sync: the offline reading
        // limit, a stale or tampered sync time, or a past billing date. isPastBillingDate is true
        // when there is no active entitlement, so a subscribed user without one always needs a
        // sync.
        return areSubsAvailable() &&
                isUserSubscribed() &&
                (mPolicyHandler.isOffLineReadingLimitReached()
                        || isSyncRequiredToReadBook()
                        || mFeatureHandler.isPastBillingDate());
    }

    public void updateAvailableSubscriptionsIfNeeded() {
        // Subscription offers are not refreshed while subscriptions are unavailable.
        if (areSubsAvailable()) {
            mAvailableSubscriptionsProvider.updateAvailableSubscriptionsIfNeeded();
        }
    }

    public void clear() {
        // Only the entitlement store and its cache are cleared here.
        mDbProvider.clear();
    }
}
