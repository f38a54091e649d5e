package com.mirivio.android.providers.dbmigration;

/**
 * A migration that runs too long for the database upgrade and is run from the LongMigration screen.
 */
public interface LongMigrator {

    void startMigration(LongMigratorListener listener);

    interface LongMigratorListener {
        void finishedMigration();
    }
}
