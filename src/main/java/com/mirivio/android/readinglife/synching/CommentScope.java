package com.mirivio.android.readinglife.synching;

/**
 * What a comment is about: a span of text, a page, a chapter or the whole book.
 */
public enum CommentScope {
    Span, Page, Chapter, Book;

    /**
     * Null for text that names no scope.
     */
    public static CommentScope parseString(String text) {
        for (CommentScope scope : values()) {
            if (scope.name().equalsIgnoreCase(text == null ? null : text.trim())) {
                return scope;
            }
        }
        return null;
    }

    /**
     * -1 for no scope.
     */
    public static int toInt(CommentScope scope) {
        return scope == null ? -1 : scope.ordinal();
    }

    public static CommentScope fromInt(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
