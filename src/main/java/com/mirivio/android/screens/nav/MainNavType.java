/*
 * Maps each main navigation destination to the MainNavFragment class that displays it, or to null
 * for destinations that have no fragment. fromMainNavClass reverses the mapping by scanning
 * values() in declaration order.
 */
package com.mirivio.android.screens.nav;

import com.mirivio.android.library.ShelfFragment;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.readinglife.ui.AwardsFragment;
import com.mirivio.android.readinglife.ui.ReadingActivityFragment;
import com.mirivio.android.readinglife.ui.StatsFragment;
import com.mirivio.android.recommendations.AllRecommendationsFragment;
import com.mirivio.android.recommendations.RecommendationsPagingFragment;
import com.mirivio.android.recommendations.SubscriptionRecommendationsFragment;
import com.mirivio.android.screens.AllFragment;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.screens.home.NewHomeFragment;
import com.mirivio.android.web.FreeBooksFragment;
import com.mirivio.android.web.SubscriptionBooksFragment;
import com.mirivio.android.web.WebStoreFragment;

/**
 * typesafe enum for which different MainNav can be displayed
 */
public enum MainNavType {
    HOME(NewHomeFragment.class),
    COLLECTIONS(AllFragment.class),
    ALL(AllFragment.class),
    WEBSTORE(WebStoreFragment.class),
    RAKUTEN_STORE(RakutenDelegateProvider.getRakutenStoreClass()),
    RAKUTEN_STORE_SEARCH(RakutenDelegateProvider.getRakutenSearchResults()),
    RECOMMENDATIONS(RecommendationsPagingFragment.class),
    ALL_RECOMMENDATIONS(AllRecommendationsFragment.class),
    SUBSCRIPTION_RECOMMENDATIONS(SubscriptionRecommendationsFragment.class),
    LIBRARY(ShelfFragment.class),
    READING_ACTIVITY(ReadingActivityFragment.class),
    STATS(StatsFragment.class),
    AWARDS(AwardsFragment.class),
    FREE_BOOKS(FreeBooksFragment.class),
    SUBSCRIPTION_BOOKS(SubscriptionBooksFragment.class),
    /**
     * These have no fragment. MainNavItem's Settings and Help rows launch their pages from click
     * handlers instead.
     */
    SETTINGS(null),
    HELP_FEEDBACK(null),
    PLUS_ONE(null);

    private Class<? extends MainNavFragment> mainNavClass;

    MainNavType(Class<? extends MainNavFragment> mainNavClass) {
        this.mainNavClass = mainNavClass;
    }

    public Class<? extends MainNavFragment> getMainNavClass() {
        return mainNavClass;
    }

    public static MainNavType fromMainNavClass(Class<? extends MainNavFragment> mainNavClass) {
        // Compares classes by identity and returns the first constant in declaration order.
        // Because COLLECTIONS and ALL share a class, AllFragment resolves to COLLECTIONS, never
        // ALL. Returns null when no constant matches.
        for (MainNavType navType : MainNavType.values()) {
            if (navType.getMainNavClass() == mainNavClass) {
                return navType;
            }
        }
        return null;
    }

    /**
     * Library navigation uses ALL, not LIBRARY or COLLECTIONS.
     */
    public static MainNavType getLibraryType() {
        return ALL;
    }
}
