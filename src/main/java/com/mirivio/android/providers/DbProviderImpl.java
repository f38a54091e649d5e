/*
 * Gives subclasses and callers SQLite helpers on top of a shared DbAdapter. Most helpers wrap a
 * DbQuery callback in Querier. Querier opens the adapter, runs the callback (which stores any
 * cursor it opens in a CursorContainer), then always releases SQLite memory, closes that cursor
 * and closes the adapter. A RuntimeException is logged and becomes a null result, which the int
 * and boolean helpers turn into 0 or false. The query and updateOrInsert helpers call getDb
 * directly, outside Querier, so they neither open nor close the adapter.
 */
package com.mirivio.android.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.helpers.db.Where;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DbProviderImpl {
    /**
     * Every database call goes through this adapter, which Querier opens before and closes after
     * each callback.
     */
    private final DbAdapter dbAdapter;

    protected DbProviderImpl(final Context ctx) {
        // Uses the adapter returned by DbAdapter.getInstance for this context.
        this(DbAdapter.getInstance(ctx));
    }

    protected DbProviderImpl(final DbAdapter adapter) {
        dbAdapter = adapter;
    }

    protected SQLiteDatabase getDb() {
        return dbAdapter.getDb();
    }

    public void clear() {
        dbAdapter.clear();
    }

    public String getDatabasePath() {
        return dbAdapter.getDatabasePath();
    }

    public List<String> getTableNames() {
        // Reads sqlite_master for both tables and views, sorted by name, and returns null if the
        // query throws.
        return new Querier<List<String>>().tryQuery(new DbQuery<List<String>>() {
            @Override
            public List<String> run(final CursorContainer outCursor) {
                outCursor.cursor = getDb().query("sqlite_master",
                                 new String[]{"name"},
                                 "type = ? OR type = ?",
                                 new String[]{"table", "view"},
                                 null, null, "name ASC");
                List<String> tables = new ArrayList<String>();
                while (outCursor.cursor.moveToNext()) {
                    String tableName = outCursor.cursor.getString(0);
                    // Lowercasing with a fixed locale keeps the android_metadata match from
                    // depending on the device language, such as Turkish rules for the letter I.
                    if (!tableName.toLowerCase(Locale.ENGLISH).equals("android_metadata")) {
                        tables.add(tableName);
                    }
                }
                return tables;
            }
        });
    }

    /**
     * A DbQuery hands back the cursor it opened through this holder, so Querier can close it after
     * run returns or throws.
     */
    public static final class CursorContainer {
        public Cursor cursor;

        protected CursorContainer() {}
    }

    /**
     * Implementations should assign any cursor they open to container.cursor, because otherwise
     * release cannot close it.
     */
    public interface DbQuery<T> {
        T run(CursorContainer container);
    }

    /**
     * This is an inner class, not a static one, so each instance uses the enclosing provider's
     * dbAdapter.
     */
    public final class Querier<T> {

        public T tryQuery(final DbQuery<T> q) {
            T result = null;
            CursorContainer c = new CursorContainer();
            try {
                dbAdapter.open();
                result = q.run(c);
            } catch (final RuntimeException e) {
                // The exception is swallowed and the caller sees null. Callers must treat null as
                // failure, not as an empty result.
                Log.e("tryQuery", "RuntimeException occurred", e);
            } finally {
                release(c);
            }
            return result;
        }

        /**
         * The transaction is marked successful only if run returns normally. If run throws,
         * endTransaction rolls back everything it wrote.
         */
        public T tryQueryInTransaction(final DbQuery<T> query) {
            T result = null;
            CursorContainer container = new CursorContainer();
            try {
                dbAdapter.open();
                dbAdapter.getDb().beginTransaction();
                result = query.run(container);
                dbAdapter.getDb().setTransactionSuccessful();
            } catch (final RuntimeException e) {
                Log.e("tryQueryInTransaction", "RuntimeException occurred", e);
            } finally {
                try {
                    dbAdapter.getDb().endTransaction();
                } catch (Exception e) { // NOPMD
                    // Can't end a transaction if one didn't start
                    Log.e("tryQueryInTransaction", "Cannot end transaction, no active transaction", e);
                }
                // The transaction is ended before release closes the adapter.
                release(container);
            }
            return result;
        }

        /**
         * The order is: release memory, close the cursor, then close the adapter, so the cursor is
         * closed before the adapter goes.
         */
        private void release(CursorContainer container) {
            SQLiteDatabase.releaseMemory();
            // The cursor is null when the callback never opened one or threw before assigning it.
            if (container.cursor != null) {
                container.cursor.close();
            }
            dbAdapter.close();
        }

    }

    /*
     * Protected Query Helpers
     */

    protected byte[] getByteArray(final Cursor cursor, final String columnName) {
        // The column is looked up by name on every call, so it must be part of the cursor's
        // projection.
        return cursor.getBlob(cursor.getColumnIndex(columnName));
    }

    protected String getString(final Cursor cursor, final String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    protected int getInt(final Cursor cursor, final String columnName) {
        return cursor.getInt(cursor.getColumnIndex(columnName));
    }

    protected double getDouble(final Cursor cursor, final String columnName) {
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    protected double getReal(final Cursor cursor, final String columnName) {
        // The value is read as a double, so a stored 0.1 comes back as 0.1.
        return cursor.getDouble(cursor.getColumnIndex(columnName));
    }

    protected long getLong(final Cursor cursor, final String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    /**
     * Get the cursor value at name as a boolean.
     * <p>
     * NOTE: Interprets anything non-zero as `true`
     */
    protected boolean getBoolean(final Cursor cursor, final String columnName) {
        // The value is read as a short, so stored values of 1 or -1 both give true.
        return cursor.getShort(cursor.getColumnIndex(columnName)) != 0;
    }

    /**
     * Used for printing out all of a table data when debugging.
     *
     * @param table - the table name
     * @param columnNames - (OUTPUT) set of columns in the table
     * @param columnToSortBy - a column in the table to order by, descending
     * @return the rows of the table as column name to value maps; when columnNames is given,
     *         the first row maps each column name to itself
     */
    protected List<? extends Map<String, String>> debugGetTableData(final String table,
                                                                    final Collection<String> columnNames,
                                                                    final String columnToSortBy) {
        // With no sort column, the query becomes "SELECT * FROM t " with only a trailing space.
        String orderBy = "";
        if (columnToSortBy != null) {
            orderBy = String.format(Locale.US, "ORDER BY %s DESC", columnToSortBy);
        }
        // The table and sort column are pasted into the SQL text, not bound as arguments.
        final String query = String.format(Locale.US, "SELECT * FROM %s %s", table, orderBy);
        final List<HashMap<String, String>> tableData =
                new Querier<List<HashMap<String, String>>>().tryQuery(new DbQuery<List<HashMap<String, String>>>() {
            @Override
            public List<HashMap<String, String>> run(final CursorContainer outCursor) {
                final List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
                outCursor.cursor = getDb().rawQuery(query, null);
                final HashMap<String, String> headerRow = new HashMap<String, String>();
                // Names come from the cursor, not from its rows, so columnNames is filled even
                // when the table is empty.
                if (columnNames != null) {
                    for (int i = 0; i < outCursor.cursor.getColumnCount(); ++i) {
                        final String name = outCursor.cursor.getColumnName(i);
                        headerRow.put(name, name);
                        columnNames.add(name);
                    }
                    rows.add(headerRow);
                }
                while (outCursor.cursor.moveToNext()) {
                    final HashMap<String, String> row = new HashMap<String, String>();
                    for (int i = 0; i < outCursor.cursor.getColumnCount(); ++i) {
                        final String name = outCursor.cursor.getColumnName(i);
                        try {
                            row.put(name, outCursor.cursor.getString(i));
                        } catch (final Exception ex) {
                            row.put(name, "<Could not fetch data>");
                        }
                    }
                    rows.add(row);
                }
                return rows;
            }
        });
        // This is null when the query failed, which is different from an empty list.
        return tableData;
    }

    /**
     * Deletes all rows from the given table.
     *
     * @param table - the table name
     */
    public void clearTable(final String table) {
        new Querier<Void>().tryQuery(new DbQuery<Void>() {
            @Override
            public Void run(final CursorContainer unused) {
                // A null where clause deletes every row. Errors are logged by tryQuery and not
                // reported to the caller.
                getDb().delete(table, null, null);
                return null;
            }
        });
    }

    protected void dropTable(final String table) {
        new Querier<Void>().tryQuery(new DbQuery<Void>() {
            @Override
            public Void run(final CursorContainer unused) {
                // Because of IF EXISTS, dropping a missing table does nothing.
                getDb().execSQL("DROP TABLE IF EXISTS " + table);
                return null;
            }
        });
    }

    protected int getIntValue(final String query, final String[] args) {
        final Integer value = new Querier<Integer>().tryQuery(new DbQuery<Integer>() {
            @Override
            public Integer run(final CursorContainer outCursor) {
                outCursor.cursor = getDb().rawQuery(query, args);
                // Returns the first column of the first row, or 0 when there are no rows.
                return outCursor.cursor.moveToFirst() ? outCursor.cursor.getInt(0) : 0;
            }
        });
        // A failed query also gives 0, so callers cannot tell it apart from a real count of 0.
        return value != null ? value : 0;
    }

    protected List<String> getStringListValue(final String query, final String[] args) {
        return new Querier<List<String>>().tryQuery(new DbQuery<List<String>>() {
            @Override
            public List<String> run(final CursorContainer outCursor) {
                outCursor.cursor = getDb().rawQuery(query, args);
                final List<String> contents = new ArrayList<String>();
                while (outCursor.cursor.moveToNext()) {
                    // Row order and duplicates are kept. The whole result is null if the query
                    // fails.
                    contents.add(outCursor.cursor.getString(0));
                }
                return contents;
            }
        });
    }

    protected Set<String> getStringHashSetValue(final String query, final String[] args) {

        return new Querier<Set<String>>().tryQuery(new DbQuery<Set<String>>() {
            @Override
            public Set<String> run(final CursorContainer outCursor) {
                outCursor.cursor = getDb().rawQuery(query, args);
                final Set<String> contents = new HashSet<String>();
                while (outCursor.cursor.moveToNext()) {
                    // Duplicate values collapse into one and row order is lost.
                    contents.add(outCursor.cursor.getString(0));
                }
                return contents;
            }
        });
    }

    public boolean hasResult(final String query, final String[] args) {
        final Boolean value = new Querier<Boolean>().tryQuery(new DbQuery<Boolean>() {
            @Override
            public Boolean run(final CursorContainer outCursor) {
                outCursor.cursor = getDb().rawQuery(query, args);
                // This is true when the query returns at least one row.
                return outCursor.cursor.moveToFirst();
            }
        });
        // A failed query reports false, the same as no rows.
        return value != null ? value : false;
    }

    protected void updateRecords(final String table, final Iterable<ContentValues> values) {
        new Querier<Void>().tryQuery(new DbQuery<Void>() {
            @Override
            public Void run(final CursorContainer unused) {
                // This transaction is started inside tryQuery's open and close. If replaceOrThrow
                // throws on any value, setTransactionSuccessful is skipped and the whole batch
                // rolls back. For example, with three values where the second fails, none are
                // kept, and the exception is then logged by tryQuery.
                try {
                    getDb().beginTransaction();
                    for (final ContentValues value : values) {
                        getDb().replaceOrThrow(table, null, value);
                    }
                    getDb().setTransactionSuccessful();
                } finally {
                    getDb().endTransaction();
                }
                return null;
            }
        });
    }

    /**
     * Returns an open cursor that the caller must close. A null where selects all rows, and a null
     * projection returns all columns.
     */
    protected Cursor query(final String table, final Where where) {
        return getDb().query(table, null,
                where != null? where.getWhereClause() : null,
                where != null? where.getWhereArgs() : null,
                null, null, null);
    }

    protected void updateOrInsert(final String table, final Where where, final ContentValues values) {
        // Unlike query, this needs a non-null where. If no row matches, for example where id = 5
        // on a table without id 5, the values are inserted instead.
        final boolean updated = getDb().update(table, values, where.getWhereClause(), where.getWhereArgs()) > 0;
        if (!updated) {
            // CONFLICT_IGNORE makes an insert that breaks a constraint skip silently instead of
            // throwing.
            getDb().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Run a raw query with parameters
     */
    protected void executeSQL(final String sql, final Object... objects) {
        new Querier<Void>().tryQuery(new DbQuery<Void>() {
            @Override
            public Void run(final CursorContainer unused) throws IllegalArgumentException{
                // The objects are bound as arguments to the statement's placeholders. Any runtime
                // failure is logged by tryQuery and not passed on.
                getDb().execSQL(sql, objects);
                return null;
            }
        });
    }
}
