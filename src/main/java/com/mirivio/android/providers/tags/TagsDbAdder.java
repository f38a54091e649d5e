/*
 * Singleton that writes shelf (tag) data to the local database through DbProviderImpl's Querier:
 * whole tags, per-book membership rows in Tags_Contents, names, sort order and id changes.
 * Multi-step writes run inside tryQueryInTransaction, while setShelfName uses plain tryQuery for
 * its single update. Membership rows are matched on TagId and RevisionId.
 */
package com.mirivio.android.providers.tags;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.mirivio.android.Application;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItem;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItemType;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

final class TagsDbAdder extends DbProviderImpl {
    private static final TagsDbAdder INSTANCE = new TagsDbAdder();

    static TagsDbAdder getInstance() {
        return INSTANCE;
    }

    /**
     * Steps run in order: the tag's Tags_Contents rows, matched by its internal id, are deleted
     * first, then the tag row is replaced, then its current items are inserted, so no earlier
     * membership rows remain for that id.
     */
    void saveTag(final Tag tag) {
        new Querier<Object>().tryQueryInTransaction(container -> {
            cleanupLocalItems(tag);
            insertIntoTagsTable(tag, true);
            insertIntoTagsContentsTable(tag);

            return null;
        });
    }

    /**
     * Returns the rows actually written, rebuilt from the same ContentValues that were stored; a
     * null result from the querier becomes an empty list, so callers never get null.
     */
    Collection<TagItem> addTagContent(final String tagId, final Iterable<String> contentIds, final TagContentState state) {
        Collection<TagItem> changedItems = new Querier<Collection<TagItem>>().tryQueryInTransaction(container -> {
            Collection<String> libraryBookIds = SaxLiveContentProvider.getInstance().getLibraryContentIDs();
            Collection<TagItem> writtenItems = new HashSet<TagItem>();
            for (String bookId : contentIds) {
                // Ids not in the library's content list are skipped silently and are left out of
                // the returned items.
                if(libraryBookIds.contains(bookId)){
                    Where where = WhereBuilder.create()
                            .equalsArg("TagId", tagId).and()
                            .equalsArg("RevisionId", bookId)
                            .build();
                    ContentValues contentValues = getTagItemValues(tagId, bookId, state);
                    // Updates the row matching this tag and revision, or inserts one, so adding a
                    // book twice changes its state rather than creating a second row.
                    updateOrInsert("Tags_Contents", where, contentValues);
                    writtenItems.add(TagItem.fromContentValues(contentValues));
                }
            }
            return writtenItems;
        });
        if(changedItems == null){
            changedItems = Collections.emptyList();
        }
        return changedItems;
    }

    void setShelfName(final String shelfId, final String name, final boolean markAsRenamed) {
        new Querier<Object>().tryQuery(container -> {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Name", name);
            // Without markAsRenamed only the name changes and the stored State is left as it was.
            if (markAsRenamed) {
                contentValues.put("State", TagState.RENAMED.toString());
            }
            Where where = WhereBuilder.create()
                    .equalsArg("TagId", shelfId)
                    .build();
            getDb().update("Tags", contentValues, where.getWhereClause(), where.getWhereArgs());

            return null;
        });
    }

    /**
     * Both tables are updated in one transaction, so membership rows move to the new id along with
     * the tag.
     */
    void setTagId(final String oldTagId, final String newTagId) {
        new Querier<Object>().tryQueryInTransaction(unused -> {
            setIdInTags(oldTagId, newTagId);
            setIdInTagsContents(oldTagId, newTagId);

            return null;
        });
    }

    void updateSortOrder(final Iterable<Shelf> shelves) {
        new Querier<Object>().tryQueryInTransaction(unused -> {
            for (Shelf shelf : shelves) {
                ContentValues contentValues = new ContentValues();
                // One UPDATE per shelf, using the LocalSortOrder already set on the shelf's tag
                // info.
                contentValues.put("LocalSortOrder", shelf.getTagInfo().mLocalSortOrder);
                Where where = WhereBuilder.create()
                        .equalsArg("TagId", shelf.getId())
                        .build();
                getDb().update("Tags", contentValues, where.getWhereClause(), where.getWhereArgs());
            }
            return null;
        });
    }

    private void setIdInTagsContents(String oldTagId, String newTagId) {
        ContentValues tagContentsValues = new ContentValues();
        tagContentsValues.put("TagId", newTagId);
        Where where = WhereBuilder.create().equalsArg("TagId", oldTagId).build();
        getDb().update("Tags_Contents", tagContentsValues, where.getWhereClause(), where.getWhereArgs());
    }

    private void setIdInTags(String oldTagId, String newTagId) {
        ContentValues tagValues = new ContentValues();
        tagValues.put("TagId", newTagId);
        Where where = WhereBuilder.create().equalsArg("TagId", oldTagId).build();
        getDb().update("Tags", tagValues, where.getWhereClause(), where.getWhereArgs());
    }

    private void insertIntoTagsTable(Tag tag, boolean replace) {
        ContentValues values = tag.toContentValues();

        if (replace) {
            // SQLite REPLACE deletes a conflicting row and inserts the new one; the else branch
            // keeps any existing row instead, and saveTag always takes this branch.
            getDb().replace("Tags", null, values);

        } else {
            getDb().insertWithOnConflict("Tags", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private void insertIntoTagsContentsTable(Tag tag) {
        for (ContentValues values : tag.itemsToContentValues()) {
            // replaceOrThrow raises an SQLException on failure instead of returning -1, so a bad
            // item row surfaces out of the saveTag lambda.
            getDb().replaceOrThrow("Tags_Contents", null, values);
        }
    }

    private void cleanupLocalItems(Tag tag) {
        Where where = WhereBuilder.create()
                .equalsArg("TagId", tag.getInternalId())
                .build();
        getDb().delete("Tags_Contents", where.getWhereClause(), where.getWhereArgs());
    }

    private ContentValues getTagItemValues(String tagId, String bookId, TagContentState state) {
        ContentValues values = new ContentValues();
        values.put("TagId", tagId);
        values.put("Type", TagItemType.ProductRevisionTagItem.toString());
        values.put("RevisionId", bookId);
        values.put("State", state.toString());
        return values;
    }

    /**
     * Private so INSTANCE is the only object; it is built with the application context.
     */
    private TagsDbAdder() {
        super(Application.getContext());
    }

}
