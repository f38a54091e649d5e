/*
 * Builds the click callbacks for the item details button bar. Each create method returns a lambda
 * that receives the clicked view, the content item and the activity, then hands off to a
 * navigation, purchase, preview or library-add helper. ButtonStyle constants refer to these
 * methods and apply them to one factory instance, which supplies the shared download controller
 * and button bar controller that the add and download listeners need.
 */
package com.mirivio.android.itemdetails.buttonscontroller;

import android.app.Activity;
import android.view.View;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.adder.AddContentContextBuilder;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.itemdetails.ItemDetailsDownloadController;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.purchase.PurchaseHelper;

final class ButtonClickListenerFactory {
    private final ItemDetailsDownloadController mDownloadController;
    private final ButtonBarController mButtonBarController;

    ButtonClickListenerFactory(ItemDetailsDownloadController downloadController, ButtonBarController buttonBarController) {
        mDownloadController = downloadController;
        mButtonBarController = buttonBarController;
    }

    ItemDetailsButtonClickListener createReadClickListener() {
        return (view, item, activity) -> NavigationHelper.INSTANCE.loadContent(activity, item, null);
    }

    ItemDetailsButtonClickListener createBuyClickListener() {
        return (view, item, activity) -> {
            PurchaseHelper.INSTANCE.startPurchase(activity, item, null);
            // The purchase flow starts for every user, but the extra page view is recorded only
            // when the current user is anonymous.
            if (UserProvider.getInstance().isAnonymousUser()) {
                Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.FTE_Buy);
            }
        };
    }

    ItemDetailsButtonClickListener createAddToLibraryClickListener() {
        return (view, item, activity) -> {
            // Download level: 3 for free items, 2 otherwise
            final int downloadLevel = PriceProvider.getInstance().isFree(item.getId()) ? 3 : 2;
            final AddContentContextBuilder builder = new AddContentContextBuilder(activity, item, downloadLevel);
            // The response handler is built from the shared button bar controller and this item's
            // id, so the factory needs a bar controller before any add click.
            builder.handler(new ButtonBarController.AddToLibraryResponseHandler(mButtonBarController, item.getId()));
            BookAdder.INSTANCE.addBookWith3gConfirmationDialog(builder.build());
            // The clicked button is disabled right after the request is passed to the adder, so
            // further taps on it start no second add.
            view.setEnabled(false);
        };
    }

    ItemDetailsButtonClickListener createAnonReadClickListener() {
        // Anonymous readers get an instant preview looked up by item id, not the full content load
        // that the read listener uses.
        return (view, item, activity) -> BookHelper.loadInstantPreview(activity, item.getId());
    }

    ItemDetailsButtonClickListener createMagazineSubscribeClickListener() {
        return (view, item, activity) -> {
            final ContentType itemType = item.getType();
            NavigationHelper.INSTANCE.launchSlideoutWebStoreInformationPage(activity,
                item.getId(),
                itemType,
                item.getSlug(),
                itemType == ContentType.Magazine ? ((Magazine) item).getPublicationName() : item.getTitle(),
                -1,
                AnalyticsConstants.AnalyticPageView.LIBRARY_DETAIL.getUrl(),
                AnalyticsConstants.Origin.Subscribe
            );
        };
    }

    ItemDetailsButtonClickListener createDownloadClickListener() {
        // No listener is built here: the download controller supplies its own, so download click
        // behaviour is changed there.
        return mDownloadController.getDownloadClickListener();
    }
}
