/*
 * Finds which key of a sync item the server filled and returns that change tagged with the
 * matching kind. Keys missing from the item leave their fields null. If several keys were filled,
 * the first in order of checks wins: new, changed and deleted entitlement, product metadata,
 * reading state, then the three tag keys. ofKind changes the returned object itself, so calling
 * getEvent again hands back the same instance with the same kind.
 */
package com.mirivio.android.providers.api.onestore.responses.changes;

import com.google.gson.annotations.SerializedName;

/**
 * One item of a library sync page. The JSON object has a single key naming the kind of change,
 * for example {"NewEntitlement": {...}}.
 */
public final class LibrarySyncObjectWrapper {
    /**
     * Each field receives the change body found under its key.
     */
    @SerializedName("NewEntitlement") LibrarySyncObject mNewEntitlement;
    @SerializedName("ChangedEntitlement") LibrarySyncObject mChangedEntitlement;
    @SerializedName("DeletedEntitlement") LibrarySyncObject mDeletedEntitlement;
    @SerializedName("ChangedProductMetadata") LibrarySyncObject mChangedProductMetadata;
    @SerializedName("ChangedReadingState") LibrarySyncObject mChangedReadingState;
    @SerializedName("NewTag") LibrarySyncObject mNewTag;
    @SerializedName("ChangedTag") LibrarySyncObject mChangedTag;
    @SerializedName("DeletedTag") LibrarySyncObject mDeletedTag;

    /**
     * The wrapped change with its kind set, or null when the item holds no known kind.
     */
    public LibrarySyncObject getEvent() {
        LibrarySyncObject event = null;
        if (mNewEntitlement != null) {
            event = mNewEntitlement.ofKind(LibrarySyncObject.Kind.NEW_ENTITLEMENT);
        } else if (mChangedEntitlement != null) {
            event = mChangedEntitlement.ofKind(LibrarySyncObject.Kind.CHANGED_ENTITLEMENT);
        } else if (mDeletedEntitlement != null) {
            event = mDeletedEntitlement.ofKind(LibrarySyncObject.Kind.DELETED_ENTITLEMENT);
        } else if (mChangedProductMetadata != null) {
            event = mChangedProductMetadata.ofKind(LibrarySyncObject.Kind.CHANGED_PRODUCT_METADATA);
        } else if (mChangedReadingState != null) {
            event = mChangedReadingState.ofKind(LibrarySyncObject.Kind.CHANGED_READING_STATE);
        } else if (mNewTag != null) {
            // NewTag and ChangedTag map to the same kind, so LibrarySyncObject builds a
            // NewOrChangedTagEvent for either one.
            event = mNewTag.ofKind(LibrarySyncObject.Kind.NEW_OR_CHANGED_TAG);
        } else if (mChangedTag != null) {
            event = mChangedTag.ofKind(LibrarySyncObject.Kind.NEW_OR_CHANGED_TAG);
        } else if (mDeletedTag != null) {
            event = mDeletedTag.ofKind(LibrarySyncObject.Kind.DELETED_TAG);
        }
        return event;
    }
}
