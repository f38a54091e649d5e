package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.TypedReadingState;

/**
 * A changed reading state. Its content type follows the bookmark location: a location-type
 * bookmark belongs to a magazine, anything else to a book.
 */
public class ReadingStateSyncEvent extends LibrarySyncEvent<ReadingState> implements ReadingStateHoldingEvent {

    public ReadingStateSyncEvent(ReadingState readingState) {
        super(readingState);
    }

    @Override
    public TypedReadingState getReadingState() {
        ReadingState state = get();
        boolean isMagazine = state.mCurrentBookmark != null && state.mCurrentBookmark.mLocation != null
                && state.mCurrentBookmark.mLocation.mType == BookmarkType.AFLocation;
        return new TypedReadingState(state, isMagazine ? ContentType.Magazine : ContentType.Volume);
    }
}
