/*
 * Keeps an ordered list of cross revision ids for each category in the "Categories" table and
 * reads the list back in the same order. Each id gets its own row, and its position in the list is
 * stored in ServerOrder. saveCategory replaces all rows for a category, with the delete and the
 * inserts run in one transaction. getCategoryCrossRevisionIds queries through the same Querier
 * helper and never hands back null.
 */
package com.mirivio.android.providers.storecategories;

import android.content.ContentValues;
import android.content.Context;

import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.providers.DbProviderImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CategoriesDbProvider extends DbProviderImpl {

    CategoriesDbProvider(final Context context) {
        super(context);
    }

    void saveCategory(final Category category, final List<String> crossRevisionIds) {
        Querier<Void> querier = new Querier<Void>();
        querier.tryQueryInTransaction(container -> {
            // Purge existing entries.
            Where where = WhereBuilder.create()
                                      .equalsArg("CategoryId", category.getCategoryId())
                                      .build();
            // Deleting first makes each save a full replace. Ids left out of the new list do not
            // linger, and saving an empty list leaves the category with no rows.
            getDb().delete("Categories", where.getWhereClause(), where.getWhereArgs());
            // Insert new entries
            for (int i = 0; i < crossRevisionIds.size(); i++) {
                ContentValues contentValues = new ContentValues(3);
                contentValues.put("CategoryId", category.getCategoryId());
                // The list index becomes the row's order. For the ids [a, b, c], the rows get
                // ServerOrder 0, 1 and 2, and the query below sorts on that value to rebuild the
                // list.
                contentValues.put("ServerOrder", i);
                contentValues.put("CrossRevisionId", crossRevisionIds.get(i));
                getDb().insert("Categories", null, contentValues);
            }
            return null;
        });
    }

    List<String> getCategoryCrossRevisionIds(final Category category) {
        Querier<List<String>> querier = new Querier<List<String>>();
        List<String> crossRevisionIds = querier.tryQuery(container -> {
            List<String> ids;
            Where where = WhereBuilder.create()
                                      .equalsArg("CategoryId", category.getCategoryId())
                                      .build();
            // Sorting by ServerOrder ascending returns the ids in the order they were saved. A
            // category with no rows gives an empty cursor and so an empty list.
            container.cursor = getDb().query("Categories", new String[]{"CrossRevisionId"}, where.getWhereClause(), where.getWhereArgs(), null, null, "ServerOrder ASC");
            // The list is sized from the row count, so filling it never needs to grow it.
            ids = new ArrayList<String>(container.cursor.getCount());
            while (container.cursor.moveToNext()) {
                ids.add(getString(container.cursor, "CrossRevisionId"));
            }
            return ids;
        });

        // If tryQuery yields null, an empty list is returned instead, so callers can iterate the
        // result without a null check.
        if (crossRevisionIds == null) {
            crossRevisionIds = Collections.emptyList();
        }
        return crossRevisionIds;
    }
}
