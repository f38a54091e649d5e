/*
 * Upgrades a database from revision 134 to 135 by rebuilding Recommendations through the parent's
 * recreateTable. The six listed columns are carried into a table created from the revision 135
 * statement for the given table name.
 */
package com.mirivio.android.providers.dbmigration;

import android.database.sqlite.SQLiteDatabase;

import rx.functions.Func1;

public class DbMigrateR134ToR135 extends DbMigrateHelper {

    public DbMigrateR134ToR135(SQLiteDatabase db){
        super(db);
    }


    @Override
    public void doMigration() {
        recreateTable("Recommendations", "RecommendedVolumeID,RelatedVolumeID,RecommendationType,OrderFromServer,IsNew,IsDeleted", new Func1<String, String>() {
            @Override
            public String call(String tableName) {
                return DbSchema135.createCreateRecommendationsTableSql(tableName);
            }
        });
    }

}
