/*
 * Builds one compound clause with WhereBuilder and runs it against a six-row in-memory SQLite
 * table, checking both its bound arguments and the ids it selects. It then checks that three
 * malformed builds throw IllegalStateException.
 */
package com.mirivio.android.helpers.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * A built clause selects the rows it says, its arguments in the order of its placeholders; a
 * clause that is empty, ends in a connector or misses one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class WhereBuilderTest {

    @Test
    public void clauseSelectsItsRowsAndMalformedOnesAreRefused() {
        // A null path creates an in-memory database that lives only for this test.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (id INTEGER, a TEXT, b INTEGER, c TEXT, d TEXT)");
        // Columns are id, a, b, c, d. Rows 1 to 3 and 5 and 6 have a = "1", and row 5's d holds a
        // single quote.
        Object[][] rows = {{1, "1", 1, null, "x"}, {2, "1", 5, null, "y"}, {3, "1", 5, "z", "y"},
                {4, "2", 1, null, "y"}, {5, "1", 1, "z", "o'k"}, {6, "1", 1, "z", "w"}};
        for (Object[] row : rows) {
            db.execSQL("INSERT INTO t VALUES (?, ?, ?, ?, ?)", row);
        }
        // The clause reads a = "1" AND (b < "2" OR c IS NULL) AND NOT d IN ("x", "o'k"). The
        // brackets take a second builder as one grouped condition.
        Where where = WhereBuilder.create().equalsArg("a", "1")
                .and().brackets(WhereBuilder.create().lessThan("b", "2").or().isNull("c"))
                .and().not().in("d", Arrays.asList("x", "o'k"))
                .build();
        // Only the equalsArg and lessThan values become arguments, in placeholder order. The in()
        // values are not among them.
        assertEquals(Arrays.asList("1", "2"), Arrays.asList(where.getWhereArgs()));
        List<Integer> ids = new ArrayList<>();
        // Ordered by id, so the list compares in a fixed order. b has INTEGER affinity, so SQLite
        // compares it with the text argument "2" as a number.
        try (Cursor cursor = db.query("t", new String[]{"id"}, where.getWhereClause(), where.getWhereArgs(), null, null, "id")) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        // Row 1 is dropped by the in list (x), row 3 by the brackets (b is 5, c is z), row 4 by a,
        // and row 5 by the in list (o'k). Row 2 passes through c IS NULL and row 6 through b < 2.
        assertEquals(Arrays.asList(2, 6), ids);

        // A clause ending in a connector: and() with nothing after it, refused at build. The casts
        // give access to methods the fluent return types do not offer.
        refused(() -> ((WhereBuilder) WhereBuilder.create().equalsArg("a", "1").and()).build());
        // A missing connector: a second condition straight after the first, refused at the isNull
        // call itself rather than at build.
        refused(() -> ((WhereBuilder) WhereBuilder.create().equalsArg("a", "1")).isNull("b"));
        // An empty builder is refused at build.
        refused(() -> ((WhereBuilder) WhereBuilder.create()).build());
    }

    /**
     * Passes only if build throws IllegalStateException. fail throws an AssertionError, which the
     * catch does not take, so a clause that is accepted fails the test.
     */
    private static void refused(Runnable build) {
        try {
            build.run();
            fail("the clause was taken");
        } catch (IllegalStateException expected) {
        }
    }
}
