/*
 * Hosts a one-time data migration that the user cannot leave with the back button. Callers use
 * needsMigration to decide whether to launch it; onCreate then either starts HighlightMigrator
 * against the WebView in its layout or ends at once. The migrator reports completion through
 * finishedMigration, which returns RESULT_OK to the launching screen.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.mirivio.android.providers.dbmigration.HighlightMigrator;
import com.mirivio.android.providers.dbmigration.LongMigrator;
import com.mirivio.android.tw.R;

public class LongMigration extends Activity implements LongMigrator.LongMigratorListener {

    /**
     * Held for the activity's lifetime while the migration runs.
     */
    private HighlightMigrator highlightMigrator;

    public static boolean needsMigration() {

        return HighlightMigrator.needsMigration();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.long_migration);

        // Migrate highlights if needed, otherwise finish right away.
        if (HighlightMigrator.needsMigration()) {
            migrateHighlights();
        } else {
            // Nothing to migrate, so the caller still receives RESULT_OK.
            finishedMigration();
        }
    }

    private void migrateHighlights() {
        final WebView highlightWebView = (WebView) findViewById(R.id.highlight_migration_view);
        highlightMigrator = new HighlightMigrator(this, highlightWebView);
        highlightMigrator.startMigration(this);
    }

    @Override
    public void finishedMigration() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Do nothing and eat the event.
    }
}
