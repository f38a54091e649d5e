/*
 * Builds and handles the long-press context menu for book, magazine and recommendation covers.
 * onLongClick stores the pressed view in currentItemView and checks its cover type. For content
 * covers, including piles resolved to their top item, it gathers menu items from entitlement,
 * purchase, ePub-level and app-flag checks. For recommendation covers it uses a fixed set with
 * fewer checks. ContextMenuHelper shows the collected set only if it is not empty, and item clicks
 * come back through handleContextMenuItemClick. That handler reads currentItemView again for store
 * details and pinning, so a long click must come before those clicks; buy, download and redeem may
 * first fetch the content in the background.
 */
package com.mirivio.android.screens;

import android.app.ProgressDialog;
import android.view.View;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.BaseContextMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderHelper;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentPile;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.dialog.context.ContextMenuHelper;
import com.mirivio.android.dialog.context.TabPageContextItem;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.helpers.TapestryPinHelper;
import com.mirivio.android.helpers.adder.AddContentContextBuilder;
import com.mirivio.android.helpers.adder.AddContentToLibraryContext;
import com.mirivio.android.helpers.adder.BookAdder;
import com.mirivio.android.nativestore.NativeStoreTabActivity;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.purchase.PurchaseHelper;
import com.mirivio.android.reviews.ReviewHelper;
import com.mirivio.android.social.facebook.FacebookHelper;
import com.mirivio.android.storagemgmt.StorageManagementHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.LibraryBookCoverItemView;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VolumeContextMenuDelegate extends BaseContextMenuDelegate {

    /**
     * Replaced on every long click and read later by the SEE_DETAILS_STORE and pin branches of the
     * click handler; it is null until the first long click.
     */
    private LibraryBookCoverItemView currentItemView;
    /**
     * Fixed at construction; it decides whether Japan-app builds offer SEE_DETAILS and is passed
     * to goToInformationPage.
     */
    private final boolean shouldGoToLibraryInformationPage;

    public VolumeContextMenuDelegate(KoboActivity activity, boolean shouldGoToLibraryInformationPage) {
        super(activity);
        this.shouldGoToLibraryInformationPage = shouldGoToLibraryInformationPage;
    }

    @Override
    public boolean onLongClick(View v) {

        // The listener expects only LibraryBookCoverItemView instances; any other view makes this
        // cast throw ClassCastException.
        currentItemView = (LibraryBookCoverItemView) v;
        switch (currentItemView.getCoverItemType()) {
            case STORE:
            case LIBRARY:
            case MAGAZINE:
                // might be a pile
                ContentHolderInterface<Content> contentListItem = currentItemView.getContent();
                // For a pile, the menu is built for its top item, so every check below applies to
                // that single item.
                if (contentListItem instanceof ContentPile) {
                    contentListItem = ((ContentPile) contentListItem).getTopContent();
                }
                return createLibraryPageMenuForBookmarkableContent(activity, contentListItem);
            case REC:
                // Recommendation covers carry no content holder, so the menu is built from the
                // view's volume ID and title alone.
                return createLibraryPageMenuForRec(activity, currentItemView.getVolumeID(), currentItemView.getTitle());
            default:
                break;
        }

        // Other cover types show nothing and return false, so the long click is not consumed.
        return false;
    }

    private boolean shouldGoToLibraryInformationPage() {
        return shouldGoToLibraryInformationPage;
    }

    private boolean createLibraryPageMenuForRec(KoboActivity activity, String volumeID, String title) {
        final Set<TabPageContextItem> visibleViews = new HashSet<TabPageContextItem>();
        addRecommendedItems(volumeID, visibleViews);
        // Passes null format arguments because the recommendation path never adds REDEEM, the only
        // item that needs one.
        return showIfNotEmpty(activity, volumeID, title, visibleViews, null);
    }

    private boolean createLibraryPageMenuForBookmarkableContent(KoboActivity activity, ContentHolderInterface<Content> contentHolder) {

        Content content = contentHolder.getContent();

        // Sized to the enum's value count because the set can never hold more distinct items than
        // that.
        final Set<TabPageContextItem> visibleViews = new HashSet<TabPageContextItem>(TabPageContextItem.values().length);
        final Map<TabPageContextItem, Object> formatArgs = new HashMap<TabPageContextItem, Object>();

        // Tab items are added before library items; a set is used so that an item added by both
        // steps appears only once.
        addTabPageMenuItems(content, visibleViews, formatArgs);
        addLibraryPageMenuItems(contentHolder, visibleViews);

        // Magazines show their publication name as the menu title; every other type shows its own
        // title.
        String title = content.getType() == ContentType.Magazine ? ((Magazine) content).getPublicationName() : content.getTitle();
        return showIfNotEmpty(activity, content.getId(), title, visibleViews, formatArgs);
    }

    private void addTabPageMenuItems(Content content, final Set<TabPageContextItem> visibleViews, final Map<TabPageContextItem, Object> formatArgs) {

        // Buy, redeem and download entries are considered only for volumes; magazines and other
        // types skip straight to the details and review checks.
        if (content.getType() == ContentType.Volume) {
            int highestExistingEpubLevel = EPubUtil.getInstance().getHighestExistingEPubLevelForCurrentUser(content.getId());

            // BUY needs an ePub level below 3 and a purchasable item. REDEEM is nested inside that
            // branch, so it never appears without BUY. Its point cost is stored as the format
            // argument for REDEEM.
            if (highestExistingEpubLevel < 3 && PurchaseHelper.INSTANCE.isPurchasable(content)) {
                visibleViews.add(TabPageContextItem.BUY);

                final Price priceByContentId = PriceProvider.getInstance().getPriceByContentId(content.getId());
                if (DeviceFactory.INSTANCE.allowKoboLovePointsRedemption(priceByContentId)) {
                    visibleViews.add(TabPageContextItem.REDEEM);
                    formatArgs.put(TabPageContextItem.REDEEM, priceByContentId.getLovePoints());
                }
            }

            // Levels 0 and 1 need available storage, a download that is complete or not queued,
            // and a non-purchasable item. Level 2 needs only a non-purchasable item, so an owned
            // level-2 volume gets DOWNLOAD_BOOK with no storage check. Any other level adds no
            // download item.
            switch (highestExistingEpubLevel) {
                case 0:
                case 1:
                    DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(content.getId());
                    if (FileUtil.INSTANCE.isStorageAvailable() && downloadStatus.isCompleteOrNotInQueue() && !PurchaseHelper.INSTANCE.isPurchasable(content)) {
                        visibleViews.add(TabPageContextItem.DOWNLOAD_BOOK);
                    }
                    break;
                case 2:
                    if (!PurchaseHelper.INSTANCE.isPurchasable(content)) {
                        visibleViews.add(TabPageContextItem.DOWNLOAD_BOOK);
                    }
                    break;
            }
        }

        // Items in the library get the library details page. In the Japan app they always get the
        // store details page, plus the library page only when the constructor flag is set. Items
        // not in the library get only the store page.
        if (EntitlementsDbProvider.getInstance().isInLibrary(content.getId())) {
            if (Application.IS_JAPAN_APP) {
                if (shouldGoToLibraryInformationPage()) {
                    visibleViews.add(TabPageContextItem.SEE_DETAILS);
                }
                visibleViews.add(TabPageContextItem.SEE_DETAILS_STORE);
            } else {
                visibleViews.add(TabPageContextItem.SEE_DETAILS);
            }
        } else {
            visibleViews.add(TabPageContextItem.SEE_DETAILS_STORE);
        }

        // Rating is offered only for rateable content when reviews are allowed; library membership
        // picks between the two item variants, which the click handler treats the same way.
        if (content.canBeRated() && ReviewHelper.INSTANCE.allowReviewAction()) {
            if (EntitlementsDbProvider.getInstance().isInLibrary(content.getId())) {
                visibleViews.add(TabPageContextItem.RATE_REVIEW);
            } else {
                visibleViews.add(TabPageContextItem.RATE_REVIEW_STORE);
            }
        }

    }

    /**
     * Unlike the content path, BUY here depends only on the ePub level, with no purchasable check.
     * Store details, recommendation removal and the pin check are always applied. Store rating is
     * left out for child users and in the Japan app.
     */
    private void addRecommendedItems(String volumeID, Set<TabPageContextItem> visibleViews) {
        if (EPubUtil.getInstance().getHighestExistingEPubLevelForCurrentUser(volumeID) < 3) {
            visibleViews.add(TabPageContextItem.BUY);
        }

        visibleViews.add(TabPageContextItem.SEE_DETAILS_STORE);
        if (!UserProvider.getInstance().isUserChild() &&
                !Application.IS_JAPAN_APP) {
            visibleViews.add(TabPageContextItem.RATE_REVIEW_STORE);
        }
        visibleViews.add(TabPageContextItem.REMOVE_RECOMMENDATION);
        addPinMenuItem(visibleViews);
    }

    /**
     * REMOVE needs the item to be in the library and the app not to be a demo. Sharing needs only
     * library membership. MARK_AS_CLOSED needs a LibraryItem holder that reports canBeClosed.
     */
    private void addLibraryPageMenuItems(ContentHolderInterface<Content> content, Set<TabPageContextItem> visibleViews) {
        boolean isInLibrary = EntitlementsDbProvider.getInstance().isInLibrary(content.getId());

        if (isInLibrary && !DemoHelper.isDemoVersion()) {
            visibleViews.add(TabPageContextItem.REMOVE);
        }

        if (isInLibrary) {
            visibleViews.add(TabPageContextItem.SHARE_TO_FACEBOOK);
        }

        addPinMenuItem(visibleViews);

        if (content instanceof LibraryItem && ((LibraryItem) content).canBeClosed()) {
            visibleViews.add(TabPageContextItem.MARK_AS_CLOSED);
        }
    }

    /**
     * When pinning is enabled, exactly one of two labels is added, chosen by an Application check;
     * the click handler runs the same pin action for both.
     */
    private void addPinMenuItem(Collection<TabPageContextItem> visibleViews) {
        if (TapestryPinHelper.INSTANCE.isPinToTapestryEnabled()) {
            if (Application.isKoboAndNotZeus()) {
                visibleViews.add(TabPageContextItem.ADD_TO_COLLECTION);
            } else {
                visibleViews.add(TabPageContextItem.PIN_TO_TAPESTRY);
            }
        }
    }

    /**
     * The returned flag becomes onLongClick's result, so a non-empty menu consumes the long click
     * and an empty one lets it pass. The set is copied into a list for the dialog.
     */
    private boolean showIfNotEmpty(KoboActivity activity, String volumeID, String title, Set<TabPageContextItem> visibleViews, Map<TabPageContextItem, Object> formatArgs) {
        final boolean hasItems = !visibleViews.isEmpty();
        if (hasItems) {
            ContextMenuHelper.showTabPageContextDialog(activity, title, volumeID, new ArrayList<TabPageContextItem>(visibleViews), formatArgs);
        }
        return hasItems;
    }

    /**
     * Branch exceptions are logged and shown as a general error toast, and the click still counts
     * as handled. Items with no case return false. Exceptions from tasks submitted here happen
     * later and are not caught by this block.
     */
    @Override
    public boolean handleContextMenuItemClick(TabPageContextItem menuItem, final String selectedItemId) {
        boolean wasHandled = false;
        try {
            switch (menuItem) {
                case BUY:
                case DOWNLOAD_BOOK:
                case REDEEM:
                    doMenuItemActionIfAvailable(menuItem, selectedItemId);
                    wasHandled = true;
                    break;
                case SEE_DETAILS:
                    // The Japan app opens the library info page and needs the volume's type, so it
                    // casts the local content to Volume before navigating.
                    if (Application.IS_JAPAN_APP) {
                        final Volume localContent = (Volume) SaxLiveContentProvider.getInstance().getLocalContent(selectedItemId);
                        NavigationHelper.INSTANCE.goToLibraryInfoPageFromBook(activity, selectedItemId, localContent.getType(), AnalyticsConstants.AnalyticPageView.LIBRARY_ALL.getUrl(), AnalyticsConstants.Origin.Menu);
                    } else {
                        String trackingPageName;

                        // The analytics page name is the store fragment's title when the menu is
                        // open in the store activity; otherwise it falls back to the library-all
                        // page URL.
                        if (activity instanceof NativeStoreTabActivity) {
                            trackingPageName = ((NativeStoreTabActivity) activity).mCurrentFragment.getTitle();
                        } else {
                            trackingPageName = AnalyticsConstants.AnalyticPageView.LIBRARY_ALL.getUrl();
                        }

                        NavigationHelper.INSTANCE.goToInformationPage(activity, selectedItemId, shouldGoToLibraryInformationPage(), -1, null, trackingPageName, AnalyticsConstants.Origin.Menu);
                    }
                    wasHandled = true;
                    break;
                case SEE_DETAILS_STORE:
                    String trackingPageName;
                    // Same tracking choice as above, plus the current fragment title when the host
                    // is MainNavActivity.
                    if (activity instanceof NativeStoreTabActivity) {
                        trackingPageName = ((NativeStoreTabActivity) activity).mCurrentFragment.getTitle();
                    } else if (activity instanceof MainNavActivity) {
                        trackingPageName = ((MainNavActivity) activity).currentFragment.getTitle();
                    } else {
                        trackingPageName = AnalyticsConstants.AnalyticPageView.LIBRARY_ALL.getUrl();
                    }
                    // Navigates from currentItemView rather than selectedItemId, so it relies on
                    // the last long-pressed view.
                    NavigationHelper.INSTANCE.goToStoreInformationPage(activity, currentItemView, -1, trackingPageName, AnalyticsConstants.Origin.Menu);
                    wasHandled = true;
                    break;
                case REMOVE:
                    doRemove(selectedItemId);
                    wasHandled = true;
                    break;
                case SHARE_TO_FACEBOOK:
                    final Content volume = activity.contentProvider.getContent(selectedItemId);
                    FacebookHelper.postBookToWall(activity, volume);
                    wasHandled = true;
                    break;
                case MARK_AS_CLOSED:
                    // Asks for confirmation first. The callback marks the item finished, then
                    // opens the write-review screen with its flag set to true, but only if the
                    // content is rateable, the app is not the Japan build and the user has no
                    // review for it yet.
                    DialogFactory.getMarkAsClosedDialog(activity, () -> {
                        final LibraryItem<Content> libraryItem = SaxLiveContentProvider.getInstance().getLibraryItem(selectedItemId);
                        BookHelper.markAsFinished(activity.contentProvider, libraryItem, true);
                        if (libraryItem.getContent().canBeRated()&&(!Application.IS_JAPAN_APP)&& ReviewsProvider.getInstance().getUserReviewForVolume(selectedItemId)==null) {
                            ReviewHelper.INSTANCE.startWriteReview(activity, selectedItemId, true);
                        }
                    }).show(activity);
                    wasHandled = true;
                    break;
                case RATE_REVIEW:
                    ReviewHelper.INSTANCE.startWriteReview(activity, selectedItemId,false);
                    wasHandled = true;
                    break;
                case RATE_REVIEW_STORE:
                    // Store rating starts the same write-review flow as RATE_REVIEW.
                    ReviewHelper.INSTANCE.startWriteReview(activity, selectedItemId,false);
                    wasHandled = true;
                    break;
                case ADD_TO_COLLECTION:
                case PIN_TO_TAPESTRY:
                    // might be a pile
                    ContentHolderInterface<Content> contentListItem = currentItemView.getContent();
                    if (contentListItem instanceof ContentPile) {
                        contentListItem = ((ContentPile) contentListItem).getTopContent();
                    }
                    TapestryPinHelper.INSTANCE.pinVolume(activity, contentListItem.getContent(), contentListItem.getId());
                    wasHandled = true;
                    break;
                case REMOVE_RECOMMENDATION:
                    showRemoveRecommendationDialog(selectedItemId);
                    wasHandled = true;
                    break;
            }
        } catch (Exception e) {
            Log.e("TabPage", "can't select context menu item", e);
            UIHelper.INSTANCE.showGeneralErrorMessageToast();
            wasHandled = true;
        }
        return wasHandled;
    }

    /**
     * Content found locally is acted on immediately. Otherwise a please-wait dialog is shown while
     * a StatelessAsyncTask fetches it with its ePub data. A null result shows a not-available
     * dialog, and an exception shows a connection error dialog. The progress dialog is dismissed
     * on every path before any follow-up dialog or action.
     */
    public void doMenuItemActionIfAvailable(final TabPageContextItem menuItem, final String selectedItemId) {
        Content content = activity.contentProvider.getLocalContent(selectedItemId);
        if (content == null) {
            // Not available locally: fetch it with its ePub data in the background
            final ProgressDialog progressDialog = UIHelper.INSTANCE.createPleaseWaitProgressDialog(activity);
            UIHelper.INSTANCE.showDialogOnUIThread(activity, progressDialog);
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    try {
                        final Content content = activity.contentProvider.getContentWithEPubData(selectedItemId);
                        progressDialog.dismiss();
                        if (content == null)
                            DialogFactory.getMessageDialog(activity, activity.getString(R.string.notavailable_dialog_title), activity.getString(R.string.notavailable_dialog_message)).show(activity);
                        else {
                            doMenuItemAction(menuItem, content);
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        DialogFactory.getConnectionErrorDialog(activity).show(activity);
                    }
                }
            }.submit();
        } else {
            doMenuItemAction(menuItem, content);
        }
    }

    /**
     * Handles only BUY, DOWNLOAD_BOOK and REDEEM; any other item does nothing here.
     */
    private void doMenuItemAction(TabPageContextItem menuItem, Content content) {
        switch (menuItem) {
            case BUY:
                startPurchaseIfNeeded(content);
                break;
            case DOWNLOAD_BOOK:
                // Builds the add-to-library context with the value 3 and hands it to BookAdder,
                // which shows its own confirmation dialog before adding.
                final AddContentToLibraryContext addContentContext = new AddContentContextBuilder(activity, content, 3).build();

                BookAdder.INSTANCE.addBookWith3gConfirmationDialog(addContentContext);
                break;
            case REDEEM:
                final PurchaseHelper purchaseHelper = PurchaseHelper.INSTANCE;
                // The redemption page opens first. The redeem event is tracked only when a price
                // is known, and hasEnoughPoints compares the balance with the cost: a balance of
                // 500 against a cost of 450 gives true.
                purchaseHelper.launchRedemptionPage(activity, content.getId());
                final Price priceByContentId = PriceProvider.getInstance().getPriceByContentId(content.getId());
                if (priceByContentId != null) {
                    final boolean hasEnoughPoints = UserProvider.getInstance().getLoyaltyCurrentBalance() >= priceByContentId.getLovePoints();
                    Analytics.trackKoboSuperPointsRedeem(activity.getTrackingPageName(), AnalyticsConstants.Origin.NotApplicable, content.getId(), content.getType(), ContentHolderHelper.isPreview(content), hasEnoughPoints);
                }
                break;

        }
    }

    /**
     * Purchasability is checked again at click time, on the possibly freshly fetched content. A
     * non-purchasable item gets an already-bought error dialog instead of a purchase.
     */
    private void startPurchaseIfNeeded(Content content) {
        if (PurchaseHelper.INSTANCE.isPurchasable(content)) {
            PurchaseHelper.INSTANCE.startPurchase(activity, content);
        } else {
            DialogFactory
                    .getErrorDialog(activity,
                            activity.getString(R.string.you_have_already_bought_this_book))
                    .show(activity);
        }
    }

    /**
     * Loads the content in createResult and passes it to StorageManagementHelper in onPostExecute,
     * so the removal flow starts only after the lookup finishes.
     */
    private void doRemove(final String currentVolumeId) {
        new AsyncResultTask<Content>() {
            @Override
            protected Content createResult() {
                return activity.contentProvider.getContent(currentVolumeId);
            }

            @Override
            protected void onPostExecute(Content item) {
                StorageManagementHelper.INSTANCE.removeItem(activity, item);
            }
        }.submit();

    }

    /**
     * Looks up the recommendation in createResult; if it is not found, no dialog appears and
     * nothing is reported.
     */
    private void showRemoveRecommendationDialog(final String recommendationId) {
        new AsyncResultTask<Recommendation>() {
            @Override
            protected Recommendation createResult() {
                RecommendationProvider recommendationProvider = RecommendationProvider.getInstance();
                return recommendationProvider.getRecommendation(recommendationId);
            }

            @Override
            protected void onPostExecute(Recommendation item) {
                if (item != null) {
                    DialogFactory.getRemoveRecommendationsDialog(activity, item).show(activity);
                }
            }
        }.submit();
    }

}
