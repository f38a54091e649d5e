/*
 * Keeps an in-memory cache of Tag objects, keyed by tag id, in step with the tag database. Each
 * mutating method first hands the change to one of the TagsDbAdder, TagsDbMarker or TagsDbRemover
 * singletons and then applies the same change to the cached Tag, if one is present. Queries read
 * only from the cache and wrap Tags in Shelf objects. populateCache fills the cache from
 * TagsDbGetter, including deleted tags.
 */
package com.mirivio.android.providers.tags;

import com.mirivio.android.content.Shelf;
import com.mirivio.android.providers.CachingProvider;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItem;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagType;
import com.mirivio.android.util.Helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

final class TagsDbProvider extends CachingProvider<String, Tag> {
    void saveTag(Tag tag) {
        // NOTE it is not thread safe
        if (tag != null) {
            // This has to run before putToCache, because it reads the previous cached Tag that
            // putToCache is about to replace.
            preserveLocalItems(tag);
            TagsDbAdder.getInstance().saveTag(tag);
            putToCache(tag.getInternalId(), tag);
        }
    }

    /**
     * Carries over items from the cached Tag that the incoming Tag would otherwise drop. An old
     * item in state ADDED is kept. An item whose revision id starts with "S-" is kept unless its
     * state is REMOVED. No tag in the cache means nothing is merged.
     */
    private void preserveLocalItems(final Tag newTag) {
        final Tag oldTag = getFromCache(newTag.getInternalId());
        if (oldTag != null) {
            final Collection<TagItem> itemsToPreserve = Helper.filter(oldTag.mItems, tagItem -> {
                boolean locallyAdded = tagItem.mState == TagContentState.ADDED;
                boolean notSynced = tagItem.mRevisionId.startsWith("S-")
                        && tagItem.mState != TagContentState.REMOVED;

                return locallyAdded || notSynced;
            });
            newTag.mItems.addAll(itemsToPreserve);
        }
    }

    void addTagContent(String tagId, Iterable<String> contentIds, TagContentState state) {
        final Collection<TagItem> changedTagItems = TagsDbAdder.getInstance().addTagContent(tagId, contentIds, state);
        final Tag changedTag = getFromCache(tagId);
        if (changedTag != null) {
            // removeAll followed by addAll replaces equal items with the returned instances and
            // their new state; addAll alone could leave the old instances in place.
            changedTag.mItems.removeAll(changedTagItems);
            changedTag.mItems.addAll(changedTagItems);
        }
    }

    void setShelfName(String tagId, String newLocalName, boolean hasLocalChanges) {
        TagsDbAdder.getInstance().setShelfName(tagId, newLocalName, hasLocalChanges);
        final Tag changedTag = getFromCache(tagId);
        if (changedTag != null) {
            changedTag.mName = newLocalName;
            // The name is updated in every case, but the state becomes RENAMED only for local
            // edits; otherwise the cached state is left unchanged.
            if (hasLocalChanges) {
                changedTag.mState = TagState.RENAMED;
            }
        }
    }

    void setTagId(String oldTagId, String newTagId) {
        TagsDbAdder.getInstance().setTagId(oldTagId, newTagId);
        final Tag changedTag = getFromCache(oldTagId);
        if (changedTag != null) {
            changedTag.mId = newTagId;
            // The entry is removed before it is re-put, so when oldTagId equals newTagId the Tag
            // stays cached under that id.
            removeFromCache(oldTagId);
            putToCache(newTagId, changedTag);
        }
    }

    void updateSortOrder(Iterable<Shelf> shelves) {
        TagsDbAdder.getInstance().updateSortOrder(shelves);
        // The Iterable is traversed a second time here after the database call, so a one-shot
        // Iterable would leave the cache unchanged.
        for (Shelf s : shelves) {
            final Tag changedTag = getFromCache(s.getId());
            if (changedTag != null) {
                changedTag.mLocalSortOrder = s.getTagInfo().mLocalSortOrder;
            }
        }
    }

    /**
     * Includes every cached Tag, whatever its type and even if it is in state DELETED.
     */
    Collection<Shelf> getAllTagsWithDeleted() {
        return Helper.map(getCachedValues(), Shelf::new);
    }

    Collection<Shelf> getUserTags() {
        final Collection<Tag> tags = getCachedValues();
        final Collection<Tag> userTags = Helper.filter(tags, tag -> tag.mType == TagType.UserTag &&
                tag.mState != TagState.DELETED);
        return Helper.map(userTags, Shelf::new);
    }

    Collection<TagItem> getAddedTagItems(String itemId) {
        // The argument is used as the cache key of a tag; a missing tag yields an immutable empty
        // set.
        final Tag changedTag = getFromCache(itemId);
        return (changedTag != null) ? Helper.filter(changedTag.mItems, t -> t.mState == TagContentState.ADDED)
                : Collections.emptySet();
    }

    Collection<TagItem> getRemovedTagItems(String itemId) {
        final Tag changedTag = getFromCache(itemId);
        return (changedTag != null) ? Helper.filter(changedTag.mItems, t -> t.mState == TagContentState.REMOVED) :
                Collections.emptySet();
    }

