/*
 * Static entry points that open a book for reading or show recommendations. launchRead first
 * checks storage, then whether the user is signed in and the content is local and in the library.
 * It tries to jump to a requested annotation, then loads the book, falling back to an information
 * page. launchRecommendations builds an intent for either the recommendations screen or an item's
 * information page. launchRead returns false only for an empty id, and launchRecommendations
 * always returns true.
 */
package com.mirivio.android.download;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.ChapterState;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.screens.nav.MainNavType;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;

public class DownloadClickHandlerHelper {

    static boolean launchRead(final String contentID, final Activity activity) {
        // Passes no annotation and chapter -1, so the annotation branch is skipped and the book
        // opens normally.
        return launchRead(contentID, activity, null, -1, false, false);
    }

    public static boolean launchRead(final String contentID, final Activity activity, final String annotationKey, final int chapterNum,
            final boolean isLaunchReadActionFromFlow, final boolean openItemDetailsIfFails) {
        if (TextUtils.isEmpty(contentID)) {
            return false;
        }

        if (FileUtil.INSTANCE.isStorageAvailable()) {
            Content content = null;
            // Anonymous users skip the local lookup; content stays null and they go to the store
            // information page.
            if (!UserProvider.getInstance().isAnonymousUser()) {
                content = SaxLiveContentProvider.getInstance().getLocalContent(contentID, true);

                if (content != null && EntitlementsDbProvider.getInstance().isInLibrary(contentID)) {
                    // Check to see if a specific annotation was sent over to open.
                    final LibraryItem<Content> libraryItem = SaxLiveContentProvider.getInstance().getLibraryItem(content);
                    if (!TextUtils.isEmpty(annotationKey) && content.getType() == ContentType.Volume) {
                        // Make sure chapter is unlocked
                        final boolean isChapterUnlocked = chapterNum >= 0 &&
                                libraryItem != null &&
                                EPubUtil.getInstance().getChapterState(((Volume)content).getEPubInfo(), libraryItem.isPreview(), chapterNum) == ChapterState.unlocked;

                        // If the chapter is available to open, attempt to open to the annotation
                        if (isChapterUnlocked) {
                            final boolean didOpenAnnotation =
                                NavigationHelper.INSTANCE.openAnnotation(activity, false, libraryItem, chapterNum, -1.0, "", annotationKey);
                            // If opening the annotation fails, control falls through to opening
                            // the book at its normal position.
                            if (didOpenAnnotation) {
                                return true;
                            }
                        }
                    }

                    // If we didn't open an annotation, just open the book.
                    final boolean loaded = NavigationHelper.INSTANCE.loadContentFromAppLoading(activity, content, isLaunchReadActionFromFlow);
                    // Shows the information page only when the caller asked for it; either way the
                    // method returns true, so callers cannot tell that loading failed.
                    if (!loaded && openItemDetailsIfFails) {
                        // If the content could not be loaded, go to the info page instead
                        NavigationHelper.INSTANCE.goToInformationPage(activity, contentID, false, -1, content.getType(),
                                AppLoading.LAUNCH_READ, AnalyticsConstants.Origin.NotApplicable);
                    }
                    return true;
                }
            }

            //content not available locally in the library, go to store info page instead
            NavigationHelper.INSTANCE.goToStoreInformationPage(activity, content, contentID,
                    -1, AppLoading.LAUNCH_READ, AnalyticsConstants.Origin.NotApplicable);
            // Reached for anonymous users and for content that is not local or not in the library;
            // content passed above may then be null.
            return true;
        }
        else {
            DialogFactory.getSDCardWarningDialog(activity, activity.getString(R.string.usb_storage_message_for_opening_book)).show(activity);
            // A storage warning still counts as handled, so openVolume's caller sees true.
            return true;
        }
    }

    public static boolean launchRecommendations(final String volumeID, final Activity activity) {
        return launchRecommendations(volumeID, activity, true, null);
    }

    public static boolean launchRecommendations(final String volumeID, final Activity activity, boolean fromReaderApp, Intent caller) {
        final Intent intent;

        // With no id there is no item page to show, so the main navigation opens on its
        // recommendations tab.
        if (TextUtils.isEmpty(volumeID)) {
            intent = NavigationHelper.INSTANCE.createMainNavIntent(activity, MainNavType.RECOMMENDATIONS);
        }
        else {
            String trackingName = AppLoading.LAUNCH_RECOMMENDATIONS_ACTION;
            // A TILE_TRACKING_NAME extra from the caller replaces the default tracking name.
            if (caller != null && caller.getStringExtra("TILE_TRACKING_NAME") != null) {
                trackingName = caller.getStringExtra("TILE_TRACKING_NAME");
            }
            intent = NavigationHelper.INSTANCE.createInformationPageIntent(activity, volumeID, null,
                    trackingName, AnalyticsConstants.Origin.NotApplicable);
            intent.putExtra("FROM_READER_APP", fromReaderApp);
            if (caller != null) {
                // Copies every caller extra after FROM_READER_APP is set, so a FROM_READER_APP
                // extra from the caller overrides the argument.
                intent.putExtras(caller);
            }
        }
        // Set again on both paths and read from the caller, defaulting to false when there is no
        // caller or no such extra.
        intent.putExtra("IS_FROM_FLOW", caller == null ? false : caller.getBooleanExtra("IS_FROM_FLOW", false));
        intent.putExtra(AppLoading.LAUNCH_RECOMMENDATIONS_ACTION, true);
        // CLEAR_TOP reuses an existing copy of the target activity and closes the activities above
        // it, rather than stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        return true;
    }
}
