/*
 * Asks the navigation helper to launch the end-of-preview screen for a side-loaded book from a
 * bare activity, and takes the intent it started for a result. It builds that screen from the
 * intent and collects the text of its visible views to check that the heading and the save button
 * appear. texts walks the view tree depth first.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.content.Volume;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.reading.common.EndOfPreviewActivity;

import com.mirivio.android.providers.FreshApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EndOfPreviewTest {

    @Test
    public void endOfPreviewScreenOpensForTheBook() throws Exception {
        FreshApp.init();
        Volume book = (Volume) Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.INSTANCE.launchEndOfPreviewActivity(from, book);
        // The launch is started for a result, so its intent is taken from the for-result queue
        // rather than the plain one.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(EndOfPreviewActivity.class, intent).setup().get();
        Books.idle(10);
        List<String> texts = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), texts);
        assertFalse(screen.isFinishing());
        assertTrue(texts.toString(), texts.contains("End of Preview") && texts.contains("Save preview"));
    }

    static void texts(View v, List<String> out) {
        // A view that is hidden or gone ends the walk for its whole subtree, so text beneath it is
        // never collected.
        if (v.getVisibility() != View.VISIBLE) return;
        // Text views with empty text are left out of the list.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }
}
