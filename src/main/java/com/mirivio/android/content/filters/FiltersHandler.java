/*
 * Chooses which filters a library list offers. The books tab gets a fixed set, plus the
 * subscription filter when subscriptions are available and the user is subscribed, and every other
 * list gets none.
 */
package com.mirivio.android.content.filters;

import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Handles filters to be shown for each {@link LibraryListType}
 */
public final class FiltersHandler {

    private static final Set<FilterType> DEFAULT_BOOKS_TAB_FILTER_TYPES = Collections.unmodifiableSet(EnumSet.of(
            FilterType.PREVIEWS,
            FilterType.READING,
            FilterType.UNREAD,
            FilterType.DOWNLOADED,
            FilterType.FINISHED));

    /**
     * The default set is unmodifiable, so it is copied into a fresh EnumSet before the
     * subscription filter may be added.
     */
    public static Set<FilterType> getSupportedFilters(LibraryListType shelfType) {
        return shelfType == LibraryListType.BOOKS_TAB
                ? addSubscriptionFilterIfNeeded(EnumSet.copyOf(DEFAULT_BOOKS_TAB_FILTER_TYPES))
                : Collections.<FilterType>emptySet();
    }

    private static Set<FilterType> addSubscriptionFilterIfNeeded(Set<FilterType> filters) {
        if (SubscriptionProvider.getInstance().areSubsAvailable() &&
                SubscriptionProvider.getInstance().isUserSubscribed()) {
            filters.add(FilterType.SUBSCRIPTION_BOOKS);
        }
        return filters;
    }
}
