/*
 * Collects five pass/fail flags from a file migration step. Every flag starts false, and the whole
 * migration counts as successful only when each one has been set true.
 */
package com.mirivio.android.providers.content;

public class FileMigrationResult {
    public boolean databaseMigrationSuccess;
    public boolean epubDirMigrationSuccess;
    public boolean fileMigrationSuccess;
    public boolean imagesDirMigrationSuccess;
    public boolean packagesDirMigrationSuccess;

    public boolean isSuccessful() {
        return this.epubDirMigrationSuccess && this.imagesDirMigrationSuccess && this.packagesDirMigrationSuccess && this.fileMigrationSuccess && this.databaseMigrationSuccess;
    }

    @Override
    public String toString() {
        // Lists the flags in the same order isSuccessful checks them, which makes it suitable for
        // logging.
        return "FileMigrationResult{epubDirMigrationSuccess=" + this.epubDirMigrationSuccess + ", imagesDirMigrationSuccess=" + this.imagesDirMigrationSuccess + ", packagesDirMigrationSuccess=" + this.packagesDirMigrationSuccess + ", fileMigrationSuccess=" + this.fileMigrationSuccess + ", databaseMigrationSuccess=" + this.databaseMigrationSuccess + '}';
    }
}
