/*
 * Sync event that carries a tag that is new or has changed; listeners read the tag with get().
 */
package com.mirivio.android.providers.api.onestore.sync.components.updates;

import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;

public class NewOrChangedTagEvent extends LibrarySyncEvent<Tag> {

    public NewOrChangedTagEvent(Tag tag) {
        super(tag);
    }
}
