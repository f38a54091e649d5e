package com.mirivio.android.providers.dbmigration;

import android.database.sqlite.SQLiteDatabase;

public class DbMigrateR91ToR92 extends DbMigrateHelper {

    public DbMigrateR91ToR92(SQLiteDatabase db){
        super(db);
    }


    @Override
    public void doMigration() {
        // Nothing in the code tells what this step changed, so it changes nothing.
    }

}
