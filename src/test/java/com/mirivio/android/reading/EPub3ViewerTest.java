/*
 * Opens a side-loaded reflowable book and checks what its web view received: the first chapter's
 * text, the reader's wrapping around the body, and that the page's base URL and each script it
 * references are served by the local content server. The three static helpers dig the loaded page
 * out of the viewer's web view, for this test and for the other reader tests. chapterShown returns
 * an empty string before anything has loaded, so polling it with contains can start as soon as the
 * viewer is built.
 */
package com.mirivio.android.reading;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.Epub3JavaScriptCallback;

import com.mirivio.android.providers.FreshApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import org.apache.commons.io.IOUtils;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EPub3ViewerTest {

    @Test
    public void sideLoadedEpubOpensAtItsFirstChapter() throws Exception {
        FreshApp.init();
        Content book = Books.sideLoad(new File("stubs/books/lighthouse-keepers-almanac.epub"), "The Lighthouse Keeper's Almanac");
        Intent intent = Books.viewerIntent(book);
        assertEquals(EPub3Viewer.class.getName(), intent.getComponent().getClassName());
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, intent).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The island had one tree")));
        // side-loading wrapped the body in the reader's two column divs, both closed before </body>
        assertTrue(chapterShown(viewer).replaceAll("\\s", "").contains("</p></div></div></body>"));
        // the page's own address is the chapter as the local content server serves it
        String served = IOUtils.toString(new URL(shown(viewer).baseUrl), StandardCharsets.UTF_8);
        assertTrue(served.contains("The island had one tree"));
        // and so is each script the page loads, the libraries among them
        java.util.regex.Matcher script = java.util.regex.Pattern.compile("<script[^>]* src=\"([^\"]+)\"").matcher(chapterShown(viewer));
        int scripts = 0;
        for (; script.find(); scripts++) {
            assertTrue(script.group(1), IOUtils.toString(new URL(new URL(shown(viewer).baseUrl), script.group(1)), StandardCharsets.UTF_8).length() > 0);
        }
        // The side-loaded chapter references exactly eight scripts, so any change to the set of
        // scripts the reader adds changes this count.
        assertEquals(8, scripts);
    }

    static WebView web(EPub3Viewer viewer) {
        // The controller's content view is a container, and its first child is the web view.
        return (WebView) ((ViewGroup) viewer.getWebviewController().getContentView()).getChildAt(0);
    }

    static ShadowWebView.LoadDataWithBaseURL shown(EPub3Viewer viewer) {
        // The result is null while the controller does not yet exist, as well as before any page
        // has loaded.
        return viewer.getWebviewController() == null ? null : shadowOf(web(viewer)).getLastLoadDataWithBaseURL();
    }

    static String chapterShown(EPub3Viewer viewer) {
        ShadowWebView.LoadDataWithBaseURL page = shown(viewer);
        return page == null ? "" : page.data;
    }
}
