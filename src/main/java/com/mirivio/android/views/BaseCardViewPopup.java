/*
 * Builds the long-press menu for a content card and runs the action for each menu item. The price
 * is looked up once in the constructor. It is shared by the click handler and by the code that
 * sets each item's title and visibility. The click handler sends each item to a helper singleton,
 * and the redeem and mark-as-finished items also log analytics. The menu inflates first, then the
 * handler is set, then titles and visibility are adjusted. Last, an orientation listener is
 * registered that dismisses the popup when the screen orientation changes, and it is disabled
 * again on dismiss.
 */
package com.mirivio.android.views;

import android.app.Activity;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.PopupMenu;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderHelper;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.TapestryPinHelper;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.reviews.ReviewHelper;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.storagemgmt.StorageManagementHelper;
import com.mirivio.android.tw.R;

public class BaseCardViewPopup extends PopupMenu {
	private final ContentHolderInterface<Content> mContentHolder;

    /**
     * Configuration orientation at construction time, kept as the baseline the orientation
     * listener compares against.
     */
    private final int mOrientation;

    /**
     * Enabled at the end of the constructor and disabled by the dismiss listener, so the sensor is
     * only watched while the popup is open.
     */
    private OrientationEventListener orientationEventListener;

	public BaseCardViewPopup(final Activity activity, View anchor, ContentHolderInterface<Content> contentItem, final Origin origin, final String screen) {
		super(activity, anchor);
		mContentHolder = contentItem;
        mOrientation = activity.getResources().getConfiguration().orientation;

		// May be null when no price is known for this content id. Both the click handler and the
		// title setup below check for that.
		final Price price = PriceProvider.getInstance().getPriceByContentId(contentItem.getId());

		// The menu must be inflated before any findItem call below, or those lookups return null.
		getMenuInflater().inflate(R.menu.library_card_view_menu, getMenu());

		// The returned boolean tells the popup whether the click was handled. Unknown item ids
		// return false.
		setOnMenuItemClickListener(item -> {
            boolean clickConsumed = true;
            switch (item.getItemId()) {
                case R.id.remove_menu_item:
                    StorageManagementHelper.INSTANCE.removeItem(activity, mContentHolder.getContent(), origin);
                    break;
                case R.id.buy_menu_item:
                    PurchaseHelper.INSTANCE.startPurchase(activity, mContentHolder.getContent(), null);
                    break;
                case R.id.share_menu_item:
                    FacebookHelper.postBookToWall(activity, mContentHolder.getContent());
                    break;
                case R.id.redeem_menu_item:
                    PurchaseHelper.INSTANCE.launchRedemptionPage(activity, mContentHolder.getId());
                    // Analytics are sent only when a price exists. The redemption page is launched
                    // either way.
                    if (price != null) {
                        int currentPoints = UserProvider.getInstance().getLoyaltyCurrentBalance();
                        int bookPoints = price.getLovePoints();
                        // Compares the user's balance with the item's point cost, e.g. a balance
                        // of 500 against a cost of 600 gives false.
                        boolean canAfford = currentPoints >= bookPoints;
                        Analytics.trackKoboSuperPointsRedeem(getScreen(origin),
                                AnalyticsConstants.Origin.NotApplicable,
                                mContentHolder.getId(),
                                mContentHolder.getContent().getType(),
                                ContentHolderHelper.isPreview(mContentHolder),
                                canAfford);
                    }
                    break;
                case R.id.launch_item_details_menu_item:
                    NavigationHelper.INSTANCE.goToInformationPage(activity, mContentHolder.getId(), true, -1,
                            mContentHolder.getContent().getType(),
                            screen, AnalyticsConstants.Origin.Menu);
                    break;
                case R.id.launch_rate_review_menu_item:
                    ReviewHelper.INSTANCE.startWriteReview(activity, mContentHolder.getId(), false);
                    break;
                case R.id.mark_as_finished:
                    // The mark-as-finished item is only made visible when the holder is a
                    // LibraryItem (see the visibility block below), and this cast relies on that.
                    LibraryItem<Content> libraryItem = (LibraryItem<Content>) BaseCardViewPopup.this.mContentHolder;

                    Analytics.trackMarkAsFinished(AnalyticsConstants.Origin.NotApplicable,
                            getScreen(origin),
                            mContentHolder.getId(),
                            Math.round(libraryItem.getProgress() * 100.0));

                    BookHelper.markAsFinished(SaxLiveContentProvider.getInstance(), libraryItem, true);

                    // The review prompt uses the same two conditions that decide whether the
                    // rate/review item is shown.
                    if (mContentHolder.getContent().canBeRated() && ReviewHelper.INSTANCE.allowReviewAction()) {
                        new StatelessAsyncTask() {

                            @Override
                            protected void doTask() {
                                // Opens the write-review screen only if the user has no review for
                                // this volume yet, so an existing review is not prompted for
                                // again.
                                if (ReviewsProvider.getInstance().getUserReviewForVolume(mContentHolder.getId()) == null) {
                                    ReviewHelper.INSTANCE.startWriteReview(activity, mContentHolder.getId(), true);
                                }
                            }

                            @Override
                            protected void onPostExecute() {
                                BaseCardViewPopup.this.dismiss();
                            }
                        }.submit();
                        // the task dismisses the popup once it is done
                        clickConsumed = false;
                    } else {
                        //just dismiss the popup
                        clickConsumed = true;
                    }
                    break;
                case R.id.pin_menu_item:
                    TapestryPinHelper.INSTANCE.pinVolume(activity, mContentHolder.getContent(), mContentHolder.getId());
                    clickConsumed = true;
                    break;
                default:
                    clickConsumed = false;
            }
			return clickConsumed;
		});

		// The buy item is shown only for a purchasable LibraryItem. When no price is known, it
		// stays visible with the title from the menu resource.
		MenuItem menuItem = getMenu().findItem(R.id.buy_menu_item);
		if (mContentHolder instanceof LibraryItem && PurchaseHelper.INSTANCE.isPurchasable(mContentHolder)) {
			if (price != null) {
                // Picks which of the price's display strings goes into the "buy for" title.
                if (DeviceFactory.INSTANCE.allowKoboLovePrice(price)) {
                    menuItem.setTitle(activity.getString(R.string.buy_for, price.getLoveDisplayString()));
                } else {
                    menuItem.setTitle(activity.getString(R.string.buy_for, price.getDefaultDisplayString()));
                }
			}
			menuItem.setVisible(true);
		} else {
			menuItem.setVisible(false);
		}

		menuItem = getMenu().findItem(R.id.redeem_menu_item);
		// Redeem needs a known price, a purchasable item and the device check to pass. Failing any
		// of these hides it.
		if (price != null && PurchaseHelper.INSTANCE.isPurchasable(mContentHolder)) {
            if (DeviceFactory.INSTANCE.allowKoboLovePointsRedemption(price)) {
                int bookPoints = price.getLovePoints();
                menuItem.setTitle(activity.getString(R.string.redeem_x_points, bookPoints));
                menuItem.setVisible(true);
            } else {
                menuItem.setVisible(false);
            }
		} else {
			menuItem.setVisible(false);
		}

        menuItem = getMenu().findItem(R.id.mark_as_finished);
        // Shown only for a LibraryItem that is being read, is not a preview and can be opened. The
        // click handler's cast depends on the first check.
        menuItem.setVisible((mContentHolder instanceof LibraryItem)
                                && ((LibraryItem<Content>) mContentHolder).getReadingStatus().isReading()
                                && !((LibraryItem<Content>) mContentHolder).isPreview()
                                && BookHelper.isOpenable(mContentHolder.getId()));

        menuItem = getMenu().findItem(R.id.launch_rate_review_menu_item);
        // Uses the same rule as the review prompt after mark-as-finished.
        menuItem.setVisible(mContentHolder.getContent().canBeRated() && ReviewHelper.INSTANCE.allowReviewAction());

        // When the feature is off, the pin item keeps whatever visibility the menu resource gives
        // it.
        if(TapestryPinHelper.INSTANCE.isPinToTapestryEnabled()) {
            menuItem = getMenu().findItem(R.id.pin_menu_item);
            menuItem.setVisible(true);
            if(!Application.isKoboAndNotZeus()) {
                menuItem.setTitle(R.string.tab_context_pin_tapestry);
            }
        }


        // Runs after the menu is fully set up, so the listener only starts once the popup is ready
        // to show.
        setupOrientationEventListener(activity);
    }

