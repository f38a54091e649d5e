/*
 * Starts the sync service for the recommendations action as a signed-in user and polls the content
 * database until its recommendations table holds more than one row.
 */
package com.mirivio.android.sync;

import android.content.Intent;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.content.ContentDbProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertTrue;

/**
 * Each test gets its own StandInServer through the rule below.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /** Started for recommendations, the service fetches the user's recommendations into the database. */
    @Test
    public void recommendationsSyncFillsTheTable() throws Exception {
        FreshApp.signIn("token-r2");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncService.class).setAction("ACTION_GET_RECOMMENDATIONS");
        // Creates the service and delivers the intent through onStartCommand with flags 0 and
        // start id 1, just as a started service would receive it.
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
        ContentDbProvider db = new ContentDbProvider(RuntimeEnvironment.getApplication());
        // The fetch finishes asynchronously, so the test polls and asserts on the result of
        // waitFor rather than reading the table once.
        assertTrue(FreshApp.waitFor(() -> db.getRecommendationsTableData(new ArrayList<>()).size() > 1));
    }
}
