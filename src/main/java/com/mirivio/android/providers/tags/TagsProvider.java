/*
 * Manages library shelves: a fixed in-memory list of built-in shelves plus user shelves stored
 * locally through TagsDbProvider. Each user edit is written locally with a pending state, the
 * optional callback is told of success, and pushChangesAndSync then runs on a background task.
 * pushChanges walks every stored tag, deleted ones included, sends each pending change to OneStore
 * and, only when the server call succeeds, marks rows synced, deletes them, or swaps the local id
 * for the server id. Listeners hear of id changes through BookDataContentChangedNotifier.
 */
package com.mirivio.android.providers.tags;

import android.text.TextUtils;
import android.util.Pair;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItem;
import com.mirivio.android.providers.external.ShelfDataContentProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class TagsProvider {

    private static final TagsProvider INSTANCE = new TagsProvider();
    private final TagsDbProvider mDbProvider = new TagsDbProvider();
    /**
     * Built once when the singleton is constructed, so the app flags read by shouldHaveMagazines
     * are fixed at that point.
     */
    private final List<Shelf> mDefaultTags = buildDefaultTagsList();

    public static TagsProvider getInstance() { return INSTANCE; }

    /**
     * True only when none of the three app flags is set; it decides whether the Magazines sub-nav
     * shelf joins the built-in list.
     */
    public static boolean shouldHaveMagazines() {
        return !Application.IS_JAPAN_APP && !Application.IS_BOL_APP && !Application.IS_EBOOK_ASIA_APP;
    }

    private TagsProvider() {
    }

    /**
     * Returns a new read-only set on each call; a name used by more than one built-in shelf
     * appears once.
     */
    public Set<String> getDefaultTagsNames() {
        Set<String> names = new HashSet<>();
        for (Shelf defaultShelf : mDefaultTags) {
            names.add(defaultShelf.getName());
        }
        return Collections.unmodifiableSet(names);
    }

    /**
     * List order is the search order of getDefaultShelf, and the list is wrapped read-only.
     */
    private List<Shelf> buildDefaultTagsList() {
        List<Shelf> defaultShelvesList = new ArrayList<>();

        defaultShelvesList.add(new Shelf(DefaultTagIds.ALL, R.string.library_subnav_shelf_all, LibraryListType.ALL));

        // Only this shelf depends on the flags; MAGAZINES_TAB below is always added.
        if (shouldHaveMagazines()) {
            defaultShelvesList.add(new Shelf(DefaultTagIds.MAGAZINES, R.string.library_subnav_shelf_magazines, LibraryListType.MAGAZINES));
        }
        defaultShelvesList.add(new Shelf(DefaultTagIds.WANT_TO_READ, R.string.library_subnav_shelf_want_to_read, LibraryListType.PREVIEWS));
        defaultShelvesList.add(new Shelf(DefaultTagIds.IM_READING, R.string.library_subnav_shelf_im_reading, LibraryListType.IM_READING));

        defaultShelvesList.add(new Shelf(DefaultTagIds.FINISHED, R.string.library_subnav_shelf_finished, LibraryListType.FINISHED));
        defaultShelvesList.add(new Shelf("READING_LIST_LIBRARY_PREVIEWS", R.string.library_subnav_shelf_previews, LibraryListType.PREVIEWS));
        defaultShelvesList.add(new Shelf(DefaultTagIds.BOOKS_TAB, R.string.library_subnav_shelf_books, LibraryListType.BOOKS_TAB));

        defaultShelvesList.add(new Shelf(DefaultTagIds.AUTHORS_TAB, R.string.library_tab_title_authors, LibraryListType.AUTHORS_TAB));
        defaultShelvesList.add(new Shelf(DefaultTagIds.MAGAZINES_TAB, R.string.library_subnav_shelf_magazines, LibraryListType.MAGAZINES_TAB));
        defaultShelvesList.add(new Shelf(DefaultTagIds.SERIES_TAB, R.string.sort_by_series, LibraryListType.SERIES_TAB));
        defaultShelvesList.add(new Shelf(DefaultTagIds.WANT_TO_READ, R.string.library_subnav_shelf_want_to_read, LibraryListType.PREVIEWS));

        return Collections.unmodifiableList(defaultShelvesList);
    }

    /**
     * A stored user shelf wins over a built-in one with the same id; null comes back when neither
     * exists.
     */
    public Shelf getDefaultOrCustomShelf(String id) {
        Shelf shelf = getCustomShelf(id);
        if (shelf == null) {
            shelf = getDefaultShelf(id);
        }

        return shelf;
    }

    public Shelf getCustomShelf(String id) {
        return mDbProvider.getCustomShelf(id);
    }

    public Shelf getCustomShelfByName(String name) {
        return mDbProvider.getCustomShelfByName(name);
    }

    public Collection<String> getCustomShelfContentIds(String id) {
        return mDbProvider.getTagItemsIds(id);
    }

    public Collection<Shelf> getUserTags() {
        return mDbProvider.getUserTags();
    }

    public Collection<String> getCustomShelvesNames() {
        return mDbProvider.getUserTagsNames();
    }

    /**
     * Linear scan returning the first built-in shelf whose id equals the argument, or null.
     */
    public Shelf getDefaultShelf(String id) {
        Shelf shelf = null;
        for (Shelf srch : mDefaultTags) {
            if (srch.getId().equals(id)) {
                shelf = srch;
                break;
            }
        }
        return shelf;
    }

    /**
     * Loads every user tag just to count them and returns the count as text.
     */
    public String getCustomShelfCount() {
        return String.valueOf(mDbProvider.getUserTags().size());
    }

    /**
     * saveTag runs first so that a stored shelf with the same name takes over the new tag's id; a
     * ShelfCallback then learns that id before success is reported, and the server push happens
     * later on a background task.
     */
    public void newShelf(String customShelfName, Collection<String> contents, TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>> callback) {
        Tag tag = TagUtils.createCreatedTag(customShelfName, contents);
        saveTag(tag);

        if (callback instanceof ShelfDataContentProvider.ShelfCallback) {
            ((ShelfDataContentProvider.ShelfCallback) callback).setSyncObjData(tag.getInternalId());
        }

        reportSuccess(callback, TagOperation.NewShelf);

        pushChangesAndSync();
    }

    public void removeShelf(String shelfId, TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>> callback) {
        Shelf shelf = mDbProvider.getCustomShelf(shelfId);

        if (shelf != null) {
            // A CREATED shelf has never reached the server, so it is deleted locally at once; any
            // other is only marked deleted so pushChanges can remove it on the server first. An
            // unknown id still reports success.
            if (shelf.getTagInfo().mState == TagState.CREATED) {
                deleteTag(shelfId);
            } else {
                mDbProvider.markTagAsDeleted(shelfId);
            }
        }

        reportSuccess(callback, TagOperation.RemoveShelf);

        pushChangesAndSync();
    }

    /**
     * Example: current {a,b}, additions {b,c}, removals {a,d}, nothing sideloaded: c is stored as
     * ADDED, a is marked removed, b and d are skipped, and a push follows. Sideloaded EPUBs are
     * stored as SYNCED or deleted outright instead of getting a pending state.
     */
    public void setShelfContent(String shelfId, Collection<String> additions, Collection<String> removals, TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>> callback) {
        boolean hasAdditions = additions != null && !additions.isEmpty();
        boolean hasRemovals = removals != null && !removals.isEmpty();

        // This collection is updated as additions are applied and the removal pass checks against
        // it, so an id in both lists is added and then removed.
        Collection<String> currentItems = mDbProvider.getTagItemsIds(shelfId);

        Collection<String> newAdds = new HashSet<>();
        Collection<String> sideloadedAdds = new HashSet<>();

        if (hasAdditions) {
            for (String addition : additions) {
                if (!currentItems.contains(addition)) {
                    if (EPubUtil.getInstance().isEpubSideloaded(addition)) {
                        sideloadedAdds.add(addition);
                    } else {
                        newAdds.add(addition);
                    }
                }
            }

            if (!newAdds.isEmpty()) {
                mDbProvider.addTagContent(shelfId, newAdds, TagContentState.ADDED);
                currentItems.addAll(newAdds);
            }

            if (!sideloadedAdds.isEmpty()) {
                mDbProvider.addTagContent(shelfId, sideloadedAdds, TagContentState.SYNCED);
                currentItems.addAll(sideloadedAdds);
            }
        }

        Collection<String> newRemovals = new HashSet<>();
        Collection<String> sideloadedRemovals = new HashSet<>();
        if (hasRemovals) {
            for (String removal : removals) {
                if (currentItems.contains(removal)) {
                    if (EPubUtil.getInstance().isEpubSideloaded(removal)) {
                        sideloadedRemovals.add(removal);
                    } else {
                        newRemovals.add(removal);
                    }
                }
            }

            if (!newRemovals.isEmpty()) {
                mDbProvider.markItemsRemoved(shelfId, newRemovals);
                currentItems.removeAll(newRemovals);
            }

            if (!sideloadedRemovals.isEmpty()) {
                mDbProvider.removeContentFromTag(shelfId, sideloadedRemovals);
                currentItems.removeAll(sideloadedRemovals);
            }
        }

        // Success is reported even when nothing changed, but the push runs only if at least one
        // set is non-empty.
        reportSuccess(callback, TagOperation.SetShelfContent);

        if (!newAdds.isEmpty() || !sideloadedAdds.isEmpty() || !newRemovals.isEmpty() || !sideloadedRemovals.isEmpty()) {
            pushChangesAndSync();
        }
    }

    public void setShelfName(String shelfId, String newName, TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>> callback) {
        Shelf shelf = mDbProvider.getCustomShelf(shelfId);
        // An unknown id reports InvalidShelfId to the callback and triggers no push.
        if (shelf == null) {
            if (callback != null) {
                callback.failure(new Pair<>(TagOperation.SetShelfName, new ShelvesProviderException(TagResult.InvalidShelfId)));
            }
        } else {
            // The flag passed is true for any shelf past the CREATED state.
            mDbProvider.setShelfName(shelfId, newName, shelf.getTagInfo().mState != TagState.CREATED);
            reportSuccess(callback, TagOperation.SetShelfName);
            pushChangesAndSync();
        }
    }

    public void clear() {
        mDbProvider.clearAllTags();
    }

    private void pushChangesAndSync() {
        // Runs the server push and then the library sync off the calling thread.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                TagsProvider.this.pushChanges();
                LibrarySyncManager.INSTANCE.doLibrarySyncIfPossible();
            }
        }.submit();
    }

    public void pushChanges() {
        // Nothing is sent while offline; pending states stay in the database for a later call.
        if (ConnectionUtil.INSTANCE.isConnected()) {
            Collection<Shelf> tagList = mDbProvider.getAllTagsWithDeleted();
            if (!tagList.isEmpty()) {
                for (Shelf shelf : tagList) {
                    switch (shelf.getTagInfo().mState) {
                        case CREATED:
                            handleNewTag(shelf);
                            break;
                        case RENAMED:
                            handleRenamedTag(shelf);
                            break;
                        case DELETED:
                            handleRemovedTag(shelf);
                            break;
                        default:
                            break;
                    }

                    // Contents are pushed separately only for tags that are neither CREATED nor
                    // DELETED, since a new tag sends its items with addNewTag and a deleted tag
                    // goes with its contents; removals go before additions.
                    if (!Helper.equalsAny(shelf.getTagInfo().mState, new TagState[]{TagState.CREATED, TagState.DELETED})) {
                        handleRemovedContents(shelf);
                        handleAddedContents(shelf);
                    }
                }
            }
        }
    }

    private void handleAddedContents(ListItem shelf) {
        Collection<TagItem> additions = mDbProvider.getAddedTagItems(shelf.getId());
        boolean success = OneStore.getInstance().addItemsToTag(shelf.getId(), additions);

        // On failure the items keep their ADDED state and are sent again on the next push.
        if (success) {
            mDbProvider.markContentSynced(shelf.getId());
        }
    }

    private void handleRemovedContents(ListItem shelf) {
        Collection<TagItem> removals = mDbProvider.getRemovedTagItems(shelf.getId());
        boolean success = OneStore.getInstance().removeItemsFromTag(shelf.getId(), removals);

        // Once the server confirms, the removed rows are deleted locally by their revision ids.
        if (success) {
            mDbProvider.removeContentFromTag(shelf.getId(), Helper.map(removals, item -> item.mRevisionId));
        }
    }

    private void handleRemovedTag(ListItem shelf) {
        boolean success = OneStore.getInstance().deleteTag(shelf.getId());
        // Local rows go only after the server confirms the delete; otherwise the tag stays DELETED
        // for a retry.
        if (success) {
            deleteTag(shelf.getId());
        }
    }

    private void handleRenamedTag(Shelf shelf) {
        boolean success = OneStore.getInstance().renameTag(shelf.getId(), shelf.getName());
        if (success) {
            mDbProvider.markTagAsSynced(shelf.getId());
        }
    }

    /**
     * Sends the name and the pending items in one request. An empty returned id counts as failure
     * and leaves the tag CREATED; on success the local id is replaced by the server id, the tag
     * and its content are marked synced, and listeners get the old and new ids.
     */
    private void handleNewTag(Shelf shelf) {
        Collection<TagItem> items = mDbProvider.getAddedTagItems(shelf.getId());
        Tag newTag = new Tag();
        newTag.mName = shelf.getName();
        newTag.mItems = new HashSet<>(items);

        String newInternalId = OneStore.getInstance().addNewTag(newTag);
        if (!TextUtils.isEmpty(newInternalId)) {
            String oldInternalId = shelf.getId();
            mDbProvider.setTagId(oldInternalId, newInternalId);
            mDbProvider.markTagAsSynced(newInternalId);
            mDbProvider.markContentSynced(newInternalId);

            BookDataContentChangedNotifier.notifyShelfIdChanged(Application.getContext(), oldInternalId, newInternalId);
        }
    }

    /**
     * Drops contentId from every user shelf that holds it, locally only, with no push.
     */
    public void removeContent(String contentId) {
        Collection<Shelf> shelves = mDbProvider.getUserTags();
        for (Shelf shelf : shelves) {
            Collection<String> contents = mDbProvider.getTagItemsIds(shelf.getId());
            if (contents.contains(contentId)) {
                mDbProvider.removeContentFromTag(shelf.getId(), Collections.singleton(contentId));
            }
        }
    }

    /**
     * The id takeover must come before the save so the existing row already carries the tag's id;
     * listeners are told only when a takeover happened.
     */
    public void saveTag(final Tag tag) {
        final String oldTagId = tryToUpdateTagId(tag);
        mDbProvider.saveTag(tag);
        if (oldTagId != null) {
            BookDataContentChangedNotifier.notifyShelfIdChanged(Application.getContext(), oldTagId, tag.getInternalId());
        }
    }

    /**
     * Returns the replaced id, or null when no stored shelf has the tag's name.
     */
    private String tryToUpdateTagId(Tag tag) {
        String oldTagId = null;
        // a stored shelf with the same name takes over the tag's id
        final Shelf existingShelf = mDbProvider.getCustomShelfByName(tag.mName);
        if (existingShelf != null) {
            oldTagId = existingShelf.getId();
            mDbProvider.setTagId(oldTagId, tag.getInternalId());
        }
        return oldTagId;
    }

    private void deleteTag(String shelfId) {
        mDbProvider.deleteTag(shelfId);
    }

    public void deleteTags(Collection<String> shelfIds) {
        mDbProvider.deleteTags(shelfIds);
    }

    /**
     * Example: tags [x, y, z] get local sort orders 0, 1, 2 before the database update; the
     * iterable is walked twice, so it must be re-iterable.
     */
    public void updateSortOrder(final Iterable<Shelf> tags) {
        int localSortOrder = 0;
        for (Shelf tag : tags) {
            tag.getTagInfo().mLocalSortOrder = localSortOrder++;
        }

        mDbProvider.updateSortOrder(tags);
    }

    /**
     * A null callback is allowed and simply skipped.
     */
    private void reportSuccess(final TagCallback<Pair<TagOperation, TagResult>, Pair<TagOperation, Exception>> callback, final TagOperation tagOperation) {
        if (callback != null) {
            callback.success(new Pair<>(tagOperation, TagResult.Success));
        }
    }

    /**
     * Carries a TagResult to a failure callback; setShelfName uses it with InvalidShelfId.
     */
    public static class ShelvesProviderException extends Exception {
        private static final long serialVersionUID = 1L;
        private final TagResult result;

        ShelvesProviderException(TagResult result) {
            this.result = result;
        }

        public TagResult getResult() {
            return result;
        }
    }
}
