/*
 * Builds the overflow menu for the item-details screen and routes its selections.
 * onCreateOptionsMenu inflates the menu resource. On each prepare pass, the handle methods show,
 * hide, enable or retitle items. They decide from the host activity's current content holder,
 * whether the user is anonymous, whether the content is in the library, and its download status.
 * onOptionsItemSelected sends each item id to a dialog, helper or navigation call. It falls back
 * to the base delegate for unknown ids, a null content holder, or a host that is not an
 * ItemDetailsActivity. The handlers work on the inherited menu and activity fields rather than on
 * the menu parameter.
 */
package com.mirivio.android.itemdetails;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.BaseOptionsMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.itemdetails.bannerscontroller.BannerClickListenerFactory;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.share.ShareHelper;
import com.mirivio.android.storagemgmt.StorageManagementHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.views.BaseCardViewPopup;

class ItemDetailsActivityOptionsMenuDelegate extends BaseOptionsMenuDelegate {

    ItemDetailsActivityOptionsMenuDelegate(final KoboActivity activityArg) {
        super(activityArg);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menuArg) {
        super.onCreateOptionsMenu(menuArg);
        // The items are inflated after the base delegate's own menu work, so this screen's items
        // are added alongside it. Returning true tells Android to display the menu.
        activity.getMenuInflater().inflate(R.menu.information_page_options_menu, menuArg);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menuArg) {
        // This runs on every prepare pass, so visibility is recomputed from the current content
        // and download state each time the menu opens.
        super.onPrepareOptionsMenu(menuArg);
        handleRemoveButton();
        handleAddToCollectionButton();
        handleCloseItemButton();
        hanldeBuyOptions();
    }

    /**
     * The buy item is shown, with a price title, only when the content holder is non-null and both
     * the PurchaseHelper and SubscriptionProvider checks pass. The redeem item also needs those
     * checks, and is further gated on DeviceFactory allowing points redemption for that price.
     */
    private void hanldeBuyOptions() {
        final MenuItem buyItem = menu.findItem(R.id.item_details_overflow_buy);
        final MenuItem redeemItem = menu.findItem(R.id.item_details_overflow_redeem);
        // Both items are hidden up front, so any failed condition below, or a host that is not an
        // ItemDetailsActivity, leaves them hidden.
        buyItem.setVisible(false);
        redeemItem.setVisible(false);
        if (activity instanceof ItemDetailsActivity) {
            final ContentHolderInterface<? extends Content> contentHolder = ((ItemDetailsActivity) activity).getContent();
            if (contentHolder != null && PurchaseHelper.INSTANCE.isPurchasable(contentHolder)
                    && SubscriptionProvider.getInstance().canUserObtainViaSubscription(contentHolder.getContent())) {
                // The price is looked up by the holder's id and passed on without a null check.
                final Price price = PriceProvider.getInstance().getPriceByContentId(contentHolder.getId());
                buyItem.setVisible(true);
                buyItem.setTitle(getPriceString(price));
                if (DeviceFactory.INSTANCE.allowKoboLovePointsRedemption(price)) {
                    final int bookPoints = price.getLovePoints();
                    // The redeem title is formatted with the price's integer point count.
                    redeemItem.setTitle(activity.getString(R.string.redeem_x_points, bookPoints));
                    redeemItem.setVisible(true);
                }
            }
        }
    }

    /**
     * Builds the buy title from the buy_x format string and the price's default display string.
     * When DeviceFactory allows the alternative price, the price's love display string is appended
     * after a space. Every occurrence of the regular price text is then struck through, so the
     * regular price appears crossed out beside the other one. A SpannableString is returned in
     * that case to carry the styling; otherwise a plain String is returned.
     */
    private CharSequence getPriceString(final Price price) {
        final String priceString = price.getDefaultDisplayString();
        String buyString = activity.getString(R.string.buy_x, priceString);
        if (DeviceFactory.INSTANCE.allowKoboLovePrice(price)) {
            final SpannableString buyStringSpannable = new SpannableString(buyString + " " + price.getLoveDisplayString());
            StringUtil.INSTANCE.highlightText(buyStringSpannable, new String[]{priceString},
                    new StringUtil.HighlightTextParams().shouldStrikethrough(true));
            return buyStringSpannable;
        } else {
            return buyString;
        }
    }

