package com.mirivio.android.helpers;

import android.app.Activity;
import android.content.Intent;

import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/**
 * A store page asked for by a book's id alone is found through the store and shown at its
 * address. Needs the stand-in server's port (run under /tmp/port8089.lock).
 */
@RunWith(RobolectricTestRunner.class)
public class WebStoreHelperTest {

    @Test
    public void storePageOfABookIsItsDetailsAddress() throws Exception {
        StubServer.start(new File("stubs/books"), 8089);
        try {
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            Intent intent = NavigationHelper.INSTANCE.createSlideoutWebStoreInformationPageIntent(from,
                    "b25d5664-8265-38d5-aab5-3001c2387f11", ContentType.Volume, null, "Seven Small Rivers", "/Library", AnalyticsConstants.Origin.Menu);
            assertEquals("http://127.0.0.1:8089/store/book/seven-small-rivers", WebStoreHelper.INSTANCE.getUrlFromIntent(intent));
        } finally {
            StubServer.stop();
        }
    }
}
