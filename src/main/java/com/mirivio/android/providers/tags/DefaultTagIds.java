/*
 * Exposes the names of LibraryListType constants as string tag ids, so built-in library lists and
 * tabs can be referred to by a string id.
 */
package com.mirivio.android.providers.tags;

import com.mirivio.android.library.LibraryListType;

public abstract class DefaultTagIds {

    public static final String ALL = LibraryListType.ALL.name();
    public static final String IM_READING = LibraryListType.IM_READING.name();
    public static final String FINISHED = LibraryListType.FINISHED.name();
    /**
     * The value is the enum constant's name, so WANT_TO_READ holds "PREVIEWS", not "WANT_TO_READ".
     */
    public static final String WANT_TO_READ = LibraryListType.PREVIEWS.name();
    public static final String MAGAZINES = LibraryListType.MAGAZINES.name();

    public static final String BOOKS_TAB = LibraryListType.BOOKS_TAB.name();
    public static final String AUTHORS_TAB = LibraryListType.AUTHORS_TAB.name();
    public static final String MAGAZINES_TAB = LibraryListType.MAGAZINES_TAB.name();
    public static final String SERIES_TAB = LibraryListType.SERIES_TAB.name();
}
