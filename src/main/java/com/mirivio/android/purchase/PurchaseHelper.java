package com.mirivio.android.purchase;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.User;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.purchase.quickbuy.QuickBuyDialogController;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Base64;

import java.security.MessageDigest;

/**
 * This is a helper class that handles the scenario where the user wants to purchase a content
 */
public class PurchaseHelper {
    /**
     * Create a singleton for this class
     */
    public static PurchaseHelper INSTANCE = new PurchaseHelper();

    private SaxLiveContentProvider contentProvider;
    private SettingsHelper mSettingsHelper;

    private PurchaseHelper() {
        this.contentProvider = SaxLiveContentProvider.getInstance();
        this.mSettingsHelper = SettingsHelper.getInstance();
    }

    /**
     * Hashes the current user's key with the device id, content id and timestamp, so a current
     * user must exist. Returns null if the digest cannot be set up or the text cannot be encoded.
     */
    public String generatePurchaseKeyHash(String contentId, String timestamp) {
        final String userKey = UserProvider.getInstance().getUser().getUserKey();
        final String deviceId = contentProvider.getDeviceId(true);

        // Parts are joined in this order with no separator; changing the order or adding a
        // separator changes every resulting hash.
        final String purchaseKey = deviceId + userKey + contentId + timestamp;

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            digest.update(purchaseKey.getBytes("UTF-8"));
        } catch (Exception e) {
            Log.e(getClass().getName(), "generatePurchaseKeyHash", e);
            return null;
        }
        // Runs outside the try because only the lookup and encoding steps above can throw; SHA-256
        // always yields 32 bytes, returned as Base64 text.
        final byte[] purchaseKeyHashBytes = digest.digest();
        final String purchaseKeyHash = Base64.encodeBytes(purchaseKeyHashBytes);
        return purchaseKeyHash;
    }

    /**
     * See startPurchase(activity, content, null).
     * @param content the content to purchase. See startPurchase(activity, content, null)
     */
    public void startPurchase(Activity activity, Content content) {
        // With no handler, no dismiss message is sent when a quick-buy dialog closes.
        startPurchase(activity, content, null);
    }

    /**
     * Handler to decide how to run the content purchase.
     * For JP Kobo stores, it delegates to the Rakuten navigation delegate.
     * If the user is not anonymous, it sends the unsynced entitlements, and depending on if quickbuy is enabled
     * it would have two flows: <p>
     * <ol>
     * <li> show a Quickpurchase dialog</li>
     * <li> launch a web view and load a kobo store page.</li>
     * </ol>
     * If the user is anonymous, it prompts the anonymous user to sign in by showing a login dialog
     * @param content the content to purchase
     * @param handler the handle that needs to be stored with the dialog to act appropriately when something is done
     */
    public void startPurchase(Activity activity, final com.mirivio.android.content.Content content, Handler handler) {
        // The Japan app skips all user and settings checks below; the delegate decides everything.
        if (Application.IS_JAPAN_APP) {
            RakutenDelegateProvider.getNavigationDelegate().startPurchase(activity, content, handler);
        } else {
            final User user = UserProvider.getInstance().getUser();
            // A missing user is handled the same as an anonymous one: sign-in is offered instead
            // of a purchase.
            if (user == null || user.isAnonymous()) {
                String purchaseText = activity.getString(R.string.join_kobo_body_purchase);
                DialogFactory.getSignInDialog(activity, purchaseText,
                        content.getId(), 214, handler, null, null).show(activity);
            } else {
                // Runs before either purchase flow starts, for every signed-in user.
                BookHelper.sendUnsyncedEntitlements();
                // start the purchase sequence
                if (mSettingsHelper.isQuickBuyEnabled()) {
                    Price price = PriceProvider.getInstance().getPriceByContentId(content.getId());
                    final QuickBuyDialogController quickbuyController = new QuickBuyDialogController(
                            activity, content.getId(), true,
                            content.getTitle(), price);
                    // Only the quick-buy flow reports back to the handler; the web store branch
                    // below never receives it.
                    quickbuyController.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // handler for onDismiss listener
                            if(handler!=null) {
                                // Sent only when a handler was given.
                                handler.sendEmptyMessage(R.id.dismiss_purchase);
                            }
                        }
                    });
                    quickbuyController.show();
                } else {
                    launchPurchasePage(activity, content.getId());
                }
            }
        }
    }

    public void launchPurchasePage(Activity activity, String productId) {
        launchWebStorePage(activity, productId, 4, activity.getString(R.string.purchase_event));
    }

    public void launchPurchaseSubscriptionPage(Activity activity, String subsContentId, String subsProductId, String originContentId) {
        // Checks the demo build itself because it calls a different navigation method than
        // launchWebStorePage.
        if (!DemoHelper.isDemoVersion()) {
            NavigationHelper.INSTANCE.launchWebStorePurchaseSubscriptionPage(activity,
                16,
                activity.getString(R.string.purchase_event), subsContentId, subsProductId, originContentId);
        }
    }

    public void launchKoboLoveVIPPurchasePage(Activity activity) {
        launchWebStorePage(activity, null, 13, activity.getString(R.string.upgrade));
    }

    public void launchSubsManagementPage(Activity activity) {
        // The page view is tracked even in a demo build, where no page opens.
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.SUBSCRIPTIONS_MANAGEMENT_PAGE);
        launchWebStorePage(activity, null, 17, null);
    }


    /**
     * Every store page opened through this helper is skipped in a demo build, with no feedback to
     * the caller.
     */
    private void launchWebStorePage(Activity activity, final String productId, int type, String webViewTitle) {
        if (!DemoHelper.isDemoVersion()) {
            NavigationHelper.INSTANCE.launchWebStorePurchasePage(activity, productId, type, webViewTitle);
        }
    }

    /**
     * Launch a web view loading a kobo store page for redemption.
     */
    public void launchRedemptionPage(Activity activity, final String productId) {
        launchWebStorePage(activity, productId, 12, activity.getString(R.string.redeem));
    }

    /**
     * True only when the content is not fully accessible and not free. Library items supply their
     * own accessibility; other holders are looked up by id, and a missing entitlement counts as
     * None, so it stays purchasable unless free.
     */
    public <T extends Content> boolean isPurchasable(final ContentHolderInterface<T> contentHolder) {
        final ReadableEntitlementAccessibility accessibility;

        if (contentHolder instanceof LibraryItem) {
            accessibility = ((LibraryItem) contentHolder).getAccessibility();
        } else {
            final ReadableEntitlement entitlement = EntitlementsDbProvider.getInstance().getEntitlementByContentId(contentHolder.getId());
            accessibility = (entitlement == null) ? ReadableEntitlementAccessibility.None : entitlement.mAccessibility;
        }

        return (accessibility != ReadableEntitlementAccessibility.Full) && !PriceProvider.getInstance().isFree(contentHolder.getId());
    }
}
