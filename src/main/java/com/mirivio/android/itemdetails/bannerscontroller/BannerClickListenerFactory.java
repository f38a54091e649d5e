/*
 * Builds the click handlers that banner styles attach to a banner's bottom text: one opens the
 * points redemption page, one the VIP purchase page and one the subscription purchase page. Each
 * listener captures its arguments when created but reads user, subscription and connection state
 * only when clicked, so what it does reflects state at click time.
 */
package com.mirivio.android.itemdetails.bannerscontroller;

import android.app.Activity;
import android.view.View;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderHelper;
import com.mirivio.android.content.Price;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.util.ConnectionUtil;

public final class BannerClickListenerFactory {
    /**
     * Launches redemption for the content id, then tracks it with whether the current loyalty
     * balance covers the price's point cost; equality counts, so a balance of 300 against a cost
     * of 300 gives true and 299 gives false.
     */
    public static View.OnClickListener getRedeemClickListener(final Activity activity, final Content content, final Price price) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseHelper.INSTANCE.launchRedemptionPage(activity, content.getId());
                boolean userHasEnoughPoints = UserProvider.getInstance().getLoyaltyCurrentBalance() >= price.getLovePoints();
                Analytics.trackKoboSuperPointsRedeem(AnalyticsConstants.AnalyticPageView.LIBRARY_DETAIL.getUrl(), AnalyticsConstants.Origin.NotApplicable, content.getId(), content.getContent().getType(), ContentHolderHelper.isPreview(content), userHasEnoughPoints);
            }
        };
    }

    static View.OnClickListener getUpgradeToVIPClickListener(final Activity activity, final Content content) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, only the connection error dialog is shown; nothing is launched or
                // tracked.
                if (!ConnectionUtil.INSTANCE.isConnected()) {
                    DialogFactory.getConnectionErrorDialog(activity, null).show(activity);
                } else {
                    PurchaseHelper.INSTANCE.launchKoboLoveVIPPurchasePage(activity);
                    Analytics.trackKoboSuperPointsUpgradeToVip(AnalyticsConstants.AnalyticPageView.LIBRARY_DETAIL.getUrl(), AnalyticsConstants.Origin.NotApplicable,
                        content.getId(), content.getType(), ContentHolderHelper.isPreview(content));
                }
            }
        };
    }

    static View.OnClickListener getSubscriptionClickListener(final Activity activity, final String contentId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking event needs the page name that only KoboActivity supplies, so other
                // activities skip the event but still reach the purchase page below.
                if (activity instanceof KoboActivity) {
                    KoboActivity koboActivity = (KoboActivity)activity;
                    // True records the event as a renewal rather than a new subscription.
                    boolean renewSubscription = SubscriptionProvider.getInstance().hasInactiveSubscription();
                    Analytics.trackSubscribeOrRenewSubscriptionEvent(koboActivity.getTrackingPageName(), contentId, renewSubscription);
                }
                // The subscription and tier ids are read from the subscription provider at click
                // time, not when the listener is built.
                PurchaseHelper.INSTANCE.launchPurchaseSubscriptionPage(activity,
                    SubscriptionProvider.getInstance().getSubscriptionId(),
                    SubscriptionProvider.getInstance().getTierId(),
                    contentId);
            }
        };
    }
}
