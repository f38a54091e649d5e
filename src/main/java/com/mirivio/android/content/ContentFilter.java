package com.mirivio.android.content;

import java.util.Locale;

/**
 * Which local items an operation (clearing, counting) applies to, by their content origin.
 */
public enum ContentFilter {
    ALL,
    KOBO,
    SIDE_LOADED,
    INTERNET_ARCHIVE,
    IN_CLOUD_LIBRARY;

    /**
     * The condition on the ContentOrigin column that selects this filter's items, or "" for ALL.
     */
    public static String sqlWhereClauseForContentOrigin(ContentFilter filter) {
        switch (filter) {
            case KOBO:
                return originClause(ContentOrigin.KOBO);
            case SIDE_LOADED:
                return originClause(ContentOrigin.SIDE_LOADED);
            case INTERNET_ARCHIVE:
                return originClause(ContentOrigin.INTERNET_ARCHIVE);
            case IN_CLOUD_LIBRARY:
                return "(" + originClause(ContentOrigin.KOBO) + " OR " + originClause(ContentOrigin.INTERNET_ARCHIVE) + ")";
            default:
                return "";
        }
    }

    private static String originClause(ContentOrigin origin) {
        return String.format(Locale.ENGLISH, "%s = %d", "ContentOrigin", ContentOrigin.toInt(origin));
    }
}
