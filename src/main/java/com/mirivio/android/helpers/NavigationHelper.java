/*
 * Builds Android Intents for the app's screens and starts them, all from one stateless singleton,
 * INSTANCE. Most screens have a create/get method that fills an Intent with extras and flags, and
 * a go/launch method that starts it with startActivity or startActivityForResult. Global
 * Application flags (IS_JAPAN_APP, IS_KOBO_DEVICE, isKoboAndNotZeusLauncher) decide which screen
 * opens: the dashboard home intent, MainNavActivity, or a class or intent supplied by the delegate
 * provider. Opening a book runs through loadContent, which checks download status, EPUB level,
 * font downloads and subscription dialogs before starting the viewer. Leaving a book runs from
 * tryWriteReviewAfterBookClosed through goBackToReadingList to goToReadingList. Two methods look
 * up data on a background AsyncResultTask and start their screen from onPostExecute.
 */
package com.mirivio.android.helpers;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.IntentContract;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.ActivitiesManager;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.btb.BeyondBookActivity;
import com.mirivio.android.content.ChapterState;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Price;
import com.mirivio.android.content.RSSFeedEntry;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.SortType;
import com.mirivio.android.content.SpotlightItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.fontdownload.FontDownloadInfo;
import com.mirivio.android.fontdownload.FontDownloadScreen;
import com.mirivio.android.ftux.FTEActivity;
import com.mirivio.android.itemdetails.ItemDetailsActivity;
import com.mirivio.android.itemdetails.ItemDetailsBookActivity;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.lookup.AbsLookupActivity;
import com.mirivio.android.lookup.BookSearchActivity;
import com.mirivio.android.lookup.FullScreenBookSearchActivity;
import com.mirivio.android.lookup.LookupActivity;
import com.mirivio.android.lookup.LookupWebActivity;
import com.mirivio.android.nativestore.NativeStoreTabActivity;
import com.mirivio.android.providers.ContentProviderException;
import com.mirivio.android.providers.LookupProvider;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ProductType;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.providers.subscriptions.dialogs.SubscriptionDialogBuilder;
import com.mirivio.android.providers.subscriptions.dialogs.SubscriptionDialogsCoordinator;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.common.EndOfPreviewActivity;
import com.mirivio.android.reading.contentview.ContentSelection;
import com.mirivio.android.reading.epub3.ReadingExperienceFullScreenFTEActivity;
import com.mirivio.android.reading.epub3.photoquote.CreatePhotoQuoteActivity;
import com.mirivio.android.reading.epub3.textselection.AddNoteActivity;
import com.mirivio.android.reading.preview.downloading.page.PreviewDownloadingPage;
import com.mirivio.android.reviews.MyReviewActivity;
import com.mirivio.android.reviews.ReviewHelper;
import com.mirivio.android.reviews.ReviewsListActivity;
import com.mirivio.android.reviews.ThankYouActivity;
import com.mirivio.android.reviews.WriteReviewActivity;
import com.mirivio.android.rssfeeds.ui.RSSFeedItemActivity;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.screens.CustomizeCustomShelfActivity;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.screens.Login;
import com.mirivio.android.screens.MainNavActivity;
import com.mirivio.android.screens.PileActivity;
import com.mirivio.android.screens.SearchController;
import com.mirivio.android.screens.collection.selection.CollectionSelectionActivity;
import com.mirivio.android.screens.home.NewHomeFragment;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.search.LiveSearchActivity;
import com.mirivio.android.search.suggestions.SearchSuggestionsActivity;
import com.mirivio.android.settings.preferencesettings.SettingsPrefsActivity;
import com.mirivio.android.share.ShareableQuote;
import com.mirivio.android.sideloading.screens.SideLoadingPage;
import com.mirivio.android.social.CommentsActivity;
import com.mirivio.android.social.signin.SocialSignInActivity;
import com.mirivio.android.storagemgmt.StorageManagement;
import com.mirivio.android.tasteprofile2014.TasteProfileLandingActivity;
import com.mirivio.android.tasteprofile2014.TasteProfileQuestionsActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FeedbackHelper;
import com.mirivio.android.util.FontCategory;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.LangUtil;
import com.mirivio.android.util.RakutenHelper;
import com.mirivio.android.util.UserTracking;
import com.mirivio.android.util.ZAveUtil;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.CoverItemView;
import com.mirivio.android.web.URIFactory;
import com.mirivio.android.web.WebStoreSlideOut;
import com.mirivio.android.widget.WidgetHelper;
import com.mirivio.android.widget.WidgetType;

import java.util.ArrayList;
import java.util.List;

/**
 * Apart from INSTANCE the class keeps no fields, so calls from different activities share no
 * navigation state. Each method works only from its arguments, the caller's own intent and global
 * app flags.
 */
@SuppressWarnings({"SameParameterValue", "OverlyComplexClass", "OverlyComplexMethod"})
public class NavigationHelper {
    // The single shared instance; the private constructor below stops any other from being made.
    public static final NavigationHelper INSTANCE = new NavigationHelper();

    private NavigationHelper() {}