    Collection<String> getTagItemsIds(String internalId) {
        final Tag changedTag = getFromCache(internalId);
        final Collection<String> itemsIds;
        // Tags missing from the cache or without items yield an empty set
        if (changedTag != null && !changedTag.mItems.isEmpty()) {
            final Collection<TagItem> validItems = Helper.filter(changedTag.mItems, t -> t.mState != TagContentState.REMOVED);
            itemsIds = Helper.map(validItems, item -> item.mRevisionId);
        } else {
            itemsIds = new HashSet<>();
        }
        return itemsIds;
    }

    Shelf getCustomShelf(String internalShelfId) {
        Tag tag = getFromCache(internalShelfId);
        return tag != null && tag.mState != TagState.DELETED ? new Shelf(tag) : null;
    }

    Shelf getCustomShelfByName(String shelfName) {
        // Matches on name alone, regardless of type or deleted state, and returns the first match
        // in cache iteration order.
        for (Tag tag : getCachedValues()) {
            if (shelfName.equals(tag.mName)) return new Shelf(tag);
        }
        return null;
    }

    Collection<String> getUserTagsNames() {
        final Collection<Tag> userTags = Helper.filter(getCachedValues(),
                tag -> tag.mType == TagType.UserTag && tag.mState != TagState.DELETED);
        return Helper.map(userTags, tag -> tag.mName);
    }

    void markTagAsSynced(String tagId) {
        TagsDbMarker.getInstance().markTagAsSynced(tagId);
        final Tag changedTag = getFromCache(tagId);
        if (changedTag != null) {
            changedTag.mState = TagState.SYNCED;
        }
    }

    void markContentSynced(String tagId) {
        TagsDbMarker.getInstance().markContentSynced(tagId);
        final Tag changedTag = getFromCache(tagId);
        if (changedTag != null) {
            // Every item, including those in state REMOVED, becomes SYNCED.
            Helper.forEach(changedTag.mItems, item -> item.mState = TagContentState.SYNCED);
        }
    }

    /**
     * Unlike deleteTag, the Tag stays in the cache as DELETED, so getAllTagsWithDeleted still
     * returns it while getUserTags, getUserTagsNames and getCustomShelf skip it.
     */
    void markTagAsDeleted(String tagId) {
        TagsDbMarker.getInstance().markTagAsDeleted(tagId);
        final Tag changedTag = getFromCache(tagId);
        if (changedTag != null) {
            changedTag.mState = TagState.DELETED;
            Helper.forEach(changedTag.mItems, item -> item.mState = TagContentState.REMOVED);
        }
    }

    void markItemsRemoved(String internalTagId, Collection<String> itemsIds) {
        // A null tag id or a null or empty id collection makes this a no-op, and no database call
        // is made.
        if (itemsIds != null && !itemsIds.isEmpty() && internalTagId != null) {
            TagsDbMarker.getInstance().markItemsRemoved(internalTagId, itemsIds);
            final Tag changedTag = getFromCache(internalTagId);
            if (changedTag != null) {
                // Items are matched by revision id; cached items that match are kept but marked
                // REMOVED.
                final Collection<TagItem> itemsToMark = Helper.filter(changedTag.mItems, t -> itemsIds.contains(t.mRevisionId));
                Helper.forEach(itemsToMark, item -> item.mState = TagContentState.REMOVED);
            }
        }
    }

    void deleteTag(String internalTagId) {
        TagsDbRemover.getInstance().deleteTag(internalTagId);
        removeFromCache(internalTagId);
    }

    void deleteTags(Collection<String> internalTagIds) {
        TagsDbRemover.getInstance().deleteTags(internalTagIds);
        Helper.forEach(internalTagIds, s -> removeFromCache(s));
    }

    void removeContentFromTag(String internalTagId, Collection<String> contentIds) {
        if (contentIds != null && !contentIds.isEmpty() && internalTagId != null) {
            TagsDbRemover.getInstance().removeContentFromTag(internalTagId, contentIds);
            final Tag changedTag = getFromCache(internalTagId);
            if (changedTag != null) {
                // Matching items are dropped from the cache entirely, and the Tag gets a new
                // HashSet that holds the remaining items.
                final Collection<TagItem> newItems = Helper.filter(changedTag.mItems, t -> !contentIds.contains(t.mRevisionId));
                changedTag.mItems = new HashSet<>(newItems);
            }
        }
    }

    void clearAllTags() {
        TagsDbRemover.getInstance().clearAllTags();
        clearCache();
    }

    @Override
    public void populateCache() {
        final Collection<Shelf> shelves = TagsDbGetter.getInstance().getAllTagsWithDeleted();
        // Each Shelf is keyed by its id and stores its underlying Tag, so later lookups by that id
        // find the same Tag instance.
        Helper.forEach(shelves, shelf -> putToCache(shelf.getId(), shelf.getTagInfo()));
    }
}
