/*
 * Collects in one constructor call the facts the item-details button bar needs about a piece of
 * content: library membership, subscription and purchase eligibility, user kind, preview support,
 * download progress, whether it opens, and a styled price label. The constructor queries the
 * provider singletons directly. ButtonBarController builds an instance inside an Rx callable and
 * passes it to ButtonBarStateCalculator, which turns its flags into a ButtonState.
 * ButtonBarViewController then reads the price and VIP flags to dress the buttons. Several fields
 * are derived from ones set earlier, so the order of assignments in the constructor matters.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.ZAveUtil;

/**
 * All fields are final and computed once, so a snapshot goes stale when library, download or price
 * state changes; ButtonBarController.updateContent builds a new instance each time instead of
 * refreshing one.
 */
class ButtonBarContext {

    private final boolean mIsInLibrary, mIsPurchasable, mIsFree, mCanBeObtainedViaSubscription, mCanPreview;
    private final boolean mIsAnonymous, mIsInstantPreviewSupported, mIsOpenable, mIsMagazine;
    private final boolean mIsDownloading, mIsChildUser, mIsRemoved, mAllowKoboLovePrice;
    private final CharSequence mPrice;

    ButtonBarContext(ContentHolderInterface<Content> contentHolder) {
        Content content = contentHolder.getContent();
        mCanBeObtainedViaSubscription = SubscriptionProvider.getInstance().canUserObtainViaSubscription(content);
        mIsInLibrary = EntitlementsDbProvider.getInstance().isInLibrary(content.getId());
        // Must run after mCanBeObtainedViaSubscription is set, because content obtainable through
        // a subscription is never marked purchasable, whatever PurchaseHelper says.
        mIsPurchasable = !mCanBeObtainedViaSubscription && PurchaseHelper.INSTANCE.isPurchasable(content);
        mIsFree = PriceProvider.getInstance().isFree(content.getId());
        mIsAnonymous = UserProvider.getInstance().isAnonymousUser();
        mIsChildUser = UserProvider.getInstance().isUserChild();
        mIsInstantPreviewSupported = EPubUtil.getInstance().supportsInstantPreview(content);
        mIsDownloading = DownloadManager.getInstance().getDownloadStatusForVolume(content.getId()).isInProgress();
        // isOpenable needs mIsInLibrary and mIsDownloading already assigned, and canPreview below
        // needs mIsPurchasable, mIsInLibrary and mIsInstantPreviewSupported, so these lines cannot
        // be reordered freely.
        mIsOpenable = isOpenable(mIsInLibrary, mIsDownloading, content);
        mIsMagazine = content.getType() == ContentType.Magazine;
        mCanPreview = canPreview(mIsPurchasable, mIsInLibrary, mIsInstantPreviewSupported, content);
        // Only a LibraryItem holder can count as removed; any other holder, such as local content,
        // always yields false.
        mIsRemoved = contentHolder instanceof LibraryItem && ((LibraryItem)contentHolder).isRemoved();
        // Magazines never use the love price, and the cast assumes that content typed as Magazine
        // is a Magazine instance.
        if(mIsMagazine) {
            mAllowKoboLovePrice = false;
            mPrice = fetchMagazinePriceString((Magazine)contentHolder.getContent());
        } else {
            Price price = PriceProvider.getInstance().getPriceByContentId(content.getId());
            // Assigned before determineBookPriceString runs, because that method reads
            // mAllowKoboLovePrice to choose between the love and default display strings.
            mAllowKoboLovePrice = DeviceFactory.INSTANCE.allowKoboLovePrice(price);
            mPrice = determineBookPriceString(price);
        }
    }

    /**
     * An empty or null subscription price gives the plain subscribe label with no price highlight;
     * otherwise the price is inserted into the subscribe_price template.
     */
    private CharSequence fetchMagazinePriceString(Magazine magazine) {
        String priceValue = OneStore.getInstance().getSubscriptionPrice(magazine);
        if(TextUtils.isEmpty(priceValue)) {
            return Application.getContext().getString(R.string.subscribe);
        } else {
            return formatPriceString(priceValue, R.string.subscribe_price);
        }
    }

    /**
     * A null price leaves priceValue as an empty string, so the buy_now_x template is still
     * filled, just without a price.
     */
    private CharSequence determineBookPriceString(Price price) {
        String priceValue = "";
        if(price != null) {
            if (mAllowKoboLovePrice) {
                priceValue = price.getLoveDisplayString();
            } else {
                priceValue = price.getDefaultDisplayString();
            }
        }

        return formatPriceString(priceValue, R.string.buy_now_x);
    }

    /**
     * The template is filled with priceValue and trimmed, and then the price part is highlighted.
     * The highlight is Typeface.BOLD unless the device language is Japanese, where it is
     * Typeface.NORMAL.
     */
    private CharSequence formatPriceString(String priceValue, int buyStringTemplate) {
        // The trim removes the whitespace the template leaves around an empty price, for example
        // when a book has no Price.
        SpannableString spannedText = new SpannableString(Application.getContext().getString(buyStringTemplate, priceValue).trim());
        int priceStyle = !DeviceUtil.isDeviceLanguageJapanese() ? Typeface.BOLD : Typeface.NORMAL;
        StringUtil.INSTANCE.highlightSurroundingText(spannedText, priceValue, new StringUtil.HighlightTextParams(priceStyle));

        return spannedText;
    }

    /**
     * Only ContentType.Volume items can be previewed through this flag, so magazines always get
     * false here.
     */
    private boolean canPreview(boolean isPurchasable, boolean isInLibrary, boolean isInstantPreviewSupported, Content content) {
        return content.getType() == ContentType.Volume
                && isPurchasable
                && !isInLibrary
                && isInstantPreviewSupported;
    }

    /**
     * A magazine in the library is openable whenever ZAveUtil says so, even while downloading; a
     * book must also have no download in progress and pass BookHelper.isOpenable.
     */
    private boolean isOpenable(boolean isInLibrary, boolean isDownloading, Content content) {
        if(content.getType() == ContentType.Magazine) {
            return isInLibrary && ZAveUtil.getInstance().isOpenable(content);
        } else {
            return isInLibrary && !isDownloading && BookHelper.isOpenable(content.getId());
        }

    }

    boolean canPreview() {
        return mCanPreview;
    }

    boolean isInLibrary() {
        return mIsInLibrary;
    }

    boolean isPurchasable() {
        return mIsPurchasable;
    }

    boolean isFree() {
        return mIsFree;
    }

    boolean isAnonymous() {
        return mIsAnonymous;
    }

    boolean isInstantPreviewSupported() {
        return mIsInstantPreviewSupported;
    }

    boolean isOpenable() {
        return mIsOpenable;
    }

    boolean isMagazine() {
        return mIsMagazine;
    }

    boolean isDownloading() {
        return mIsDownloading;
    }

    CharSequence getPrice() {
        return mPrice;
    }

    boolean isChildUser() {
        return mIsChildUser;
    }

    boolean allowKoboLovePrice(){
        return mAllowKoboLovePrice;
    }

    boolean isCanBeObtainedViaSubscription() {
        return mCanBeObtainedViaSubscription;
    }

    boolean isRemoved() {
        return mIsRemoved;
    }
}
