package com.mirivio.android.providers.dbmigration;

import android.database.sqlite.SQLiteDatabase;

public class DbMigrateR123ToR124 extends DbMigrateHelper {

    public DbMigrateR123ToR124(SQLiteDatabase db){
        super(db);
    }


    @Override
    public void doMigration() {
        // Nothing in the code tells what this step changed, so it changes nothing.
    }

}
