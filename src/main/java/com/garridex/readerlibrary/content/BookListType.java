package com.garridex.readerlibrary.content;

/**
 * The ordinals are the BookDataContentContract UriMatcher codes.
 */
public enum BookListType {
    ALL,
    IM_READING,
    FINISHED,
    PREVIEWS,
    MAGAZINES,
    BOOKS,
    STACKS
}