    @Override
    public void onOptionsItemSelected(final MenuItem itemArg) {
        if (activity instanceof ItemDetailsActivity) {
            final ContentHolderInterface<? extends Content> contentHolder = ((ItemDetailsActivity) activity).getContent();
            if (contentHolder != null) {
                switch (itemArg.getItemId()) {
                    case android.R.id.home:
                        activity.finish();
                        break;
                    case R.id.close_book_menu_item:
                        // The callback is handed to the mark-as-finished dialog. Only LibraryItem
                        // holders are acted on; for any other holder the callback does nothing.
                        DialogFactory.getMarkAsClosedDialog(activity, () -> {
                            if (contentHolder instanceof LibraryItem) {
                                final LibraryItem<Content> libraryItem = (LibraryItem<Content>) contentHolder;
                                // Progress is reported as a rounded percentage. For example, a
                                // progress of 0.456 becomes 45.6 and rounds to 46.
                                Analytics.trackMarkAsFinished(AnalyticsConstants.Origin.Menu,
                                        AnalyticsConstants.AnalyticPageView.LIBRARY_DETAIL.getUrl(), libraryItem.getId(),
                                        Math.round(libraryItem.getProgress() * 100.0));
                                // Analytics is recorded before the item is marked finished. The
                                // write-review prompt is attempted only afterwards.
                                BookHelper.markAsFinished(SaxLiveContentProvider.getInstance(), libraryItem, true);
                                NavigationHelper.INSTANCE.tryWriteReviewAfterBookClosed(activity, contentHolder.getContent());
                            }
                        }).show(activity);
                        break;
                    case R.id.copy_content_id_item:
                        // Copies the raw content id to the clipboard as plain text under the label
                        // "text", and logs it under the "ContentID" tag.
                        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        final ClipData clip = ClipData.newPlainText("text", contentHolder.getId());
                        clipboard.setPrimaryClip(clip);
                        Log.d("ContentID", contentHolder.getId());
                        break;
                    case R.id.share_menu_item:
                        ShareHelper.INSTANCE.shareVolume(activity, contentHolder.getContent());
                        break;
                    case R.id.item_details_overflow_buy:
                        PurchaseHelper.INSTANCE.startPurchase(activity, contentHolder.getContent(), null);
                        break;
                    case R.id.item_details_overflow_redeem:
                        final Content content = contentHolder.getContent();
                        final Price price = PriceProvider.getInstance().getPriceByContentId(content.getId());
                        // Reuses the redeem banner's click flow by calling its listener directly
                        // with no view. The price is fetched again by content id.
                        BannerClickListenerFactory.getRedeemClickListener(activity, content, price).onClick(null);
                        break;
                    case R.id.add_to_collection:
                        NavigationHelper.INSTANCE.launchCollectionSelectionActivity(activity, contentHolder.getId());
                        break;
                    case R.id.remove_book_menu_item:
                        doRemove(contentHolder.getContent());
                        break;
                    default:
                        super.onOptionsItemSelected(itemArg);
                        break;
                }
            } else {
                super.onOptionsItemSelected(itemArg);
            }
        } else {
            super.onOptionsItemSelected(itemArg);
        }
    }

    /**
     * The title is reset on every pass. Anonymous users never see the item. For a LibraryItem
     * holder, the item is visible according to canBeClosed and is disabled while its download is
     * in progress. Every other case falls through to hiding it.
     */
    private void handleCloseItemButton() {
        final boolean isAnonymousUser = UserProvider.getInstance().isAnonymousUser();
        final MenuItem closeItem = menu.findItem(R.id.close_book_menu_item);
        closeItem.setTitle(R.string.mark_as_finished_camel);
        if (isAnonymousUser) {
            closeItem.setVisible(false);
        } else {
            if (activity instanceof ItemDetailsActivity) {
                final ContentHolderInterface<? extends Content> contentHolder = ((ItemDetailsActivity) activity).getContent();
                if (contentHolder != null && contentHolder instanceof LibraryItem<?>) {
                    final LibraryItem<? extends Content> libraryItem = (LibraryItem<?>) contentHolder;
                    final DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(contentHolder.getId());
                    closeItem.setEnabled(!downloadStatus.isInProgress());
                    closeItem.setVisible(libraryItem.canBeClosed());
                    // Returning here skips the final hide, which covers non-LibraryItem holders, a
                    // null holder and other hosts.
                    return;
                }
            }
            closeItem.setVisible(false);
        }
    }


    /**
     * The item is shown for a null content or for a Volume already in the library. It then also
     * requires a signed-in user and Application.isKoboAndNotZeusLauncher() to be false. Any other
     * content hides it. A host that is not an ItemDetailsActivity leaves the item untouched.
     */
    private void handleAddToCollectionButton() {
        MenuItem addToCollection = menu.findItem(R.id.add_to_collection);

        if (activity instanceof ItemDetailsActivity) {
            ItemDetailsActivity itemDetailsActivity = (ItemDetailsActivity) activity;
            final Content content = itemDetailsActivity.getContent() != null ?
                    itemDetailsActivity.getContent().getContent() : null;

            if (content == null || (content.getType() == ContentType.Volume && EntitlementsDbProvider.getInstance().isInLibrary(content.getId()))) {
                addToCollection.setVisible(!UserProvider.getInstance().isAnonymousUser() &&
                        !Application.isKoboAndNotZeusLauncher());
            } else {
                addToCollection.setVisible(false);
            }
        }
    }

    /**
     * Remove starts hidden and becomes visible only for a signed-in user whose content is in the
     * library and is not currently downloading.
     */
    private void handleRemoveButton() {
        if (activity instanceof ItemDetailsActivity) {
            ItemDetailsActivity itemDetailsActivity = (ItemDetailsActivity) activity;
            final MenuItem item = menu.findItem(R.id.remove_book_menu_item);

            final Content content = itemDetailsActivity.getContent() != null ? itemDetailsActivity.getContent().getContent() : null;
            boolean deleteButtonVisibility = false;

            if (!UserProvider.getInstance().isAnonymousUser() && content != null && EntitlementsDbProvider.getInstance().isInLibrary(content.getId())) {
                final DownloadStatus status = DownloadManager.getInstance().getDownloadStatusForVolume(content.getId());
                deleteButtonVisibility = !status.isInProgress();
            }
            item.setVisible(deleteButtonVisibility);
        }
    }

    /**
     * The runnable closes the details screen, since it is passed as the completion action of the
     * removal. The fourth argument is null, and the origin is BaseCardViewPopup.Origin.All. The
     * method is protected so subclasses can replace the removal flow.
     */
    protected void doRemove(final Content content) {
        Runnable finishRunnable = () -> activity.finish();
        StorageManagementHelper.INSTANCE.removeItem(activity, content, finishRunnable,
                null, BaseCardViewPopup.Origin.All);
    }
}
