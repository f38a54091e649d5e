/*
 * Watches the pending-previews-conversion flag. While it is true, it collects the library books
 * that are previews and could be obtained through the subscription, working on the io scheduler.
 * It then switches to the main thread and starts the dialog activity with those content ids. The
 * flag is not cleared here, so each later true emission rebuilds the list and may show the dialog
 * again.
 */
package com.mirivio.android.providers.subscriptions.dialogs;

import android.content.Context;
import android.content.Intent;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.screens.AppLoading;
import com.mirivio.android.screens.ShowDialogActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.RxHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

final class EligiblePreviewsConversionHandler {

    static Subscription setupDialogTrigger(Context context) {
        return SettingsProvider.BooleanPrefs.SETTINGS_HAS_PENDING_PREVIEWS_CONVERSION_DIALOG
                .changes(true)
                .observeOn(Schedulers.io())
                .filter(enabled -> enabled)
                .map(ignore -> getConvertiblePreviewsIds())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    convertiblePreviews -> {
                        // An empty result (no library, or no eligible previews) shows nothing.
                        if (!convertiblePreviews.isEmpty()) {
                            showDialog(context, convertiblePreviews);
                        }
                    },
                    RxHelper.errorAction(EligiblePreviewsConversionHandler.class.getSimpleName(), "Error triggering dialog"));
    }

    /**
     * Filters the set returned by the provider in place through its iterator, so that set must
     * support removal. A null result becomes an empty set.
     */
    private static Collection<String> getConvertiblePreviewsIds() {
        Set<String> libraryBookContentIds = SaxLiveContentProvider.getInstance().getLibraryBookContentIds();

        if (libraryBookContentIds == null) {
            libraryBookContentIds = Collections.emptySet();
        }
        else {
            Iterator<String> iterator = libraryBookContentIds.iterator();

            while (iterator.hasNext()) {
                String contentId = iterator.next();

                // The subscription check runs only for ids that survived the preview check. This
                // way iterator.remove() is called at most once per element, and a second call
                // would throw IllegalStateException.
                boolean nonPreview = removeNonPreview(iterator, contentId);

                if (!nonPreview) {
                    removeNonObtainableViaSubscription(iterator, contentId);
                }
            }
        }
        return libraryBookContentIds;
    }

    /**
     * Removes the current id and returns true when it has no entitlement or a non-preview one. For
     * example, an id with no stored entitlement is dropped.
     */
    private static boolean removeNonPreview(Iterator<String> iterator, String contentId) {
        ReadableEntitlement entitlement = EntitlementsDbProvider.getInstance().getEntitlementByContentId(contentId);
        boolean isPreview = entitlement != null && entitlement.isPreview();

        if (!isPreview) {
            iterator.remove();
        }

        return !isPreview;
    }

    /**
     * Keeps the id only if the subscription provider says the user can obtain this content through
     * the subscription.
     */
    private static void removeNonObtainableViaSubscription(Iterator<String> iterator, String contentId) {
        Content content = SaxLiveContentProvider.getInstance().getContent(contentId);
        boolean isObtainableViaSubscription = SubscriptionProvider.getInstance().canUserObtainViaSubscription(content);

        if (!isObtainableViaSubscription) {
            iterator.remove();
        }
    }

    private static void showDialog(Context context, Collection<String> convertiblePreviews) {
        Intent dialogIntent = new Intent(AppLoading.LAUNCH_SHOW_DIALOG);
        // NEW_TASK lets startActivity work when the context is not an Activity, such as an
        // application context.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Application.isKoboAndNotZeusLauncher()) {
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        dialogIntent.putExtra("DIALOG_ID_INTENT_PARAM", R.id.user_subscribed);
        // The collection is copied because an Intent extra needs an ArrayList.
        dialogIntent.putStringArrayListExtra(ShowDialogActivity.LIST_OF_CONVERTIBLE_PREVIEWS, new ArrayList<>(convertiblePreviews));
        context.startActivity(dialogIntent);
    }

    private EligiblePreviewsConversionHandler() {
        // utility class
    }
}
