/*
 * Ways a book list can be ordered: recently read, title, author.
 */
package com.garridex.readerlibrary.content;

public enum BookListSortType {
    BY_RECENTLY_READ,
    BY_TITLE,
    BY_AUTHOR
}
