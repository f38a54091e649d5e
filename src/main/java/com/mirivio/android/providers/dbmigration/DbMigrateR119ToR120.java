package com.mirivio.android.providers.dbmigration;

import android.database.sqlite.SQLiteDatabase;

public class DbMigrateR119ToR120 extends DbMigrateHelper {

    public DbMigrateR119ToR120(SQLiteDatabase db){
        super(db);
    }


    @Override
    public void doMigration() {
        // Nothing in the code tells what this step changed, so it changes nothing.
    }

}
