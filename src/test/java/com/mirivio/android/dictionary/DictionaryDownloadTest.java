/*
 * Starts a StubServer on port 8089 that serves stubs/books and registers storage figures for the
 * packages directory. It then opens the look-up page for a word through NavigationHelper, presses
 * the download button, confirms the dialog and waits for the definition to load. The server is
 * stopped after each test.
 */
package com.mirivio.android.dictionary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import com.mirivio.android.Application;
import com.mirivio.android.dictionary.util.DictionaryHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.lookup.LookupActivity;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.tw.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Download now" on the look-up page fetches the dictionary from its host (stubs/hosts) and shows the word's definition. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryDownloadTest {

    @After
    public void tearDown() {
        // Runs even when the test fails, so the port is released for later tests.
        StubServer.stop();
    }

    @Test
    public void downloadNowInstallsTheDictionary() throws Exception {
        StubServer.start(new File("stubs/books"), 8089);
        FreshApp.init();
        // ShadowStatFs reports 100000 blocks in total for this path, with 50000 free and 50000
        // available, so storage queries there have numbers to return.
        ShadowStatFs.registerStats(Application.getPackagesDir(), 100000, 50000, 50000);
        Activity reader = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.INSTANCE.launchLookupActivity(reader, "en", "rivers", null, "book", "ch1.xhtml");
        // The look-up screen is built from the intent that the launch recorded on the reader
        // activity.
        LookupActivity lookup = Robolectric.buildActivity(LookupActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        lookup.findViewById(R.id.dictionary_view_download_button).performClick();
        // Runs the posted click work so the confirmation dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        WebView definition = lookup.findViewById(R.id.definition_view);
        // The definition arrives only after the download, so it is polled for with waitFor before
        // its HTML is read.
        assertTrue(FreshApp.waitFor(() -> shadowOf(definition).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(definition).getLastLoadDataWithBaseURL().data.contains("<b>rivers</b> a word of"));
        // After the download, the English dictionary must count as installed.
        assertTrue(DictionaryHelper.INSTANCE.checkDictionary(DictionaryInfo.ENGLISH));
    }
}
