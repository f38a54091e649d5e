/*
 * Turns one decoded library sync change into a typed sync event. LibrarySyncObjectWrapper decodes
 * the change found under its key and calls ofKind with the kind that key names; the caller then
 * asks getSyncEvent for the event. The kind must be set before getSyncEvent runs, because that
 * method switches on it. Book and magazine issue entitlements and metadata share one path: the
 * book field is used when present, and the magazine issue field is the fallback.
 */
package com.mirivio.android.providers.api.onestore.responses.changes;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.api.onestore.responses.changes.readingstate.ReadingState;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.entitlements.subs.BookSubscriptionEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.BookMetadata;
import com.mirivio.android.providers.api.onestore.responses.metadata.MagazineIssueMetadata;
import com.mirivio.android.providers.api.onestore.responses.metadata.ProductMetadata;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ChangedContentEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ChangedEntitlementEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ChangedSubscriptionEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.DeleteEntitlementEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.DeletedTagEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.NewEntitlementEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.NewOrChangedTagEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.NewSubscriptionEvent;
import com.mirivio.android.providers.api.onestore.sync.components.updates.ReadingStateSyncEvent;

/**
 * The body of one library sync change. Which keys it carries depends on its kind, which the
 * wrapper sets from the key the change came under.
 */
public final class LibrarySyncObject {
    /**
     * There is one kind per wrapper key, except that NewTag and ChangedTag both map to
     * NEW_OR_CHANGED_TAG, so eight keys give seven constants.
     */
    enum Kind {
        NEW_ENTITLEMENT, CHANGED_ENTITLEMENT, DELETED_ENTITLEMENT, CHANGED_PRODUCT_METADATA,
        CHANGED_READING_STATE, NEW_OR_CHANGED_TAG, DELETED_TAG
    }

    @SerializedName("BookEntitlement") ReadableEntitlement mBookEntitlement;
    @SerializedName("MagazineIssueEntitlement") ReadableEntitlement mMagazineIssueEntitlement;
    @SerializedName("BookSubscriptionEntitlement") BookSubscriptionEntitlement mBookSubscriptionEntitlement;
    @SerializedName("BookMetadata") BookMetadata mBookMetadata;
    @SerializedName("MagazineIssueMetadata") MagazineIssueMetadata mMagazineIssueMetadata;
    @SerializedName("ReadingState") ReadingState mReadingState;
    @SerializedName("Tag") Tag mTag;
    @SerializedName("EntitlementId") String mEntitlementId;

    /**
     * Transient, so Gson neither reads nor writes it. It is set only through ofKind.
     */
    private transient Kind mKind;

    /**
     * Returns this, so the wrapper can set the kind and hand back the same object in one
     * expression.
     */
    LibrarySyncObject ofKind(Kind kind) {
        mKind = kind;
        return this;
    }

    /**
     * The sync event of this change, or null when the change lacks what its kind needs.
     */
    public LibrarySyncEvent<?> getSyncEvent() {
        LibrarySyncEvent<?> event = null;
        // When both are present the book entitlement wins; a change that carries only a magazine
        // issue entitlement falls back to that one.
        ReadableEntitlement entitlement = mBookEntitlement != null ? mBookEntitlement : mMagazineIssueEntitlement;
        ProductMetadata<? extends Content> metadata = mBookMetadata != null ? mBookMetadata : mMagazineIssueMetadata;
        // mKind must already be set through ofKind. A null kind makes this switch throw a
        // NullPointerException.
        switch (mKind) {
            case NEW_ENTITLEMENT:
                // A subscription entitlement takes precedence: when it is present, any book or
                // issue entitlement and metadata in the same change are ignored.
                if (mBookSubscriptionEntitlement != null) {
                    event = new NewSubscriptionEvent(mBookSubscriptionEntitlement);
                } else if (entitlement != null && metadata != null) {
                    // A new book or issue needs both entitlement and metadata, because the event
                    // carries the content and price built from the metadata. The reading state is
                    // passed as is and may be null.
                    event = new NewEntitlementEvent(new Pair<ReadableEntitlement, Content>(entitlement, metadata.toContent()),
                            metadata.toPrice(), mReadingState);
                }
                break;
            case CHANGED_ENTITLEMENT:
                if (mBookSubscriptionEntitlement != null) {
                    event = new ChangedSubscriptionEvent(mBookSubscriptionEntitlement);
                } else if (entitlement != null) {
                    // Unlike a new entitlement, a changed one needs no metadata.
                    event = new ChangedEntitlementEvent(entitlement);
                }
                break;
            case DELETED_ENTITLEMENT:
                // Deletions carry only an id: here the entitlement id, and for a deleted tag the
                // tag's internal id.
                if (mEntitlementId != null) {
                    event = new DeleteEntitlementEvent(mEntitlementId);
                }
                break;
            case CHANGED_PRODUCT_METADATA:
                if (metadata != null) {
                    event = new ChangedContentEvent(metadata.toContent(), metadata.toPrice());
                }
                break;
            case CHANGED_READING_STATE:
                if (mReadingState != null) {
                    event = new ReadingStateSyncEvent(mReadingState);
                }
                break;
            case NEW_OR_CHANGED_TAG:
                if (mTag != null) {
                    event = new NewOrChangedTagEvent(mTag);
                }
                break;
            case DELETED_TAG:
                if (mTag != null) {
                    event = new DeletedTagEvent(mTag.getInternalId());
                }
                break;
        }
        return event;
    }
}
