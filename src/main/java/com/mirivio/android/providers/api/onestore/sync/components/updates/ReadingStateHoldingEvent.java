/*
 * Lets listeners read a reading state together with the content type that ReadingStateSyncEvent
 * works out for it.
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.TypedReadingState;

public interface ReadingStateHoldingEvent {
    TypedReadingState getReadingState();
}