    // CLEAR_TOP makes an AppLoading already in the task come back to the top, and the activities
    // above it are finished, instead of a second copy being stacked.
    public Intent createAppLoadingIntent(final Activity activity) {
        final Intent intent = new Intent(activity, AppLoading.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // Three cases, checked in order. On the isKoboAndNotZeusLauncher variant the launcher
    // dashboard opens. On other IS_KOBO_DEVICE builds the library tab of the main nav opens.
    // Everywhere else, an anonymous user goes to the first-time experience (a delegate class in
    // the Japan app) and a signed-in user goes to the HOME tab.
    public Intent createMainLaunchIntent(final Activity activity) {
        Intent intent;
        if (Application.isKoboAndNotZeusLauncher()) {
            intent = IntentContract.createNavigateToHomePageIntent(IntentContract.HomePage.DASHBOARD);
        } else if (Application.IS_KOBO_DEVICE) {
            intent = createMainNavIntent(activity, MainNavType.getLibraryType());
        } else {
            if (UserProvider.getInstance().isAnonymousUser()) {
               intent = new Intent(activity, Application.IS_JAPAN_APP
                        ? RakutenDelegateProvider.getFTEActivityClass()
                        : FTEActivity.class);
            } else {
                intent = createMainNavIntent(activity, MainNavType.HOME);
            }
        }
        return intent;
    }

    // Private helper reached only through goBackToReadingList, which has already sent the launcher
    // and flow cases to goToLauncherHome. Under isKoboAndNotZeusLauncher it only finishes the
    // caller, since there is no in-app home screen to start.
    private void goToReadingList(final Activity activity, final Intent launchIntent) {
        if (Application.isKoboAndNotZeusLauncher()) {
            activity.finish();
        } else {
            final Intent libraryIntent = createMainNavIntent(activity, MainNavType.HOME);

            // This path is used after a book closes and the user has not reviewed it yet.
            // TaskStackBuilder starts HOME and the write-review screen together, so Back from the
            // review returns to HOME and not to the closed book.
            if (launchIntent != null && launchIntent
                    .getBooleanExtra("LAUNCH_AFTER_BOOK_CLOSED_INTENT_PARAM", false)) {
                final TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
                stackBuilder.addNextIntent(libraryIntent);
                final String contentId = launchIntent.getStringExtra("ContentID");
                final Intent writeReviewIntent =
                        getReviewActivityIntent(activity, contentId, true, null); // "true" indicates we are writing review after close book.
                stackBuilder.addNextIntent(writeReviewIntent);
                stackBuilder.startActivities();
            } else {
                // Copies all caller extras, such as INTENT_EXTRA_SCROLL_TO_TOP or IS_FROM_FLOW,
                // onto the main nav intent. A null launchIntent simply adds nothing.
                if (launchIntent != null) {
                    libraryIntent.putExtras(launchIntent);
                }

                // addFlags keeps the CLEAR_TOP that createMainNavIntent may have set. NEW_TASK
                // with CLEAR_TASK then removes every activity in the task, including the reader,
                // so Back cannot return to the closed book.
                libraryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                activity.startActivity(libraryIntent);
            }
        }
    }

    // The no-argument form always asks the reading list to scroll back to the top. It does so by
    // sending a fresh intent that carries only that extra.
    public void goBackToReadingList(final Activity activity) {
        final Intent intent = new Intent();
        intent.putExtra("INTENT_EXTRA_SCROLL_TO_TOP", true);
        goBackToReadingList(activity, intent);
    }

    // Both branches end by finishing all reading-experience activities, so callers need not close
    // the reader themselves. launchIntent may be null.
    public void goBackToReadingList(final Activity activity, final Intent launchIntent) {
        // A book opened from a flow (IS_FROM_FLOW, set by loadContentFromAppLoading) returns to
        // the launcher dashboard and not to the in-app list. So does any book opened on the
        // isKoboAndNotZeusLauncher variant.
        if (Application.isKoboAndNotZeusLauncher() ||
                (launchIntent != null && launchIntent.getBooleanExtra("IS_FROM_FLOW", false))) {
            goToLauncherHome(activity);
        } else {
            goToReadingList(activity, launchIntent);
            // RESULT_OK is set on the closing activity after the next screen has started, so a
            // caller that used startActivityForResult sees success.
            activity.setResult(Activity.RESULT_OK);
        }
        ActivitiesManager.INSTANCE.finishReadingExperienceActivities();
    }

    // setFlags replaces any flags the contract intent already had with NEW_TASK alone. That flag
    // is required because the context here may not be an Activity.
    private void goToLauncherHome(final Context context) {
        final Intent intent = IntentContract.createNavigateToHomePageIntent(IntentContract.HomePage.DASHBOARD);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void goToSideLoadingPage(final Activity activity) {
        final Intent sideLoadingIntent = getSideLoadingPageIntent(activity);
        activity.startActivity(sideLoadingIntent);
    }

    // REORDER_TO_FRONT brings an existing side-loading page forward rather than stacking a second
    // one.
    public Intent getSideLoadingPageIntent(final Activity activity) {
        final Intent sideLoadingIntent = new Intent(activity, SideLoadingPage.class);
        sideLoadingIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return sideLoadingIntent;
    }

    public void goToStore(final Activity activity) {
        final Intent intent = createStoreIntent(activity);
        activity.startActivity(intent);
    }

    // The Japan app opens its own store tab; every other build opens the web store tab. Both go
    // through createMainNavIntent, so the delegate may still replace the intent.
    public Intent createStoreIntent(final Activity activity) {
        final MainNavType navType;
        if (Application.IS_JAPAN_APP) {
            navType = MainNavType.RAKUTEN_STORE;
        } else {
            navType = MainNavType.WEBSTORE;
        }
        return createMainNavIntent(activity, navType);
    }

    // Only fills extras. The caller decides how to start the intent and which tracking page name
    // to report.
    public Intent getNativeStoreTabActivityIntent(final Context context, final String categoryId, final String tabDisplayName, final String trackingPageName) {
        final Intent intent = new Intent(context, NativeStoreTabActivity.class);
        intent.putExtra("TabDisplayName", tabDisplayName);
        intent.putExtra("CategoryId", categoryId);
        intent.putExtra("TrackingPageName", trackingPageName);
        return intent;
    }

    // With a non-null uri, the main nav gets the uri as data, page selector 6 and a host-plus-path
    // string. A null uri leaves those out, so the web store tab opens without a target page.
    public void goToWebStorePage(final Activity activity, final Uri uri) {
        final Intent intent = createMainNavIntent(activity, MainNavType.WEBSTORE);
        if (uri != null) {
            final String pagePath = uri.getHost() + "/" + uri.getPath();
            intent.setData(uri);
            intent.putExtra("WebStorePage", 6);
            intent.putExtra("PagePath", pagePath);
        }
        activity.startActivity(intent);
    }

    // In the Japan app the delegate opens its store page and productType is ignored. Otherwise the
    // web store tab opens with page selector 8 and the product type as a serializable extra.
    public void goToWebStoreCategory(final Activity activity, final ProductType productType) {
        if (Application.IS_JAPAN_APP) {
            RakutenDelegateProvider.getNavigationDelegate().goToStorePage(activity);
        } else {
            final Intent webStoreSlideOutIntent = createMainNavIntent(activity, MainNavType.WEBSTORE);
            webStoreSlideOutIntent.putExtra("WebStorePage", 8);
            webStoreSlideOutIntent.putExtra("ProductType", productType);
            activity.startActivity(webStoreSlideOutIntent);
        }
    }

    // The analytics event is sent right after the activity is started, with the caller's origin
    // and screen name.
    public void goToSubscriptionBooksWebStorePage(final Activity activity, final AnalyticsConstants.Origin origin, final String screen) {
        activity.startActivity(createMainNavIntent(activity, MainNavType.SUBSCRIPTION_BOOKS));
        Analytics.trackEventWithSessionAndOrigin(AnalyticsConstants.AnalyticEvent.GO_TO_SUBSCRIPTIONS_LANDING_PAGE, origin, screen);
    }

    // Mirrors goToLauncherHome's rule: on isKoboAndNotZeusLauncher the library lives in the
    // launcher, so the dashboard opens instead of the in-app library tab.
    public void goToLibrary(final Activity activity) {
        if (Application.isKoboAndNotZeusLauncher()) {
            goToLauncherHome(activity);
        } else {
            openFragmentInMainNav(activity, MainNavType.getLibraryType());
        }

    }

    // Opens the note screen for an existing highlight with no text selection, which selects
    // request code 199 in the overload below.
    public void launchTextAnnotation(final Activity activity, final Highlight highlight, final boolean refreshUponSaving) {
        launchTextAnnotation(activity, null, highlight, refreshUponSaving);
    }

    // A selection adds its start and end node indexes and offsets and uses request code 194; a
    // null selection uses 199. The same code is also put in the REQUEST_CODE_INTENT_PARAM extra,
    // so the note screen can tell which path started it.
    public void launchTextAnnotation(final Activity activity, final ContentSelection selection, final Highlight highlight, final boolean refreshUponSaving) {
        final Intent addNoteIntent = new Intent(activity, AddNoteActivity.class);
        int requestCode;
        if (selection != null) {
            addNoteIntent.putExtra("SELECTION_START_NODE_INTENT_PARAM", selection.getStartNodeIndex());
            addNoteIntent.putExtra("SELECTION_START_OFFSET_INTENT_PARAM", selection.getStartOffset());
            addNoteIntent.putExtra("SELECTION_END_NODE_INTENT_PARAM", selection.getEndNodeIndex());
            addNoteIntent.putExtra("SELECTION_END_OFFSET_INTENT_PARAM", selection.getEndOffset());
            requestCode = 194;
        } else {
            requestCode = 199;
        }

        addNoteIntent.putExtra("HIGHLIGHT_INTENT_PARAM", highlight);
        addNoteIntent.putExtra("REFRESH_UPON_SAVING", refreshUponSaving);
        addNoteIntent.putExtra(KoboActivity.REQUEST_CODE_INTENT_PARAM, requestCode);

        // Only a content viewer knows its font category. When started from any other activity the
        // extra is left out.
        if (activity instanceof AbstractContentViewer) {
            final FontCategory fontCategory = ((AbstractContentViewer) activity).getFontCategory();
            addNoteIntent.putExtra("FontCategory", fontCategory);
        }

        activity.startActivityForResult(addNoteIntent, requestCode);
    }

    // REORDER_TO_FRONT reuses an open LookupActivity so repeated lookups do not pile up. The
    // lookup is tracked as DICTIONARY_FULL after the screen has been started.
    public void launchLookupActivity(final Context context, final String dictionaryId, final String lookupWord, final String lookupHint, final String contentId, final String contentPath) {
        final Intent intent = new Intent(context, LookupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DICTIONARY_INTENT_PARAM", dictionaryId);
        intent.putExtra("WORD_INTENT_PARAM", lookupWord);
        intent.putExtra("DEFINITION_INTENT_PARAM", lookupHint);
        intent.putExtra("ContentID", contentId);
        intent.putExtra("ContentPath", contentPath);
        context.startActivity(intent);
        UserTracking.INSTANCE.trackLookupAction(lookupWord, contentId, AbsLookupActivity.LookupType.DICTIONARY_FULL, contentPath);
    }

    // A null word selects the full-screen search activity, which gets a null WORD_INTENT_PARAM.
    // Any non-null word, even an empty one, selects the plain BookSearchActivity.
    public void launchBookSearchActivity(final Context context, final String lookupWord, final String contentId, final String contentPath) {
        final Intent intent = new Intent(context, lookupWord == null ? FullScreenBookSearchActivity.class : BookSearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("WORD_INTENT_PARAM", lookupWord);
        intent.putExtra("ContentID", contentId);
        intent.putExtra("ContentPath", contentPath);
        context.startActivity(intent);
    }

    // Returns false without doing anything when content or activity is null, or when the book is
    // not yet openable. Otherwise it returns true once the viewer (or font screen) is started, or
    // returns the result of a subscription dialog that may start it later.
    public boolean loadContent(final Activity activity, final Content content, final Intent launchIntentExtras) {

        if (content == null) return false;
        if (activity == null) return false;

        final DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(content.getId());

        final Class<? extends Activity> viewerClass = UIFactory.getViewerClass(content);
        // Content counts as openable when any of three checks passes: its download status is
        // COMPLETE, ZAveUtil reports it openable, or an EPUB of level 2 or higher already exists
        // for its id.
        boolean canOpenViaEpubLevel = EPubUtil.getInstance().getHighestExistingEPubLevel(content.getId()) >= 2;
        if (downloadStatus == DownloadStatus.COMPLETE || ZAveUtil.getInstance().isOpenable(content) || canOpenViaEpubLevel) {
            final Intent intent = new Intent(activity, viewerClass);
            intent.putExtra("ContentID", content.getId());

            // The caller's flags are ORed onto REORDER_TO_FRONT. For example, openAnnotation
            // passes SINGLE_TOP|CLEAR_TOP, so the viewer intent ends up with
            // REORDER_TO_FRONT|SINGLE_TOP|CLEAR_TOP.
            int flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
            if (launchIntentExtras != null) {
                // The custom extras are passed along, and their flags get combined.
                intent.putExtras(launchIntentExtras);
                flags |= launchIntentExtras.getFlags();
            }
            intent.setFlags(flags);

            // Any Japanese language code is reduced to "ja" so the font lookup uses a single key.
            // Other languages pass through unchanged.
            final String language = LangUtil.isJapanese(content.getLanguage()) ? "ja" : content.getLanguage();
            // Only a Volume can need a font download; other content (a magazine may have no
            // language) is not looked up.
            final FontDownloadInfo fontDownloadInfo = content instanceof Volume ? FontDownloadInfo.getByLanguage(language) : null;
            final Intent nextIntent;
            // The font screen comes first only for a non-comics Volume whose language has font
            // info that still needs a download. All other content starts the viewer directly.
            if (content instanceof Volume && !(((Volume) content).getEPubInfo().getType() == EPubInfo.Type.COMICS)
                    && fontDownloadInfo != null && fontDownloadInfo.needsDownload()) {
                // The font screen intent carries the viewer intent's extras plus its language,
                // flags and class name. Together these are what is needed to rebuild the viewer
                // intent.
                final Intent intentForAfter = new Intent(activity, FontDownloadScreen.class);
                intentForAfter.putExtras(intent);
                intentForAfter.putExtra("FONT_DOWNLOAD_SCREEN_LANGUAGE", language);
                intentForAfter.putExtra("FONT_DOWNLOAD_SCREEN_FLAGS", intent.getFlags());
                intentForAfter.putExtra("FONT_DOWNLOAD_SCREEN_CLASS", viewerClass.getName());
                nextIntent = intentForAfter;
            } else {
                nextIntent = intent;
            }
            final SubscriptionProvider subscriptionProvider = SubscriptionProvider.getInstance();

            // Subscription checks run only when subscriptions are available. Both checks get a
            // runnable that starts nextIntent, so the viewer opens only once the dialog flow
            // succeeds.
            if (subscriptionProvider.areSubsAvailable()) {
                Runnable successRunnable = () -> activity.startActivity(nextIntent);
                // For a book that came into the library from a subscription, the builder's show()
                // result is returned directly and the code below is skipped. A failure runs a
                // library sync if one is possible.
                if(subscriptionProvider.isBookInLibraryFromSubscription(content.getId())) {
                    // Set by loadContentFromAppLoading under isKoboAndNotZeusLauncher, so the
                    // dialog closes its host activity. Other callers leave it false.
                    final boolean shouldFinishForSubsDialog = launchIntentExtras != null && launchIntentExtras.getBooleanExtra("ShouldFinishForSubsDialog", false);

                    return new SubscriptionDialogBuilder(content.getId(), subscriptionProvider)
                            .finishActivity(shouldFinishForSubsDialog)
                            .successRunnable(successRunnable)
                            .errorRunnable(LibrarySyncManager.INSTANCE::doLibrarySyncIfPossible)
                            .showWarnings(true)
                            .show(activity);

                }
                // When the bookmark is not accessible and a dialog is shown, false is returned
                // now. The success runnable may still start the viewer later.
                if (SubscriptionDialogsCoordinator.showDialogIfBookmarkIsNotAccessible(content, activity, successRunnable)) {
                    return false;
                }
            }
            activity.startActivity(nextIntent);
            return true;
        } else {
            return false;
        }
    }

    // Requires both a finished download (COMPLETE or ZAveUtil openable) and an EPUB level above 1.
    // This is stricter than loadContent: a level-2 EPUB that is not marked downloaded opens
    // through loadContent but fails here.
    private boolean canOpenVolume(final Content volume) {
        boolean canOpen = false;
        if (volume != null) {
            final DownloadStatus downloadStatus = DownloadManager.getInstance().getDownloadStatusForVolume(volume.getId());
            final int epubLevel = EPubUtil.getInstance().getHighestExistingEPubLevel(volume.getId());
            boolean isDownloaded = (downloadStatus == DownloadStatus.COMPLETE) || ZAveUtil.getInstance().isOpenable(volume);
            // Because isDownloaded is part of this value, the check below comes down to
            // hasUpgradedToEpub3 alone.
            boolean hasUpgradedToEpub3 = isDownloaded && epubLevel > 1;
            if (isDownloaded && hasUpgradedToEpub3) {
                canOpen = true;
            }
        }
        return canOpen;
    }

    // Entry used by AppLoading. It returns false at once when canOpenVolume fails, without
    // reaching loadContent's font or subscription handling.
    public boolean loadContentFromAppLoading(final Activity appLoadingActivity, final Content content, final boolean isFromFlow) {
        final boolean canOpenVolume = canOpenVolume(content);
        if (canOpenVolume) {
            // we include information about where this volume came from so we can launch back correctly
            final Intent launchIntentExtras = new Intent();
            // IS_FROM_FLOW goes into the viewer intent and is later read by goBackToReadingList to
            // pick the launcher dashboard.
            launchIntentExtras.putExtra("IS_FROM_FLOW", isFromFlow);
            launchIntentExtras.putExtra("ShouldFinishForSubsDialog", Application.isKoboAndNotZeusLauncher());
            return loadContent(appLoadingActivity, content, launchIntentExtras);
        } else {
            return canOpenVolume;
        }
    }

    // Always picks the native item-details class by content type, without the Japan delegate that
    // getInfoPageClass uses. It also opens on the table-of-contents tab and marks the page as
    // coming from reading.
    public void goToLibraryInfoPageFromBook(final Activity activity, final String volumeId, final ContentType contentType, final String screen, final AnalyticsConstants.Origin origin) {
        final Class infoClass = contentType == ContentType.Magazine
                ? ItemDetailsActivity.class
                : ItemDetailsBookActivity.class;
        final Intent infoIntent = new Intent(activity, infoClass);
        infoIntent.putExtra("ContentID", volumeId);
        infoIntent.putExtra("FROM_READING_EXTRA_KEY", true);
        infoIntent.putExtra("SAVED_TAB_INDEX", ItemDetailsActivity.TAB_INDEX_TOC);
        infoIntent.putExtra("Origin", origin.toString());
        infoIntent.putExtra("Screen", screen);
        activity.startActivity(infoIntent);
    }

    // A requestCode of -1 means no result is wanted and a plain startActivity is used; any other
    // value, including 0, uses startActivityForResult.
    public void goToInformationPage(final Activity activity, final String bookID, final boolean fromLibrary, final int requestCode, final ContentType contentType, final String screen, final AnalyticsConstants.Origin origin) {
        final Class<?> clz = getInfoPageClass(contentType);
        final Intent intent = createInformationPageIntent(activity, clz, bookID, screen, origin);
        intent.putExtra("FROM_LIBRARY", fromLibrary);
        if (requestCode != -1) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    // In the Japan app the delegate's class is used for every content type. Elsewhere only
    // Magazine gets ItemDetailsActivity; any other type, including null as passed by the ListItem
    // overload, gets the book details page.
    private Class getInfoPageClass(final ContentType contentType) {
        return Application.IS_JAPAN_APP
                ? RakutenDelegateProvider.getInformationActivityClass()
                : contentType == ContentType.Magazine
                    ? ItemDetailsActivity.class
                    : ItemDetailsBookActivity.class;
    }

    // Uses request code -1, so the details page is started without waiting for a result.
    public void goToStoreInformationPage(final Activity activity, final String bookID, final String screen, final AnalyticsConstants.Origin origin) {
        goToStoreInformationPage(activity, bookID, -1, screen, origin);
    }

    // The network fetch runs off the UI thread and the screen starts in onPostExecute. If the
    // fetch is skipped or fails, onPostExecute still opens the page with a null item.
    public void goToStoreInformationPage(final Activity activity, final String bookID, final int requestCode, final String screen, final AnalyticsConstants.Origin origin) {
        // The content is fetched in the background for signed-in users only.
        new AsyncResultTask<Content>() {
            @Override
            protected Content createResult() {
                Content content = null;
                if (!UserProvider.getInstance().isAnonymousUser()) {
                    try {
                        // A ContentProviderException leaves content null. The null then routes to
                        // the native details page in the ListItem overload.
                        content = SaxLiveContentProvider.getInstance().getContent(bookID);
                    } catch (ContentProviderException e) {}
                }
                return content;
            }

            @Override
            protected void onPostExecute(final Content content) {
                // Passes the fetched item so the ListItem overload can decide between the native
                // page and the web slide-out.
                NavigationHelper.this.goToStoreInformationPage(activity, content, bookID, requestCode, screen, origin);
            }
        }.submit();
    }

    /**
     * @param cardView The cardView has the contentId to be sent and possibly the content object,
     *                 which may feed the item details page.
     */
    public void goToStoreInformationPage(final Activity activity, final CoverItemView cardView, final int requestCode, final String screen, final AnalyticsConstants.Origin origin) {
        // Anonymous users pass a null item even when the card holds content. The ListItem overload
        // then always opens the native details page for them.
        final String bookID = cardView.getVolumeID();
        ListItem cardViewItem = null;
        if (!UserProvider.getInstance().isAnonymousUser()) {
            cardViewItem = cardView.getContent();
        }
        goToStoreInformationPage(activity, cardViewItem, bookID, requestCode, screen, origin);
    }

    // Only outside the Japan app, a Magazine not in the library goes to the web store slide-out.
    // Every other case, including a null listItem, opens the native details page with a null
    // content type.
    public void goToStoreInformationPage(final Activity activity, final ListItem listItem, final String bookID, final int requestCode, final String screen, final AnalyticsConstants.Origin origin) {
        // Japan book info page is an activity never a slide out.
        final boolean openNativeItemDetails;
        if (!Application.IS_JAPAN_APP && listItem instanceof Magazine) {
            openNativeItemDetails = EntitlementsDbProvider.getInstance().isInLibrary(bookID);
        } else {
            openNativeItemDetails = true;
        }

        if (openNativeItemDetails) {
            final Intent intent = createInformationPageIntent(activity, bookID, null, screen, origin);
            // The request code is also put in the REQUEST_CODE_INTENT_PARAM extra, matching
            // launchTextAnnotation, so the details page can read it.
            if (requestCode != -1) {
                intent.putExtra(KoboActivity.REQUEST_CODE_INTENT_PARAM, requestCode);
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
        } else {
            // This cast is sound because this branch is reached only when listItem is a Magazine.
            final Content content = (Content) listItem;
            final ContentType contentType = content.getType();
            // The slide-out always uses request code 100 here, whatever requestCode the caller
            // gave. For a magazine the publication name is used as the title.
            INSTANCE.launchSlideoutWebStoreInformationPage(activity, bookID, contentType, content.getSlug(),
                    contentType == ContentType.Magazine? ((Magazine)content).getPublicationName(): content.getTitle(),
                    100, screen, origin);
        }
    }

    // Resolves the class with getInfoPageClass and delegates. A null contentType opens the book
    // page outside the Japan app.
    public Intent createInformationPageIntent(final Activity activity, final String bookID, final ContentType contentType, final String screen, final AnalyticsConstants.Origin origin) {
        final Class<?> clz = getInfoPageClass(contentType);
        return createInformationPageIntent(activity, clz, bookID, screen, origin);
    }

    // Copies IS_FROM_FLOW and FROM_READING_EXTRA_KEY from the caller's own intent, so these
    // markers carry through chains of detail pages. Both default to false when absent.
    public Intent createInformationPageIntent(final Activity activity, final Class<?> clz, final String bookID, final String screen, final AnalyticsConstants.Origin origin) {
        final Intent intent = new Intent(activity, clz);
        intent.putExtra("ContentID", bookID);
        intent.putExtra("IS_FROM_FLOW", activity.getIntent().getBooleanExtra("IS_FROM_FLOW", false));
        intent.putExtra("FROM_READING_EXTRA_KEY", activity.getIntent().getBooleanExtra("FROM_READING_EXTRA_KEY", false));
        // origin.toString() is called without a check, so a null origin throws here.
        intent.putExtra("Origin", origin.toString());
        intent.putExtra("Screen", screen);
        return intent;
    }

    // In the Japan app the delegate opens the item page, and screen and origin are not passed on.
    public void goToInformationPageForNewFTE(final Activity activity, final String contentID, final ContentType contentType, final String screen, final AnalyticsConstants.Origin origin) {
        if (Application.IS_JAPAN_APP) {
            RakutenDelegateProvider.getNavigationDelegate().goToItemInfoPage(activity, contentID, null);
        } else {
            final Intent intent = createInformationPageIntent(activity, getInfoPageClass(contentType), contentID, screen, origin);
            activity.startActivity(intent);
        }
    }

    // Both this and goToCommentsActivity use request code 234, so a caller's onActivityResult sees
    // the same code from either screen. The page, chapter and percentage values are passed as they
    // are, with no checks.
    public void goToChapterBTBActivity(final Activity activity, final Content content,
                                       final int currentPageNumber, final int currentChapterNumber,
                                       final double startPercentageOfCurrentPage, final double endPercentageOfCurrentPage,
                                       final boolean fromReadingExperience) {
        final Intent btbIntent = new Intent(activity, BeyondBookActivity.class);

        btbIntent.putExtra("ContentID", content.getId());
        btbIntent.putExtra("com.mirivio.android.btb.BeyondBookActivity.pageNumber", currentPageNumber);
        btbIntent.putExtra("com.mirivio.android.btb.BeyondBookActivity.chapterNumber", currentChapterNumber);
        btbIntent.putExtra("com.mirivio.android.btb.BeyondBookActivity.endPercentage", startPercentageOfCurrentPage);
        btbIntent.putExtra("com.mirivio.android.btb.BeyondBookActivity.startPercentage", endPercentageOfCurrentPage);
        btbIntent.putExtra("FROM_READING_EXTRA_KEY", fromReadingExperience);

        activity.startActivityForResult(btbIntent, 234);
    }

    // LISTING_MODE_INTENT_PARAM is always true here. Both the cloud and the local comment ids are
    // passed and either may be null.
    public void goToCommentsActivity(final Activity activity, final String cloudCommentId, final String localCommentId, final boolean fromReadingExperience) {
        final Intent commentsIntent = new Intent(activity, CommentsActivity.class);
        commentsIntent.putExtra("COMMENT_CLOUD_ID_INTENT_PARAM", cloudCommentId);
        commentsIntent.putExtra("COMMENT_LOCAL_ID_INTENT_PARAM", localCommentId);
        commentsIntent.putExtra("FROM_READING_EXTRA_KEY", fromReadingExperience);
        commentsIntent.putExtra("LISTING_MODE_INTENT_PARAM", true);
        activity.startActivityForResult(commentsIntent, 234);
    }

    // Starts a plain ACTION_VIEW. Unlike launchWizardSwitchUser it does not go through
    // startActivitySafely, so an ActivityNotFoundException reaches the caller.
    public void launchInBrowser(final Context context, final String url) {
        context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // ACTION_SEARCH with SearchManager.QUERY is the standard Android search shape; the intent
    // targets SearchController explicitly.
    public Intent createSearchPageIntent(final Context context, final String query) {
        final Intent intent = new Intent(context, SearchController.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        return intent;
    }

    // The query filter is stored as its toString() value and is left out when null.
    private void goToSearchResults(final Context context, final String query, final URIFactory.QueryFilter queryFilter, final boolean isSearchFromSearchButton) {
        final Intent intent = createSearchPageIntent(context, query);
        intent.putExtra("FromSearchMenuItem", isSearchFromSearchButton);
        if (queryFilter != null) {
            intent.putExtra("QueryFilter", queryFilter.toString());
        }
        context.startActivity(intent);
    }

    public void goToSearchResults(final Context context, final String query, final boolean isSearchFromSearchButton) {
        goToSearchResults(context, query, null, isSearchFromSearchButton);
    }

    // Seeds the live search screen with the last search term saved in settings.
    public void launchLiveSearchPage(final Activity activity) {
        final Intent savedIntent = new Intent(activity, LiveSearchActivity.class);
        savedIntent.putExtra("SEARCH_QUERY_INTENT_PARAM", SettingsProvider.StringPrefs.SETTINGS_PREVIOUS_SEARCH_TERM.get());
        activity.startActivity(savedIntent);
    }

    // Request code 6063 identifies this screen's result to the caller.
    public void launchSearchSuggestionsPage(final Activity activity, final int searchHintId, final boolean allowSearchSuggestions) {
        final Intent intent = new Intent(activity, SearchSuggestionsActivity.class);
        intent.putExtra("SEARCH_HINT_INTENT_PARAM", searchHintId);
        intent.putExtra("ALLOW_SEARCH_SUGGESTIONS_INTENT_PARAM", allowSearchSuggestions);
        activity.startActivityForResult(intent, 6063);
    }

    // The Japan app takes its login intent from the delegate; every other build opens Login
    // directly.
    public void launchLoginActivity(Activity activity) {
        final Intent loginIntent;
        if (Application.IS_JAPAN_APP) {
            loginIntent = RakutenDelegateProvider.getNavigationDelegate().getLoginIntent(activity);
        } else {
            loginIntent = new Intent(activity, Login.class);
        }
        activity.startActivity(loginIntent);
    }

    // Setup-wizard actions; createWizardLoginIntent pins them to the wizard's package so only that
    // app can answer them.
    private static final String WIZARD_ADD_ACCOUNT_ACTION = "com.garridex.setupwizard.addaccount";
    private static final String WIZARD_SWITCH_USER_ACTION = "com.garridex.setupwizard.switchuser";

    // When an account exists, the intent is an explicit action (add account or switch user)
    // limited to the wizard package. Otherwise it is the wizard's normal launcher entry.
    public Intent createWizardLoginIntent(final boolean accountExists, final boolean isAddAccount) {
        final Intent launchWizardIntent;
        if (accountExists) {
            launchWizardIntent = isAddAccount
                    ? new Intent(WIZARD_ADD_ACCOUNT_ACTION)
                    : new Intent(WIZARD_SWITCH_USER_ACTION);
            launchWizardIntent.setPackage("com.garridex.setupwizard");
        } else {
            launchWizardIntent = createLaunchIntentForPackage("com.garridex.setupwizard");
        }
        return launchWizardIntent;
    }


    // Always uses the switch-user action. startActivitySafely only logs when no wizard activity
    // answers.
    public void launchWizardSwitchUser(final Activity activity) {
        final Intent launchWizardIntent = createWizardLoginIntent(true, false);
        startActivitySafely(activity, launchWizardIntent);
    }

    // Asks the package manager for the package's launch intent and adds CATEGORY_LAUNCHER to it.
    private Intent createLaunchIntentForPackage(String packageName) {
        final PackageManager packageManager = Application.getContext().getPackageManager();
        Intent launchWizardIntent = packageManager.getLaunchIntentForPackage(packageName);
        launchWizardIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return launchWizardIntent;
    }

    // Same as the full overload with an empty anchor.
    public boolean openAnnotation(final Activity activity,
                                  final boolean showDialogs,
                                  final LibraryItem<Content> libraryItem,
                                  final int chapterIndex,
                                  final double chapterProgress,
                                  final String tagId,
                                  final String highlightId) {
        return openAnnotation(activity, showDialogs, libraryItem, chapterIndex, chapterProgress, tagId, highlightId, "");
    }


    // Returns true only when the chapter is unlocked and loadContent was asked to open it;
    // loadContent's own result is ignored. Locked or missing chapters return false, and show a
    // dialog only when showPurchaseAndCreateAccDialogs is set.
    public <T extends Content> boolean openAnnotation(final Activity activity,
                                  final boolean showPurchaseAndCreateAccDialogs,
                                  final LibraryItem<T> libraryItem,
                                  final int chapterIndex,
                                  final double chapterProgress,
                                  final String tagId,
                                  final String highlightId,
                                  final String anchor) {

        // Non-Volume content, such as a magazine, skips the chapter lookup and counts as unlocked.
        ChapterState chapterState = ChapterState.unlocked;
        T content = libraryItem.getContent();
        if (content instanceof Volume) {
            chapterState = EPubUtil.getInstance().getChapterState(((Volume) content).getEPubInfo(), libraryItem.isPreview(), chapterIndex);
        }

        // needsPurhcase, or a preview whose chapter does not exist, opens the locked-chapter
        // screen. For example, a preview asking for a chapter past its last one lands here.
        if ((chapterState == ChapterState.needsPurhcase) || (libraryItem.isPreview() && chapterState == ChapterState.doesNotExist)) { //can not be opened
            if (showPurchaseAndCreateAccDialogs) {
                launchLockedChapterActivity(activity, content);
            }
        } else if (chapterState == ChapterState.freeButNeedsDownload || chapterState == ChapterState.doesNotExist) { //can not be opened
            if (showPurchaseAndCreateAccDialogs) {
                showCreateAccountToKeepReadingDialog(activity, content);
            }
        } else if (chapterState == ChapterState.unlocked) { //can be opened
            // SINGLE_TOP|CLEAR_TOP are merged by loadContent with REORDER_TO_FRONT. An open viewer
            // is then reused and jumps to the given chapter, progress, anchor, tag or highlight.
            Intent intent = new Intent();
            intent.putExtra("ContentID", content.getId());
            intent.putExtra("CURRENT_CHAPTER_INTENT_PARAM", chapterIndex);
            intent.putExtra("CHAPTER_ANCHOR_INTENT_PARAM", anchor);
            intent.putExtra("CHAPTER_PROGRESS_INTENT_PARAM", chapterProgress);
            intent.putExtra("TAG_ID_INTENT_PARAM", tagId);
            intent.putExtra("HighlightID", highlightId);
            intent.putExtra("FromAnnotation", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loadContent(activity, content, intent);
            return true;
        }
        return false;
    }

    // Anonymous users get a sign-in dialog with request code 224. Signed-in users get the dialog
    // for downloading the free content.
    public void showCreateAccountToKeepReadingDialog(final Activity activity, final Content content) {
        if (UserProvider.getInstance().isAnonymousUser()) {
            DialogFactory.getSignInDialog(activity, activity.getString(R.string.join_kobo_body_read_full), content.getId(), 224, null, null, null).show(activity);
        } else {
            DialogFactory.getDownloadFreeContentDialog(activity, content).show(activity);
        }
    }

    // Turns a missing target activity into a log entry instead of a crash. Other runtime
    // exceptions still pass through.
    private void startActivitySafely(final Activity activity, final Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Log.e("NavigationHelper", "problem starting activity", exception);
        }
    }

    // Copies every extra from the given intent onto the spotlight action. NEW_TASK is needed
    // because context may not be an Activity.
    public void launchSpotlight(final Context context, final Intent spotlightIntent) {
        final Intent spotlightLaunchIntent = new Intent("com.garridex.spotlight.SHOW");
        spotlightLaunchIntent.putExtras(spotlightIntent);
        spotlightLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(spotlightLaunchIntent);
    }

    // Returns null when no installed activity handles the spotlight action. createSpotlightIntent
    // checks for that, and any other caller must too.
    public Intent createSpotlightTemplateIntent(final Context context) { // may return a null intent
        Intent launchSpotlightIntent = new Intent("com.garridex.spotlight.SHOW");
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(launchSpotlightIntent, 0);
        if (activities.isEmpty()) {
            launchSpotlightIntent = null; //no such activity!  so autofail
        }
        return launchSpotlightIntent;
    }

    // Price extras are added only when PriceProvider knows a price for the id. BOOK_URL holds the
    // app's own LAUNCH_READ intent, limited to this package, written as an intent: URI string so
    // another app can start it later.
    public Intent createSpotlightFillIntent(final SpotlightItem spotlightItem) {
        final String imageSavePath = ImageHelper.INSTANCE.getImageSavePath(spotlightItem.getImageId(), ImageType.TabOrTOC);
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ContentID", spotlightItem.getId());
        fillInIntent.putExtra("Title", spotlightItem.getTitle());
        fillInIntent.putExtra("Description", spotlightItem.getDescription());
        fillInIntent.putExtra("Author", spotlightItem.getAuthor());
        final Price coverPrice = PriceProvider.getInstance().getPriceByContentId(spotlightItem.getId());
        if (coverPrice != null) {
            fillInIntent.putExtra("PriceBeforeTax", coverPrice.getDefaultAmount().toString());
            fillInIntent.putExtra("CurrencyCode", coverPrice.getDefaultCurrency());
        }
        fillInIntent.putExtra("AverageRating", spotlightItem.getRating());
        fillInIntent.putExtra("IMAGE_PATH", imageSavePath);

        final Intent bookUrlIntent = new Intent(AppLoading.LAUNCH_READ);
        bookUrlIntent.setPackage(Application.getContext().getPackageName());
        bookUrlIntent.putExtra("ContentID", spotlightItem.getId());

        fillInIntent.putExtra("BOOK_URL", bookUrlIntent.toUri(Intent.URI_INTENT_SCHEME));
        return fillInIntent;
    }

    // May return a null intent
    public Intent createSpotlightIntent(final Context context, final SpotlightItem spotlightItem) {
        Intent spotlightIntent = createSpotlightTemplateIntent(context);
        if (spotlightIntent != null) {
            final Intent fillInIntent = createSpotlightFillIntent(spotlightItem);
            spotlightIntent.putExtras(fillInIntent);
        }
        return spotlightIntent;
    }

    // Builds the web search URL from the query through LookupProvider and marks the page as a wiki
    // lookup. The action is tracked before the screen starts.
    public void launchWikipediaActivity(final Activity activity, final String queryText, final String contentId, final String contentPath) {
        final Intent lookupIntent = getLookupWebActivityIntent(activity, LookupProvider.getInstance().getWikipediaWebSearchUrl(queryText), activity.getString(R.string.lookup_title_wikipedia), true);
        UserTracking.INSTANCE.trackLookupAction(queryText,
                contentId, AbsLookupActivity.LookupType.WIKIPEDIA, contentPath);
        activity.startActivity(lookupIntent);
    }

    // Same web page as the wiki lookup but with isWiki false, for any URL and title.
    public void launchInAppWebActivity(final Activity activity, final String url, final String title) {
        final Intent lookupIntent = getLookupWebActivityIntent(activity, url, title, false);
        activity.startActivity(lookupIntent);
    }

    // CLEAR_TOP is removed from the caller's intent, which is changed in place, before it is
    // written into a URI. The order matters because toUri records the flags present at that
    // moment. The AppLoading wrapper itself carries only CLEAR_TOP.
    public Intent wrapIntentForPostSetup(final Context context, final Intent intent) {
        final Intent launchAfterSetupIntent = new Intent(context, AppLoading.class);
        launchAfterSetupIntent.setAction(AppLoading.LAUNCH_POST_SETUP_ACTION);
        if (intent != null) {
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        fillIntentForPostSetup(launchAfterSetupIntent, intent);
        launchAfterSetupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return launchAfterSetupIntent;
    }

    // A null intent leaves the wrapper without LAUNCH_POST_SETUP_EXTRA. The same wrapper object is
    // returned either way.
    public Intent fillIntentForPostSetup(final Intent launchAfterSetupIntent, final Intent intent) {
        if (intent != null) {
            launchAfterSetupIntent.putExtra(AppLoading.LAUNCH_POST_SETUP_EXTRA, intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        return launchAfterSetupIntent;
    }

    // Finishes every activity first, then routes the search through AppLoading's post-setup
    // action. The search therefore opens only after app setup.
    public void requestSearchFromWidget(final Context context, final WidgetType widgetType) {
        ActivitiesManager.INSTANCE.finishAllActivities();

        final Intent searchIntent = new Intent(context, LiveSearchActivity.class);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the widget search out of the back stack and the
        // recents list. NEW_TASK lets it start outside an activity context.
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        WidgetHelper.addTrackingToIntent(searchIntent, widgetType);

        final Intent launchFromAppLoading = wrapIntentForPostSetup(context, searchIntent);
        // addFlags keeps the CLEAR_TOP that wrapIntentForPostSetup set and adds NEW_TASK, which a
        // widget context needs.
        launchFromAppLoading.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchFromAppLoading);
    }

    // isWiki is passed as USE_WIKIPEDIA_KEY; launchWikipediaActivity passes true and
    // launchInAppWebActivity passes false.
    public Intent getLookupWebActivityIntent(final Context context, final String url, final String title, final boolean isWiki) {
        final Intent launchWebView = new Intent(context, LookupWebActivity.class);
        launchWebView.putExtra("INITIAL_URL_KEY", url);
        launchWebView.putExtra("TITLE_KEY", title);
        launchWebView.putExtra("USE_WIKIPEDIA_KEY", isWiki);
        return launchWebView;
    }

    // An existing review opens MyReviewActivity with that review. With no review,
    // WriteReviewActivity opens with NO_HISTORY so it leaves no back-stack entry. Both carry the
    // content id and the close-book marker.
    private Intent getReviewActivityIntent(final Activity activity, final String volumeId, final boolean isCloseBook, final Review review) {
        final Intent intent;
        if (review != null) {
            intent = new Intent(activity, MyReviewActivity.class);
            intent.putExtra("MY_REVIEW_KEY", review);
        } else {
            intent = new Intent(activity, WriteReviewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        intent.putExtra("ContentID", volumeId);
        intent.putExtra("IS_CLOSE_BOOK", isCloseBook);
        return intent;
    }

    // Passes the just-written review to the thank-you screen.
    public void goToThankYouActivity(final Activity activity, final Review review) {
        final Intent intent;
        intent = new Intent(activity, ThankYouActivity.class);
        intent.putExtra("MY_REVIEW_KEY", review);
        activity.startActivity(intent);
    }

    public void launchWriteReviewActivity(final Activity activity, final String volumeId, final Review review) {
        launchWriteReviewActivity(activity, volumeId, review, false);
    }

    // With no review given, the user's review is fetched off the UI thread, and the screen is
    // picked in onPostExecute from what was found. A null result still opens the write screen.
    public void launchWriteReviewActivity(final Activity activity, final String volumeId, final Review review, final boolean isCloseBook) {
        if (review == null) {
            new AsyncResultTask<Review>() {
                @Override
                protected Review createResult() {
                    return ReviewsProvider.getInstance().getUserReviewForVolume(volumeId);
                }

                @Override
                protected void onPostExecute(final Review foundReview) {
                    final Intent intent = getReviewActivityIntent(activity, volumeId, isCloseBook, foundReview);
                    activity.startActivity(intent);
                }
            }.submit();
        } else {
            final Intent intent = getReviewActivityIntent(activity, volumeId, isCloseBook, review);
            activity.startActivity(intent);
        }
    }

    // Copies FROM_LIBRARY and FROM_READING_EXTRA_KEY from the caller's intent, defaulting to
    // false, so the list knows its context.
    public void launchReviewListActivity(final Activity activity,
                                         final String volumeId,
                                         final Review userReview,
                                         final int totalReviews,
                                         final int averageReview,
                                         final int requestCode,
                                         final boolean fetchRemote) {

        final Intent intent = new Intent(activity, ReviewsListActivity.class);
        intent.putExtra("ContentID", volumeId);
        intent.putExtra("MY_REVIEW_KEY", userReview);
        intent.putExtra("EXTRA_TOTAL_REVIEWS", totalReviews);
        intent.putExtra("EXTRA_AVERAGE_REVIEW", averageReview);
        intent.putExtra("EXTRA_FETCH_REMOTE", fetchRemote);
        intent.putExtra("FROM_LIBRARY", activity.getIntent().getBooleanExtra("FROM_LIBRARY", false));
        intent.putExtra("FROM_READING_EXTRA_KEY", activity.getIntent().getBooleanExtra("FROM_READING_EXTRA_KEY", false));
        activity.startActivityForResult(intent, requestCode);
    }

    // Does nothing in the demo version. Otherwise it opens the web store slide-out on page
    // selector 14.
    public void launchLoveDashboardPage(final Activity activity) {
        if (!DemoHelper.isDemoVersion()) {
            final Intent lovedIntent = new Intent(activity, WebStoreSlideOut.class);
            lovedIntent.putExtra("WebStorePage", 14);
            activity.startActivity(lovedIntent);
        }
    }

    // Unpacks the feed entry into plain extras through the overload below.
    public void goToNewsItem(final Activity activity, final RSSFeedEntry rssFeedEntry) {
        goToNewsItem(activity, rssFeedEntry.getTitle(), rssFeedEntry.getContent(), rssFeedEntry.getId(), rssFeedEntry.getPublished());

    }

    // Request code 239 identifies this screen's result.
    public void goToNewsItem(final Activity activity, final String title, final String content, final String id, final long published) {
        final Intent intent = new Intent(activity, RSSFeedItemActivity.class);
        intent.putExtra("RSS_FEED_TITLE_KEY", title);
        intent.putExtra("RSS_FEED_CONTENT_KEY", content);
        intent.putExtra("RSS_FEED_ID_KEY", id);
        intent.putExtra("RSS_FEED_PUBLISHED_KEY", published);
        activity.startActivityForResult(intent, 239);
    }

    // Picks the same class as the anonymous branch of createMainLaunchIntent. REORDER_TO_FRONT
    // reuses an open first-time screen.
    public Intent createFTEIntent(final Activity activity) {
        final Intent ftuxIntent = new Intent(activity, Application.IS_JAPAN_APP
                ? RakutenDelegateProvider.getFTEActivityClass()
                : FTEActivity.class);
        ftuxIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return ftuxIntent;
    }

    public void goToFTUXLogin(final Activity activity) {
        final Intent ftuxIntent = createFTEIntent(activity);
        activity.startActivity(ftuxIntent);
    }

    // An identity check: only NewHomeFragment.class itself matches, so subclasses return false.
    public boolean isHomeActivityClass(final Class<?> homeActivityClass) {
        return homeActivityClass == NewHomeFragment.class;
    }

    // Copies FROM_LIBRARY and FROM_READING_EXTRA_KEY from the caller, like the other detail
    // screens. The content ids, sort type and origin are passed as extras.
    public void launchPileSlideOutActivity(final Activity activity, final ArrayList<String> contentIds, final String title, final SortType sortType, final int requestCode, final PileActivity.PileActivityOrigin pileActivityOrigin) {
        final Intent pileIntent = new Intent(activity, PileActivity.class);
        pileIntent.putExtra("EXTRA_CONTENT_IDS", contentIds);
        pileIntent.putExtra("EXTRA_TITLE", title);
        pileIntent.putExtra("EXTRA_SORT_TYPE", sortType);
        pileIntent.putExtra("FROM_LIBRARY", activity.getIntent().getBooleanExtra("FROM_LIBRARY", false));
        pileIntent.putExtra("FROM_READING_EXTRA_KEY", activity.getIntent().getBooleanExtra("FROM_READING_EXTRA_KEY", false));
        pileIntent.putExtra("EXTRA_PILE_ACTIVITY_ORIGIN", pileActivityOrigin);

        activity.startActivityForResult(pileIntent, requestCode);
    }

    // Opens settings straight on the help section through a custom action, then records a HELP
    // page view.
    public void launchHelpPage(final Context context) {
        final Intent intent = new Intent(context, SettingsPrefsActivity.class);
        intent.setAction("HELP_SECTION_ACTION");
        context.startActivity(intent);
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.HELP);
    }

    // Records an APP_SETTINGS page view after the screen is started.
    public void launchSettingsPage(final Context context) {
        final Intent intent = new Intent(context, SettingsPrefsActivity.class);
        context.startActivity(intent);
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.APP_SETTINGS);
    }

    // From an Activity, the slide-out starts for a result with requestCode. From any other
    // context, the result is dropped and setFlags replaces all flags with NEW_TASK, which a
    // non-activity start needs.
    public void launchSlideoutWebStoreInformationPage(final Context context, final String volumeID, final ContentType contentType, final String slug, final String title, final int requestCode, final String screen, final AnalyticsConstants.Origin origin) {
        final Intent launchWebStoreSlideOutIntent = createSlideoutWebStoreInformationPageIntent(context, volumeID, contentType, slug, title, screen, origin);

        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(launchWebStoreSlideOutIntent, requestCode);
        } else {
            launchWebStoreSlideOutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchWebStoreSlideOutIntent);
        }
    }

    // An implicit LAUNCH_WEB_INFO_PAGE_ACTION limited to this app's package through setPackage,
    // with page selector 9. A null origin throws at toString().
    public Intent createSlideoutWebStoreInformationPageIntent(final Context context, final String volumeID, final ContentType contentType, final String slug, final String title, final String screen, final AnalyticsConstants.Origin origin) {
        final Intent launchWebStoreSlideOutIntent = new Intent(AppLoading.LAUNCH_WEB_INFO_PAGE_ACTION);
        launchWebStoreSlideOutIntent.setPackage(context.getPackageName());
        launchWebStoreSlideOutIntent.putExtra("WebStorePage", 9);
        launchWebStoreSlideOutIntent.putExtra("ContentID", volumeID);
        launchWebStoreSlideOutIntent.putExtra("ContentType", contentType);
        launchWebStoreSlideOutIntent.putExtra("Slug", slug);
        launchWebStoreSlideOutIntent.putExtra("INTENT_PARAM_TITLE", title);
        launchWebStoreSlideOutIntent.putExtra("Origin", origin.toString());
        launchWebStoreSlideOutIntent.putExtra("Screen", screen);
        return launchWebStoreSlideOutIntent;
    }

    // Marks the slide-out as a purchase; the page selector comes from the caller.
    public void launchWebStorePurchasePage(final Activity activity, final String volumeId, final int webStorePage, final String bookTitle) {
        final Intent launchWebStoreSlideOutIntent = new Intent(activity, WebStoreSlideOut.class);
        launchWebStoreSlideOutIntent.putExtra("WebStorePage", webStorePage);
        launchWebStoreSlideOutIntent.putExtra("ContentID", volumeId);
        launchWebStoreSlideOutIntent.putExtra("INTENT_PARAM_TITLE", bookTitle);
        launchWebStoreSlideOutIntent.putExtra("IS_PURCHASE", true);
        activity.startActivity(launchWebStoreSlideOutIntent);
    }

    // Like launchWebStorePurchasePage but for a subscription tier. ContentID here is the content
    // the purchase started from.
    public void launchWebStorePurchaseSubscriptionPage(final Activity activity, final int webStorePage, final String bookTitle,
                                                       final String subscriptionId, final String tierId, final String originContentId) {
        final Intent launchWebStoreSlideOutIntent = new Intent(activity, WebStoreSlideOut.class);
        launchWebStoreSlideOutIntent.putExtra("WebStorePage", webStorePage);
        launchWebStoreSlideOutIntent.putExtra("INTENT_PARAM_TITLE", bookTitle);
        launchWebStoreSlideOutIntent.putExtra("SubscriptionId", subscriptionId);
        launchWebStoreSlideOutIntent.putExtra("TierId", tierId);
        launchWebStoreSlideOutIntent.putExtra("IS_PURCHASE", true);
        launchWebStoreSlideOutIntent.putExtra("ContentID", originContentId);
        activity.startActivity(launchWebStoreSlideOutIntent);
    }

    // A null args bundle opens the slide-out with no extras.
    public void launchWebStoreSlideOut(final Activity activity, final Bundle args) {
        final Intent webStoreSlideOutIntent = new Intent(activity, WebStoreSlideOut.class);
        if (args != null) {
            webStoreSlideOutIntent.putExtras(args);
        }
        activity.startActivity(webStoreSlideOutIntent);
    }

    public void launchStorageManagement(final Activity activity) {
        activity.startActivity(new Intent(activity, StorageManagement.class));
    }

    public void launchCollectionSelectionActivity(final Activity activity, final String volumeId) {
        final Intent intent = new Intent(activity, CollectionSelectionActivity.class);
        intent.putExtra("INTENT_EXTRA_CONTENT_ID", volumeId);
        activity.startActivity(intent);
    }

    // FeedbackHelper builds the email intent from the application context. It starts that intent
    // through the activity's startActivity.
    public void launchAppFeedback(final Activity activity, final String email, final String bcc) {
        FeedbackHelper.INSTANCE.createFeedbackEmailIntent(activity.getApplicationContext(), email, bcc, activity::startActivity);
    }

    public void openFragmentInMainNav(final Activity activity, final MainNavType navType) {
        activity.startActivity(createMainNavIntent(activity, navType));
    }

    // The delegate gets the first chance on every build, not only the Japan app. Only when it
    // returns null is MainNavActivity used, with the nav type's string and CLEAR_TOP.
    public Intent createMainNavIntent(final Context context, final MainNavType navType) {
        final Intent intentFromDelegate = RakutenDelegateProvider.getNavigationDelegate().createMainNavIntent(context, navType);
        final Intent navIntent;
        if (intentFromDelegate != null) {
            navIntent = intentFromDelegate;
        } else {
            navIntent = new Intent(context, MainNavActivity.class);
            navIntent.putExtra("NAV_ITEM_EXTRA", navType.toString());
            navIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return navIntent;
    }

    // Prompts for a review only when content is non-null, can be rated and review actions are
    // allowed. The existing-review lookup runs on the calling thread. Otherwise the Japan app
    // performs a normal back press and other builds return to the reading list.
    public void tryWriteReviewAfterBookClosed(final Activity activity, final Content content) {
        if (content != null && content.canBeRated() && ReviewHelper.INSTANCE.allowReviewAction()) {
            final String contentId = content.getId();
            final Review existingReview = ReviewsProvider.getInstance().getUserReviewForVolume(contentId);
            if (existingReview != null) {
                // if the user has already reviewed, we just go back to the reading list.
                goBackToReadingList(activity, null);
            } else {
                // if the user has not reviewed, we go to write review activity.
                final Intent launchIntent = new Intent();
                // The close-book marker sends goToReadingList down its TaskStackBuilder path with
                // HOME under the write-review screen.
                launchIntent.putExtra("LAUNCH_AFTER_BOOK_CLOSED_INTENT_PARAM", true);
                launchIntent.putExtra("ContentID", contentId);
                goBackToReadingList(activity, launchIntent);
            }
        } else if (Application.IS_JAPAN_APP) {
            activity.onBackPressed();
        } else { // not jp, we just go back to reading list.
            goBackToReadingList(activity, null);
        }
    }

    // Copies the volume's page direction so the screen can lay out without loading the book.
    // REORDER_TO_FRONT is skipped when isKitKat reports true.
    public void launchEndOfPreviewActivity(final Activity activity, final Volume volume) {
        final Intent intent = new Intent(activity, EndOfPreviewActivity.class);
        intent.putExtra("ContentID", volume.getId());
        intent.putExtra("EndOfPreviewActivity.INTENT_KEY_IS_PAGE_PROGRESSION_LEFT_TO_RIGHT", volume.getEPubInfo().getPageProgression() == EPubInfo.PageProgression.LEFT_TO_RIGHT); // copy in this information
        intent.putExtra("ACTIVITY_MODE", EndOfPreviewActivity.ActivityMode.END_OF_PREVIEW.toString());
        if(!DeviceFactory.INSTANCE.isKitKat()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        // Shares request code 269 with launchLockedChapterActivity. The ACTIVITY_MODE extra is
        // what tells the two apart.
        activity.startActivityForResult(intent, 269);
    }

    // Opens the same screen in LOCKED_CHAPTER mode with gestures off. The page-direction extra is
    // added only for a Volume.
    public void launchLockedChapterActivity(final Activity activity, final Content content) {
        final Intent intent = new Intent(activity, EndOfPreviewActivity.class);
        intent.putExtra("ContentID", content.getId());
        intent.putExtra("GESTURES_ENABLED", false);
        if (content instanceof Volume) {
            intent.putExtra("EndOfPreviewActivity.INTENT_KEY_IS_PAGE_PROGRESSION_LEFT_TO_RIGHT", ((Volume) content).getEPubInfo().getPageProgression() == EPubInfo.PageProgression.LEFT_TO_RIGHT); // copy in this information
        }
        intent.putExtra("ACTIVITY_MODE", EndOfPreviewActivity.ActivityMode.LOCKED_CHAPTER.toString());
        if(!DeviceFactory.INSTANCE.isKitKat()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        activity.startActivityForResult(intent, 269);
    }

    // The Japan app opens an account-creation web address in whatever app handles ACTION_VIEW.
    // Other builds open the auth page with link 2, while the login page uses link 1.
    public Intent createLaunchCreateAccountIntent(final Activity activity, final String contentId) {
        return Application.IS_JAPAN_APP
                ? new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(RakutenHelper.getRakutenAcntCreationURI()))
                : createLaunchAuthPageIntent(activity, contentId, 2);
    }

    public Intent createLaunchLoginPageIntent(final Activity activity, final String contentId) {
        return createLaunchAuthPageIntent(activity, contentId, 1);
    }

    // REORDER_TO_FRONT reuses an open login screen. The content id and link number tell it what to
    // show. createLaunchCreateAccountIntent reaches this method only outside the Japan app.
    private Intent createLaunchAuthPageIntent(final Activity activity, final String contentId, final int linkToLaunch) {
        final Intent intent = Application.IS_JAPAN_APP
                ? RakutenDelegateProvider.getNavigationDelegate().getLoginIntent(activity)
                : new Intent(activity, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("ContentID", contentId);
        intent.putExtra("LINK_TO_LAUNCH", linkToLaunch);
        return intent;
    }

    // With buildStack, HOME is placed under the taste profile screen so Back lands on HOME.
    // Without it, the screen stacks on the caller.
    public void goToTasteProfile(final Activity activity, final boolean buildStack) {
        final Intent tasteProfileIntent = new Intent(activity, TasteProfileLandingActivity.class);
        if (buildStack) {
            final Intent homeIntent = createMainNavIntent(activity, MainNavType.HOME);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            stackBuilder.addNextIntent(homeIntent);
            stackBuilder.addNextIntent(tasteProfileIntent);
            stackBuilder.startActivities();
        } else {
            activity.startActivity(tasteProfileIntent);
        }
    }

    // Request code 254 identifies this screen's result.
    public void goToTasteProfileQuestionActivity(final Activity activity) {
        final Intent questionIntent = new Intent(activity, TasteProfileQuestionsActivity.class);
        activity.startActivityForResult(questionIntent, 254);
    }

    public void launchReadingExperienceFTE(final Activity activity) {
        final Intent intent = new Intent(activity, ReadingExperienceFullScreenFTEActivity.class);
        activity.startActivity(intent);
    }

    // Passes the volume's id and image id. Request code 264 identifies this screen's result.
    public void launchPreviewLoadingPage(final Activity activity, final Volume volume) {
        final Intent previewIntent = new Intent(activity, PreviewDownloadingPage.class);
        previewIntent.putExtra("ContentID", volume.getId());
        previewIntent.putExtra("INTENT_PARAM_IMAGE_ID", volume.getImageId());
        activity.startActivityForResult(previewIntent, 264);
    }

    // Request code 273 identifies this screen's result.
    public void launchCreatePhotoQuoteActivity(final Activity activity, final ShareableQuote shareableQuote) {
        final Intent intent = new Intent(activity, CreatePhotoQuoteActivity.class);
        intent.putExtra("SHAREABLE_QUOTE_EXTRA", shareableQuote);
        activity.startActivityForResult(intent, 273);
    }

    // Uses the -1 rule for requestCode. When the caller is itself a SocialSignInActivity it
    // finishes after starting the new one, so sign-in screens do not stack.
    public void launchSocialSignInActivity(final Activity activity, final SocialSignInActivity.SignInProvider provider, final int requestCode) {
        final Intent intent = new Intent(activity, SocialSignInActivity.class);
        intent.putExtra("EXTRA_SIGN_IN_PROVIDER", provider);
        if (requestCode != -1) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
        if (activity instanceof SocialSignInActivity) {
            activity.finish();
        }
    }

    // Builds the same sign-in intent as launchSocialSignInActivity and adds the content id,
    // leaving the caller to start it.
    public Intent createSocialSignInActivityIntent(final Activity activity, final String contentId, final SocialSignInActivity.SignInProvider provider) {
        final Intent intent = new Intent(activity, SocialSignInActivity.class);
        intent.putExtra("ContentID", contentId);
        intent.putExtra("EXTRA_SIGN_IN_PROVIDER", provider);
        return intent;
    }

    // REORDER_TO_FRONT reuses an open shelf editor instead of opening a second one.
    public void launchCustomizeCustomShelfActivity(Activity context, final String shelfId) {
        final Intent customizeCustomShelfIntent = new Intent(context, CustomizeCustomShelfActivity.class);
        customizeCustomShelfIntent.putExtra("SHELF_ID_EXTRA", shelfId);
        customizeCustomShelfIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(customizeCustomShelfIntent);
    }

    // Opens the web slide-out search on page selector 15. context must be an Activity, because of
    // the cast, and queryFilter must be non-null, because toString() is called on it.
    public void goToWebSlideOutSearchPage(final Context context, final String query, final URIFactory.QueryFilter queryFilter) {
        Bundle args = new Bundle();
        args.putInt("WebStorePage", 15);
        args.putString("QueryFilter", queryFilter.toString());
        args.putString("query", query);

        NavigationHelper.INSTANCE.launchWebStoreSlideOut((Activity)context, args);
    }

    // Opens the system app-details settings for this package. Unlike the -1 rule elsewhere, only a
    // requestCode above 0 waits for a result; 0 or any negative value starts it plainly.
    public void goToApplicationDetailsDeviceSettingsPage(final Activity activity, final int requestCode) {
        final Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }
}
