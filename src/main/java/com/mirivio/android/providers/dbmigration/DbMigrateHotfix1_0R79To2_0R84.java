package com.mirivio.android.providers.dbmigration;

import android.database.sqlite.SQLiteDatabase;

public class DbMigrateHotfix1_0R79To2_0R84 extends DbMigrateHelper {

    public DbMigrateHotfix1_0R79To2_0R84(SQLiteDatabase db){
        super(db);
    }


    @Override
    public void doMigration() {
        // Nothing in the code tells what this step changed, so it changes nothing.
    }

}
