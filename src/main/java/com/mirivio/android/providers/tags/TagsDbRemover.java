/*
 * Deletes tags and their content links from the Tags and Tags_Contents tables through one shared
 * instance built on the application context. The single-tag, multi-tag and content-removal deletes
 * each run inside tryQueryInTransaction, so for a tag both tables are cleared in the same
 * callback. clearAllTags empties both tables with two separate clearTable calls.
 */
package com.mirivio.android.providers.tags;

import com.mirivio.android.Application;
import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.providers.DbProviderImpl;

import java.util.Collection;

final class TagsDbRemover extends DbProviderImpl {

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final TagsDbRemover INSTANCE = new TagsDbRemover();

    static TagsDbRemover getInstance(){
        return INSTANCE;
    }

    /**
     * Removes the tag row first and then every Tags_Contents row with the same TagId; the callback
     * returns null because no count is used.
     */
    void deleteTag(final String tagId) {
        new Querier<Integer>().tryQueryInTransaction(outCursor -> {
            getDb().delete("Tags",
                    "TagId = ?",
                    new String[]{tagId});
            getDb().delete("Tags_Contents",
                    "TagId = ?",
                    new String[]{tagId});
            return null;
        });
    }

    void deleteTags(final Collection<String> tagIds) {
        new Querier<Integer>().tryQueryInTransaction(outCursor -> {
            final Where where = WhereBuilder.create()
                    .in("TagId", tagIds)
                    .build();
            getDb().delete("Tags",
                    where.getWhereClause(),
                    where.getWhereArgs());

            // The same IN condition over tagIds is built a second time for the Tags_Contents
            // delete.
            final Where tagsContentsWhere = WhereBuilder.create()
                    .in("TagId", tagIds)
                    .build();
            getDb().delete("Tags_Contents",
                    tagsContentsWhere.getWhereClause(),
                    tagsContentsWhere.getWhereArgs());
            return null;
        });
    }

    /**
     * Deletes one Tags_Contents row per content id, matching TagId to shelfId and RevisionId to
     * the content id; an empty iterable deletes nothing.
     */
    void removeContentFromTag(final String shelfId, final Iterable<String> contentIds) {
        new Querier<Integer>().tryQueryInTransaction(unused -> {
            for (final String contentId : contentIds) {
                getDb().delete("Tags_Contents", "TagId = ? AND RevisionId = ? ",
                        new String[]{shelfId, contentId});
            }

            return null;
        });
    }

    void clearAllTags() {
        clearTable("Tags");
        clearTable("Tags_Contents");
    }

    private TagsDbRemover() {
        super(Application.getContext());
    }
}
