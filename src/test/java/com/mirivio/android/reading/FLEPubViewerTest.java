/*
 * Checks that a side-loaded book built with the flag set and pages of text opens in the
 * fixed-layout viewer, and that the second page of its spread is served by the local content
 * server. It then checks that opening the last chapter starts a view intent for an XHTML page.
 * webView finds the first web view in a depth-first walk of the window's views, which the second
 * test needs so it can fire the spread page's finished callback.
 */
package com.mirivio.android.reading;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.fixedlayout.FLEPubViewer;
import com.mirivio.android.reading.server.ContentManager;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FLEPubViewerTest {

    @Test
    public void fixedLayoutBookOpensInTheFixedLayoutViewer() throws Exception {
        FreshApp.init();
        Intent intent = Books.viewerIntent(Books.sideLoad(Books.epub("Tide Tables", true, "<p>High water at six.</p>", "<p>Low water at noon.</p>"), "Tide Tables"));
        assertEquals(FLEPubViewer.class.getName(), intent.getComponent().getClassName());
        FLEPubViewer viewer = Robolectric.buildActivity(FLEPubViewer.class, intent).setup().get();
        Books.idle(10);
        assertFalse(viewer.isFinishing());
        // the spread's frames take their pages from the local content server
        String page = IOUtils.toString(new URL(Books.pageURL(viewer, 1)), StandardCharsets.UTF_8);
        assertTrue(page.contains("Low water at noon."));
    }

    @Test
    public void lastLeftChapterOpensAsAnXhtmlPage() throws Exception {
        FreshApp.init();
        FLEPubViewer viewer = Robolectric.buildActivity(FLEPubViewer.class, Books.viewerIntent(Books.sideLoad(
                Books.epub("Tide Tables", true, "<p>High water at six.</p>", "<p>Low water at noon.</p>"), "Tide Tables"))).setup().get();
        Books.idle(10);
        // the spread's page has loaded: the viewer asks for its chapters from the local content server
        WebView web = webView(viewer.getWindow().getDecorView());
        // The finished callback is fired directly, with the URL the web view currently holds.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        Books.idle(5);
        ContentManager.INSTANCE.openLastChapter(viewer, true);
        Intent opened = null;
        // Every started activity is drained and only the last is kept, so an earlier start cannot
        // stand in for the one the chapter opened.
        for (Intent next = shadowOf(viewer).getNextStartedActivity(); next != null; next = shadowOf(viewer).getNextStartedActivity()) {
            opened = next;
        }
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().endsWith(".xhtml"));
        // The chapter goes out with the XHTML media type as well as an .xhtml address.
        assertEquals("application/xhtml+xml", opened.getType());
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        // The ViewGroup check sits in the loop condition, so a leaf view that is not a web view
        // ends the loop at once and returns null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
