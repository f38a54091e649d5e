/*
 * Opens a reflowable book with a picture and reports a tap on it through the page's Epub3 script
 * interface. It then checks that the viewer starts the image viewer with the picture's address on
 * the local server. The image viewer is built from that intent and must come to show a bitmap.
 * picture is the depth-first search for an image view holding a bitmap drawable, and the comics
 * test reuses it.
 */
package com.mirivio.android.reading;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivio.android.Application;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.Epub3JavaScriptCallback;
import com.mirivio.android.reading.epub3.ImageViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static com.mirivio.android.reading.EPub3ViewerTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @Test
    public void tappedPictureOpensFullScreenFromTheContentServer() throws Exception {
        FreshApp.init();
        // the device's free space where pictures go (Robolectric reports none unless told)
        ShadowStatFs.registerStats(Application.IMAGES_DIR, 100000, 100000, 100000);
        Intent open = Books.viewerIntent(Books.sideLoad(Books.epub("Shore Pictures", false, "<p>A gull on a post.</p><img src=\"pic.png\"/>"), "Shore Pictures"));
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, open).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("A gull on a post.")));
        // the page script reports a tapped picture through the Epub3 interface
        ((Epub3JavaScriptCallback) shadowOf(web(viewer)).getJavascriptInterface("Epub3")).showImage("pic.png");
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("/OEBPS/pic.png") && intent.getDataString().startsWith("http://127.0.0.1:"));
        ImageViewer image = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        assertTrue(Books.until(() -> picture(image.getWindow().getDecorView())));
    }

    static boolean picture(View view) {
        // Only bitmap drawables count, so an image view with another kind of drawable, or none, is
        // passed over.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search stops at the first match anywhere in the subtree.
                if (picture(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
