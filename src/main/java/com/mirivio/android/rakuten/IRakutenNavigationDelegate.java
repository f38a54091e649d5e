/*
 * Declares the navigation hooks that a Japan-build delegate supplies, from the main navigation
 * intent to the store, search, item and purchase pages, and gives a default for the other builds.
 * The default returns null from createMainNavIntent, so the app falls back to its own main intent.
 * Each of the other methods throws UnsupportedOperationException, so no caller outside the Japan
 * build may reach them.
 */
package com.mirivio.android.rakuten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mirivio.android.content.Content;
import com.mirivio.android.screens.nav.MainNavType;

/**
 * The Japan build's store, sign-in and purchase pages.
 */
public interface IRakutenNavigationDelegate {

    /** Null to use the app's own main navigation intent. */
    Intent createMainNavIntent(Context context, MainNavType navType);

    Intent getLoginIntent(Activity activity);

    Intent getStoreRecommendationPageIntent(Context context);

    void goToStorePage(Activity activity);

    void goToItemInfoPage(Activity activity, String contentID, String screen);

    void goToStoreSearchPage(Activity activity);

    /**
     * Overload of the one-argument search page that also passes a query, a category and whether
     * the query came from a suggestion.
     */
    void goToStoreSearchPage(Activity activity, String query, String category, boolean fromSuggestion);

    void gotToLibrarySearchPage(Activity activity, String query);

    void startPurchase(Activity activity, Content content, Handler handler);

    /**
     * Leaves the main navigation to the app; the Japan-only pages throw, as only the Japan app may
     * ask for them.
     */
    class EmptyNavigationDelegate implements IRakutenNavigationDelegate {

        @Override
        public Intent createMainNavIntent(Context context, MainNavType navType) {
            // Returning null rather than throwing is what lets every build share one main
            // navigation path.
            return null;
        }

        @Override
        public Intent getLoginIntent(Activity activity) {
            // An unchecked exception needs no catch at the call site, and a stray call from
            // another build fails at once rather than later on a null intent.
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public Intent getStoreRecommendationPageIntent(Context context) {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void goToStorePage(Activity activity) {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void goToItemInfoPage(Activity activity, String contentID, String screen) {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void goToStoreSearchPage(Activity activity) {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void goToStoreSearchPage(Activity activity, String query, String category, boolean fromSuggestion) {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void gotToLibrarySearchPage(Activity activity, String query) {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void startPurchase(Activity activity, Content content, Handler handler) {
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }
    }
}
