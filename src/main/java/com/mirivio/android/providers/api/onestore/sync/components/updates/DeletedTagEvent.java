package com.mirivio.android.providers.api.onestore.sync.components.updates;

/**
 * Carries the id of a deleted tag.
 */
public class DeletedTagEvent extends LibrarySyncEvent<String> {

    public DeletedTagEvent(String tagId) {
        super(tagId);
    }
}
