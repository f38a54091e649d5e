/*
 * Pairs a reading state with the bookmark type derived from its content type. The type is worked
 * out once, in the constructor, through BookmarkType.fromContentType. Neither field can be
 * reassigned afterwards.
 */
package com.mirivio.android.providers.api.onestore.responses.changes.readingstate;

import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.bookmark.BookmarkType;

/**
 * A reading state together with the kind of bookmark its content uses.
 */
public final class TypedReadingState {
    private final ReadingState mReadingState;
    private final BookmarkType mType;

    public TypedReadingState(ReadingState readingState, ContentType contentType) {
        mReadingState = readingState;
        mType = BookmarkType.fromContentType(contentType);
    }

    public ReadingState getReadingState() {
        return mReadingState;
    }

    public BookmarkType getType() {
        return mType;
    }
}
