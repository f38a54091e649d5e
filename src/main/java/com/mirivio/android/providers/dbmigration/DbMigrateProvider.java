package com.mirivio.android.providers.dbmigration;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.mirivio.android.providers.DbAdapterForMigration;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.DbTableFactory;
import com.mirivio.android.providers.DbTableFactory.ColumnType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Provider over a given database handle, wrapped in DbAdapterForMigration, used to inspect and
 * reshape tables during migrations.
 */
public class DbMigrateProvider extends DbProviderImpl {

    protected DbMigrateProvider(Context ctx, SQLiteDatabase db) {
        super(new DbAdapterForMigration(ctx, db));

    }

    /**
     * Each result row is an array of strings, read by name in the order of columns. Table and
     * column names go into the SQL unquoted. A query with no rows gives an empty list.
     */
    public List<Object[]> getGenericColumns(final String table, final String... columns) throws InstantiationException {
        final String query = String.format(Locale.US, "SELECT %s FROM %s", TextUtils.join(", ", columns), table);
        return new Querier<ArrayList<Object[]>>().tryQuery(outCursor -> {
            ArrayList<Object[]> columnContents = new ArrayList<>();
            outCursor.cursor = getDb().rawQuery(query, null);
            if (outCursor.cursor.getCount() != 0) {
                while (outCursor.cursor.moveToNext()) {
                    String[] content = new String[columns.length];
                    for (int i = 0; i < content.length; i++) {
                        content[i] = getString(outCursor.cursor, columns[i]);
                    }
                    columnContents.add(content);
                }
            }
            return columnContents;
        });
    }

    public List<String> getColumnNames(String table) {
        final String query = String.format(Locale.US, "pragma table_info(%s)", table);
        return new Querier<List<String>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, null);
            List<String> columns = new ArrayList<>();
            while (outCursor.cursor.moveToNext()) {
                columns.add(outCursor.cursor.getString(outCursor.cursor.getColumnIndex("name")));
            }
            return columns;
        });
    }

    public List<ColumnType> getColumnTypes(String table) {
        // Same order as getColumnNames. Callers pair names with types by index.
        final String query = String.format(Locale.US, "pragma table_info(%s)", table);
        return new Querier<List<ColumnType>>().tryQuery(outCursor -> {
            outCursor.cursor = getDb().rawQuery(query, null);
            List<ColumnType> columns = new ArrayList<>();
            while (outCursor.cursor.moveToNext()) {
                String textType = outCursor.cursor.getString(outCursor.cursor.getColumnIndex("type"));
                columns.add(ColumnType.fromText(textType));
            }
            return columns;
        });
    }

    /**
     * Changes the table schema: the table is renamed to a temporary table, recreated with the new
     * schema, and its rows are copied back.
     *
     * @param tableName           the table to change
     * @param newTableCreationSQL the statement creating the table with the new schema
     * @param renamedColumns      pairs of old and new column names
     * @param newColumns          pairs of new column names and their default values
     */
    @SuppressWarnings("boxing")
    public void changeTableSchema(String tableName, String newTableCreationSQL, List<Pair<String, String>> renamedColumns, List<Pair<String, String>> newColumns) {
        // For example, "Books" is backed up as "tempBooks".
        String tempTableName = "temp" + tableName;

        // Rename the existing table to a backup table.
        getDb().execSQL(DbTableFactory.renameTableStatement(tableName, tempTableName));

        // Recreate the table with the new schema.
        getDb().execSQL(newTableCreationSQL);

        // Adjust the column names for the new schema
        List<String> columnList = this.getColumnNames(tableName);
        // After the rename, table_info on tableName describes the new schema. Names are
        // lower-cased so that the rules match without regard to case. Each entry becomes the
        // expression selected from the backup for that column.
        for (int i = 0; i < columnList.size(); i++) {
            columnList.set(i, columnList.get(i).toLowerCase());
        }
        // 1. Rename any columns that have changed.
        if (renamedColumns != null) {
            for (Pair<String, String> renamePair : renamedColumns) {
                String oldColumnName = renamePair.first;
                String newColumnName = renamePair.second;
                // Looked up by the new name and replaced by the old one, so the data is read from
                // the old column. An unmatched rule throws before any row is copied.
                int index = columnList.indexOf(newColumnName.toLowerCase());
                if (index >= 0) {
                    columnList.set(index, oldColumnName);
                } else {
                    throw new SQLException("The rename rule " + oldColumnName + " -> " + newColumnName + " does not appear to be valid for table " + newTableCreationSQL);
                }
            }
        }
        // 2. Fill new columns with their default values.
        if (newColumns != null) {
            for (Pair<String, String> newColumnsParams : newColumns) {
                String columnName = newColumnsParams.first;
                String defaultValue = newColumnsParams.second;
                // An empty default becomes SQL NULL. Defaults are pasted in as SQL expressions, so
                // text values need their own quotes.
                if (TextUtils.isEmpty(defaultValue)) {
                    defaultValue = "NULL";
                }
                int index = columnList.indexOf(columnName.toLowerCase());
                if (index >= 0) {
                    columnList.set(index, defaultValue);
                } else {
                    throw new SQLException("The new column rule " + columnName + " = " + defaultValue + " does not appear to be valid for table " + newTableCreationSQL);
                }
            }
        }

        // Example: new columns (id, title, rating), with title renamed from name and rating
        // defaulting to 0, give "id, name, 0".
        StringBuffer selection = new StringBuffer();
        for (int i = 0; i < columnList.size(); i++) {
            if (i != 0) {
                selection.append(", ");
            }
            selection.append(columnList.get(i));
        }

        // The selection is positional, matching the new table's column order.
        String transferData = DbTableFactory.copyTableStatement(tempTableName, tableName, selection.toString());

        // 4. Transfer the rows from the backup table to the re-created table.
        getDb().execSQL(transferData);

        // 5. Remove the backup table
        getDb().execSQL("DROP TABLE " + tempTableName);

    }

}