    /**
     * Sets up the sensor listener and the dismiss listener that turns it off. The dismiss listener
     * is the popup's only one, so a later setOnDismissListener call would replace it and leave the
     * sensor listener enabled.
     */
    private void setupOrientationEventListener(final Activity activity) {
        orientationEventListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor calls this on many small angle changes. Dismissing only when the
                // configuration orientation differs from the captured one ignores tilts that do
                // not rotate the screen.
                if (mOrientation != activity.getResources().getConfiguration().orientation) {
                    try {
                        dismiss();
                    } catch (IllegalArgumentException e) {
                        Log.e(BaseCardViewPopup.class.getSimpleName(), "Error while trying to dismiss popup", e);
                    }
                }
            }
        };
        orientationEventListener.enable();
        setOnDismissListener(menu -> {
            if (orientationEventListener != null) {
                orientationEventListener.disable();
            }
        });
    }

	/**
	 * Maps the card's origin to the analytics page URL: All gives the library-all page and
	 * CurrentReads gives the home page.
	 */
	private String getScreen(Origin origin) {
		String screen = null;
		switch (origin) {
			case All:
				screen = AnalyticsConstants.AnalyticPageView.LIBRARY_ALL.getUrl();
				break;
			case CurrentReads:
				screen = AnalyticsConstants.AnalyticPageView.HOME.getUrl();
				break;
		}
		return screen;
	}

	/**
	 * Where the card was shown, used only to choose the analytics screen.
	 */
	public static enum Origin {
		CurrentReads,
		All
	}

}
