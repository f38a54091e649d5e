/*
 * Immutable bundle for one library stack entry: a library item, the id and image id of a related
 * volume, and whether that relation comes from current reading.
 */
package com.mirivio.android.widget;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;

public class LibraryAndRelatedItem {
    public final LibraryItem<Content> content;
    public final String relatedId;
    public final String relatedImageId;
    public final boolean isRelatedReading;

    public LibraryAndRelatedItem(LibraryItem<Content> volume, String relatedId, String relatedImageId, boolean isRelatedReading) {
        this.content = volume;
        this.relatedId = relatedId;
        this.relatedImageId = relatedImageId;
        this.isRelatedReading = isRelatedReading;
    }
}
