package com.mirivio.android.screens;

import android.app.Activity;
import android.content.Intent;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExternalActionTest {

    @After
    public void stop() {
        StubServer.stop();
    }

    private Activity run(String task, String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExternalActionActivity.class)
                .putExtra("task_name", task).putExtra("ContentID", id).putExtra("RemoveParams", "LIBRARY");
        Activity activity = Robolectric.buildActivity(ExternalActionActivity.class, intent).setup().get();
        SignedIn.settle(20);
        return activity;
    }

    @Test
    public void anOutsideIntentRemovesABookFromTheLibrary() throws Exception {
        SignedIn.start(true);
        String id = SaxLiveContentProvider.getInstance().getLibraryBookContentIds().iterator().next();
        Activity activity = run("com.mirivio.android.tw.LaunchRemoveBook", id);
        assertTrue(FreshApp.waitFor(() -> !SaxLiveContentProvider.getInstance().getLibraryBookContentIds().contains(id)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anUnknownTaskIsCancelled() throws Exception {
        SignedIn.start(false);
        Activity activity = run("com.mirivio.android.tw.Unknown", null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
