/*
 * Decides what each of three banner slots shows for an item, from its purchasability, the user's
 * profile, subscription and loyalty state, and the item's price. Every slot starts as
 * BannerStyle.GONE and is replaced only when its condition holds, so the early return leaves all
 * three hidden. Slot one states the item is included in the subscription or shows the VIP saving,
 * slot two offers points redemption, and slot three offers subscribing, renewing or upgrading to
 * VIP. BannersViewController reads the outcome through the three getters.
 */
package com.mirivio.android.itemdetails.bannerscontroller;

import android.app.Activity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.LoyaltyType;
import com.mirivio.android.content.Price;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionUtils;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.StringUtil;

class BannersContext {
    private BannerStyle mFirstBannerStyle = BannerStyle.GONE;
    private BannerStyle mSecondBannerStyle = BannerStyle.GONE;
    private BannerStyle mThirdBannerStyle = BannerStyle.GONE;

    BannersContext(Activity activity, ContentHolderInterface<Content> content, Price price) {
        Content c = content.getContent();

        boolean isPurchasableBook = PurchaseHelper.INSTANCE.isPurchasable(content);

        // Do not show any banners if book is not purchasable
        if (!isPurchasableBook // If it's not purchasable
            || UserProvider.getInstance().isUserChild() // Or it's a child profile
            || price == null) { // Or there is no price to show
            // Then don't show any banners.
            return;
        }

        // Anonymous users never count as having the book included, which turns off every
        // subscription banner for them.
        boolean isAnonymousUser = UserProvider.getInstance().isAnonymousUser();
        boolean isBookSubsIncluded = !isAnonymousUser && SubscriptionProvider.getInstance().isAvailableViaSubscription(c);
        boolean isUserSubscriber = SubscriptionProvider.getInstance().isUserSubscribed();
        LoyaltyType loyaltyType = UserProvider.getInstance().getLoyaltyType();
        // Enrollment needs both a loyalty type other than NONE and the device allowing the
        // program.
        boolean isUserEnrolledInKoboLove = loyaltyType != LoyaltyType.NONE && DeviceFactory.INSTANCE.allowKoboLove();
        boolean isUserVipLoveMember = loyaltyType == LoyaltyType.KOBO_LOVE_VIP;
        boolean isUserEligibleForKoboLove = !TextUtils.isEmpty(UserProvider.getInstance().getKoboLoveVIPProductId());

        boolean isEligibleForKoboLoveDiscount = price.isEligibleForLoveDiscount();

        // The VIP discount is offered only when the book isn't covered by the subscription.
        boolean shouldShowKoboLoveVIPDiscount = isEligibleForKoboLoveDiscount && isUserEnrolledInKoboLove && !isBookSubsIncluded;
        boolean canPurchaseSubscription = isBookSubsIncluded && !isUserSubscriber;
        boolean purchasedIncludedInSubscription = isBookSubsIncluded && isUserSubscriber;


        // Example: a cost of 300 points for an enrolled user gives true unless the book is
        // included and the user already subscribes; a cost of 0 points never offers redemption.
        boolean canRedeem = price.getLovePoints() > 0 && isUserEnrolledInKoboLove && !purchasedIncludedInSubscription;

        boolean displayKoboLoveVipMembership = isUserVipLoveMember && shouldShowKoboLoveVIPDiscount;

        // Example: an enrolled non-VIP user with a non-empty VIP product id, a discount-eligible
        // price and a book outside the subscription gets the upgrade banner in slot three, while
        // slot one stays hidden because the user is not VIP.
        boolean shouldShowUpgradeToVip = !isUserVipLoveMember && isUserEligibleForKoboLove && shouldShowKoboLoveVIPDiscount;

        // These branches never both hold: the first needs the book included in the subscription,
        // the second needs it excluded through shouldShowKoboLoveVIPDiscount.
        if (purchasedIncludedInSubscription) {
            String topText = SubscriptionUtils.getStringWithSubName(R.string.included_with_subscription);
            mFirstBannerStyle = new BannerStyle(true, topText, null, null);
        } else if (displayKoboLoveVipMembership) {
            mFirstBannerStyle = new BannerStyle(true, createVIPDiscountString(price), null, null);
        }

        // Independent of the other slots, so redemption can show alongside slot one or slot three.
        if (canRedeem) {
            String topText = activity.getString(R.string.or_get_it_for_x_kobolove_points, price.getLovePoints());
            String bottomText = activity.getString(R.string.redeem_now);
            View.OnClickListener onClickListener = BannerClickListenerFactory.getRedeemClickListener(activity, c, price);
            mSecondBannerStyle = new BannerStyle(true, topText, bottomText, onClickListener);
        }

        // As in slot one, the branches exclude each other, since a subscription purchase needs the
        // book included and the upgrade needs it excluded.
        if (canPurchaseSubscription) {
            boolean isRenew = SubscriptionProvider.getInstance().hasInactiveSubscription();
            String topText = SubscriptionUtils.getStringWithSubName(R.string.subscription_read_free);
            // A user with an inactive subscription is offered renewal; anyone else gets the free
            // trial text.
            String bottomText = activity.getString(isRenew ? R.string.renew_subscription : R.string.start_free_trial);
            View.OnClickListener onClickListener = BannerClickListenerFactory.getSubscriptionClickListener(activity, c.getId());
            mThirdBannerStyle = new BannerStyle(true, topText, bottomText, onClickListener);
        } else if (shouldShowUpgradeToVip) {
            String topText = activity.getString(R.string.kobo_love_vip_price, price.getLoveDisplayString());
            String bottomText = activity.getString(R.string.kobo_love_upgrade_to_vip);
            View.OnClickListener onClickListener = BannerClickListenerFactory.getUpgradeToVIPClickListener(activity, c);
            mThirdBannerStyle = new BannerStyle(true, topText, bottomText, onClickListener);
        }
    }

    /**
     * Builds the slot-one VIP text from the default display price and the difference between the
     * default and loyalty amounts, formatted with the default currency's format; for example,
     * 10.00 and 8.00 give the formatted difference 2.00.
     */
    private CharSequence createVIPDiscountString(Price price) {
        String defaultPriceWithoutCurrency = Price.createFormat(price.getDefaultCurrency()).format(price.getDefaultAmount().subtract(price.getLoveAmount()));
        String savingsText = Application.getContext().getString(R.string.kobo_love_vip_price_savings, price.getDefaultDisplayString(), defaultPriceWithoutCurrency);
        SpannableString spannableString = new SpannableString(savingsText);
        // Strikethrough is requested only for the default display string inside the savings text.
        StringUtil.INSTANCE.highlightText(spannableString, new String[]{price.getDefaultDisplayString()}, new StringUtil.HighlightTextParams().shouldStrikethrough(true));
        return spannableString;
    }

    BannerStyle getFirstBannerStyle() {
        return mFirstBannerStyle;
    }

    BannerStyle getSecondBannerStyle() {
        return mSecondBannerStyle;
    }

    BannerStyle getThirdBannerStyle() {
        return mThirdBannerStyle;
    }
}
