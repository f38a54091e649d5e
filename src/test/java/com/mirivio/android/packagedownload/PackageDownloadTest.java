/*
 * Runs a package download through a PackageDownloadManager whose download task, no-internet dialog
 * and name lookup are overridden. Each ProgressListener call is recorded as an event string. A
 * package that exists must give "setup" first, then at least one "update", then "done", with bytes
 * written to the target file. An id with no file behind it must end with "error". Waits use
 * FreshApp.waitFor on the main looper.
 */
package com.mirivio.android.packagedownload;

import android.app.Activity;
import android.content.Context;

import com.mirivio.android.Application;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.api.onestore.OneStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PackageDownloadTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /** A package downloads to its file: listeners get the set-up, then progress, then done without error; a missing one ends with an error. */
    @Test
    public void packageTaskReportsToListeners() throws Exception {
        // Registers file-system stats for the download root, half its blocks free, so a space
        // query on that path gets figures under Robolectric.
        ShadowStatFs.registerStats(Application.ROOT_DIR, 100000, 50000, 50000);
        // The package id is a book found through a store search.
        String bookId = OneStore.getInstance().search("Rivers", 5, 0).getItems().get(0).getId();
        File target = new File(Application.ROOT_DIR, "packages/sample.zip");
        PackageDownloadManager manager = new PackageDownloadManager() {
            @Override
            protected PackageDownloadTask createDownloadTask(String fileId) {
                // Builds every task with the fixed target path, so both downloads in this test
                // write to one file.
                return new PackageDownloadTask("http://127.0.0.1:8089/files/" + fileId + "/sample.epub", target.getPath(), fileId, this);
            }

            // Left empty so no dialog is raised during the test.
            @Override
            protected void showNoInternetDialog(String fileId, Activity activity) {
            }

            // Returns the file id itself as the package name and ignores the title resource.
            @Override
            protected CharSequence fillInPackageName(Context context, String fileId, int title) {
                return fileId;
            }
        };
        List<String> events = new ArrayList<>();
        PackageDownloadManager.ProgressListener listener = new PackageDownloadManager.ProgressListener() {
            public void setupProgress(String fileId, int downloadSize, int bytesDownloaded) {
                events.add("setup");
            }

            public void updateProgress(String fileId, int downloadSize, int bytesDownloaded) {
                events.add("update");
            }

            public void onTaskDone(String fileId, boolean hadError) {
                // hadError picks between "error" and "done", so one list records both outcomes.
                events.add(hadError ? "error" : "done");
            }
        };
        manager.addProgressListener(bookId, listener);
        // Passes a null activity; downloadPackage must report that it started.
        assertTrue(manager.downloadPackage(bookId, null));
        assertTrue(FreshApp.waitFor(() -> events.contains("done")));
        assertEquals("setup", events.get(0));
        assertTrue(events.contains("update"));
        assertTrue(target.length() > 0);

        // The same listener is reused, so the "error" event joins the earlier events in one list.
        manager.addProgressListener("missing", listener);
        manager.downloadPackage("missing", null);
        assertTrue(FreshApp.waitFor(() -> events.contains("error")));
    }
}
