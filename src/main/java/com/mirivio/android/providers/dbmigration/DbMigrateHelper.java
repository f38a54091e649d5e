/*
 * Moves data out of a database file on external storage into the internal database, and gives
 * subclasses a shared database and provider for their own migration steps. The external file is
 * opened only when storage is mounted and the file exists. Its schema is upgraded in a
 * transaction, then every table it lists is copied row by row into the internal database. The
 * external file is then closed and deleted whether or not the copy worked. Subclasses implement
 * doMigration and can use recreateTable to rebuild a table while keeping the listed columns.
 */
package com.mirivio.android.providers.dbmigration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.providers.DbTableFactory;
import com.mirivio.android.providers.DbTableFactory.ColumnType;

import java.io.File;
import java.util.List;

import rx.functions.Func1;

public abstract class DbMigrateHelper {

    /**
     * Shared with subclasses; the provider built in the constructor wraps this same database.
     */
    protected SQLiteDatabase db;
    protected DbMigrateProvider provider;

    public DbMigrateHelper(SQLiteDatabase db) {
        this.db = db;
        provider = getDbProvider(db);
    }

    public abstract void doMigration() throws InstantiationException, SQLException;

    private static DbMigrateProvider getDbProvider(SQLiteDatabase db) {
        return new DbMigrateProvider(Application.getContext(), db);
    }

    /**
     * Exceptions are logged and not rethrown, so a failed copy still ends with the external file
     * deleted and its data lost.
     */
    public static void copyAllFromExternalDatabaseIntoInternal(SQLiteDatabase internalDb) {
        SQLiteDatabase externalDb = DbMigrateHelper.getExternalDatabase();
        if (externalDb != null) {
            try {

                // migrate external first
                int oldDbVersion = externalDb.getVersion();
                Log.d("DbTableFactory", "Upgrading external database from version " + oldDbVersion + " to 135");

                try {
                    externalDb.beginTransaction();
                    // The external schema is upgraded first so its tables and columns match the
                    // internal schema before rows are copied.
                    DbTableFactory.migrateTables(externalDb, oldDbVersion);
                    externalDb.setTransactionSuccessful();
                } finally {
                    externalDb.endTransaction();
                }

                try {
                    DbMigrateProvider externalDbProvider = DbMigrateHelper.getDbProvider(externalDb);

                    List<String> tables = externalDbProvider.getTableNames();
                    // A single transaction spans all tables, so an exception in any table rolls
                    // back every row already inserted.
                    internalDb.beginTransaction();
                    for (String table : tables) {
                        copyTableBetweenDatabases(externalDb, internalDb, table);
                    }
                    internalDb.setTransactionSuccessful();
                } finally {
                    internalDb.endTransaction();
                }
            } catch (Exception e) {
                Log.e("DbTableFactory", e.getMessage(), e);
            } finally {
                if (externalDb != null) {
                    externalDb.close();
                    // Deleting after close means the next startup finds no external file and skips
                    // this whole path.
                    boolean externalDatabaseIsDeleted = new File(externalDb.getPath()).delete();
                    Log.d("DbTableFactory", "external DB deleted: " + externalDatabaseIsDeleted);
                }
            }
        }
    }

    private static SQLiteDatabase getExternalDatabase() {
        SQLiteDatabase db = null;
        File externalDbFile = null;
        try {
            String sdcardState = Environment.getExternalStorageState();
            if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
                externalDbFile = new File(Application.ROOT_DIR + "data/database/" + Application.DATABASE_NAME);
                if (externalDbFile.exists()) {
                    db = SQLiteDatabase.openDatabase(externalDbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                }
            }
        } catch (Exception e) {
            Log.e("DbTableFactory", e.getMessage(), e);
            // A file that fails to open is deleted, so later calls return null instead of failing
            // again.
            if (externalDbFile != null) externalDbFile.delete();
        }
        return db;
    }

    private static void copyTableBetweenDatabases(SQLiteDatabase source, SQLiteDatabase dest, String table) {
        long start = System.currentTimeMillis();
        Cursor c = source.query(table, null, null, null, null, null, null);
        if (c.getCount() > 0) {
            DbMigrateProvider sourceProvider = DbMigrateHelper.getDbProvider(source);
            List<ColumnType> columnTypes = sourceProvider.getColumnTypes(table);
            List<String> columnNames = sourceProvider.getColumnNames(table);
            // If no column types are found, the table's rows are silently skipped.
            if (columnTypes != null && columnTypes.size() > 0) {
                while (c.moveToNext()) {
                    dest.insert(table, null, getContentValuesForTableFromCursor(c, table, columnNames, columnTypes));
                }
            }
        }
        c.close();
        long end = System.currentTimeMillis();
        Log.e("copyTableBetweenDatabases", "table: " + table + " rows: " + c.getCount() + " time: " + (end - start));
    }

    private static ContentValues getContentValuesForTableFromCursor(Cursor cursor, String tableName, List<String> columnNames, List<ColumnType> columnTypes) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnNames.size(); i++) {
            String columnName = columnNames.get(i);
            int colIndex = cursor.getColumnIndex(columnName);
            ColumnType type;
            if (i < columnTypes.size()) {
                type = columnTypes.get(i);
            } else {
                type = ColumnType.UNKNOWN;
            }
            switch (type) {
                // other types are skipped and left unset in the inserted row
                case TEXT:
                    values.put(columnName, cursor.getString(colIndex));
                    break;
                case INTEGER:
                    // The isNull check keeps SQL NULL as null instead of letting getInt turn it
                    // into 0; the other numeric cases do the same.
                    values.put(columnName, cursor.isNull(colIndex) ? null : cursor.getInt(colIndex));
                    break;
                case REAL:
                    values.put(columnName, cursor.isNull(colIndex) ? null : cursor.getDouble(colIndex));
                    break;
                case BIT:
                    values.put(columnName, cursor.isNull(colIndex) ? null : cursor.getShort(colIndex));
                    break;
                case LONG:
                    values.put(columnName, cursor.isNull(colIndex) ? null : cursor.getLong(colIndex));
                    break;
                default:
                    break;
            }
        }
        return values;
    }

    /**
     * createSQL must build the CREATE statement for whatever name it is given, because it is
     * called for both the backup and the real table. For tableName "Books" the backup is
     * "BooksBackup". columnNames is a comma-separated list that both tables must accept in the
     * same order.
     */
    protected void recreateTable(String tableName, String columnNames, Func1<String, String> createSQL) {
        String tempTableName = tableName + "Backup";

        // A raw BEGIN is used, so the catch below issues the matching ROLLBACK itself before
        // rethrowing.
        db.execSQL("BEGIN TRANSACTION");

        try {
            // Backup the table columns
            db.execSQL(createSQL.call(tempTableName));
            // The INSERT gives no target column list, so the backup table's columns must match
            // columnNames in count and order.
            db.execSQL("INSERT INTO " + tempTableName + " SELECT " + columnNames + " FROM " + tableName);

            // Drop and recreate the table, then copy the backed up columns back
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            db.execSQL(createSQL.call(tableName));
            db.execSQL("INSERT INTO " + tableName + " SELECT " + columnNames + " FROM " + tempTableName);

            // Delete the backup table
            db.execSQL("DROP TABLE IF EXISTS " + tempTableName);

            // Commit the changes
            db.execSQL("COMMIT");
        } catch (RuntimeException e) {
            db.execSQL("ROLLBACK");
            throw e;
        }
    }
}
