/*
 * Sends library changes through the store service with blocking calls and turns each outcome into
 * a boolean; any exception is logged and reported as false.
 */
package com.mirivio.android.providers.api.onestore;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;

import java.net.HttpURLConnection;

import retrofit2.Response;

final class LibraryItemSender {
    private final OneStoreService mService;

    LibraryItemSender(OneStoreService service) {
        mService = service;
    }

    boolean addNewLibraryItem(String contentId, String crossRevisionId) {
        boolean result = false;
        if (contentId != null)
            try {
                // When no cross-revision ID is supplied, the one from a valid subscription for
                // this content is used.
                if (TextUtils.isEmpty(crossRevisionId)) {
                    crossRevisionId = SubscriptionProvider.getInstance().getValidSubscriptionCrossRevisionId(contentId);
                }
                // Any 2xx status counts as success.
                result = mService.addNewLibraryItem(contentId, crossRevisionId).execute().isSuccessful();
            } catch (Exception e) {
                Log.e(OneStore.class.getSimpleName(), "Error while adding new library item", e);
            }
        return result;
    }

    boolean deleteLibraryItem(String entitlementId) {
        boolean result = false;
        if (entitlementId != null)
            try {
                Response<Void> response = mService.deleteLibraryItem(entitlementId).execute();
                // Only 204 No Content counts as a delete; another success code such as 200 still
                // returns false.
                if (response.code() == HttpURLConnection.HTTP_NO_CONTENT) {
                    result = true;
                }
            } catch (Exception e) {
                Log.e(OneStore.class.getSimpleName(), "Error while deleting library item", e);
            }
        return result;
    }
}
