package com.mirivio.android.providers.dbmigration;

import android.database.sqlite.SQLiteDatabase;

public class DbMigrateR94ToR100 extends DbMigrateHelper {

    public DbMigrateR94ToR100(SQLiteDatabase db){
        super(db);
    }


    @Override
    public void doMigration() {
        // Nothing in the code tells what this step changed, so it changes nothing.
    }

}
