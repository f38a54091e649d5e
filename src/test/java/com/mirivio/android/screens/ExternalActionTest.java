/*
 * Runs ExternalActionActivity under Robolectric with intents built the way another app would send
 * them, and checks three outcomes: a book removed from the library with RESULT_OK, an unknown task
 * answered with RESULT_CANCELED, and the offline error dialog. Two of the tests sign in and start
 * StubServer through SignedIn.start before calling run(). run() builds the intent, takes the
 * activity through its full lifecycle and then lets background work and the main looper catch up.
 * The offline test starts no server and builds its own intent.
 */
package com.mirivio.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExternalActionTest {

    @After
    public void stop() {
        // Each test starts its own server through SignedIn.start, so each test must also end it
        // here.
        StubServer.stop();
    }

    private Activity run(String task, String id) throws Exception {
        // The task name picks the action and ContentID names the book; RemoveParams is always
        // "LIBRARY" here. The unknown-task test passes a null id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalActionActivity.class)
                .putExtra("task_name", task).putExtra("ContentID", id).putExtra("RemoveParams", "LIBRARY");
        Activity activity = Robolectric.buildActivity(ExternalActionActivity.class, intent).setup().get();
        // 20 rounds of SignedIn.settle come to about 2 s of real sleep and 6 s of simulated
        // main-looper time.
        SignedIn.settle(20);
        return activity;
    }

    @Test
    public void anOutsideIntentRemovesABookFromTheLibrary() throws Exception {
        SignedIn.start(true);
        // The library must already hold a book, which start(true) provides by syncing; on an empty
        // set, next() throws NoSuchElementException.
        String id = SaxLiveContentProvider.getInstance().getLibraryBookContentIds().iterator().next();
        Activity activity = run("com.mirivio.android.tw.LaunchRemoveBook", id);
        // The removal finishes asynchronously, so this polls until the id is gone from the
        // provider's set.
        assertTrue(FreshApp.waitFor(() -> !SaxLiveContentProvider.getInstance().getLibraryBookContentIds().contains(id)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anUnknownTaskIsCancelled() throws Exception {
        SignedIn.start(false);
        Activity activity = run("com.mirivio.android.tw.Unknown", null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aSideLoadedIdNotInTheLibraryRemovedOfflineShowsTheOfflineMessage() throws Exception {
        FreshApp.init();
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, which is the case this test
        // checks.
        shadowOf(manager).setActiveNetworkInfo(null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalActionActivity.class)
                .putExtra("task_name", "com.mirivio.android.tw.LaunchRemoveMultipleBooks")
                .putStringArrayListExtra("LibraryRemoveIDList", new ArrayList<>(Collections.singletonList("S-not-in-library")));
        Activity activity = Robolectric.buildActivity(ExternalActionActivity.class, intent).setup().get();
        // ProgressDialog is a subclass of AlertDialog, so a progress dialog would pass the first
        // check; the second check waits for the real message dialog.
        assertTrue(FreshApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        assertEquals(activity.getString(R.string.library_deletion_failed_connection),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
