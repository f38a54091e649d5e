/*
 * Drives the public-notes screen from end to end. A book-completed stat is recorded and synced to
 * the stub server, then the book is opened in the EPUB 3 viewer. The public-notes menu item starts
 * BeyondBookActivity, and the test gathers the screen's visible text by walking its view tree
 * until the last sections appear. The count beside Finished must match the one completion that was
 * synced.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.btb.BeyondBookActivity;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.readinglife.statsengine.Stat;
import com.mirivio.android.readinglife.statsengine.StatType;
import com.mirivio.android.readinglife.statsengine.StatsProvider;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.social.CommentsTest;
import com.mirivio.android.tw.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From a store book open in the reader, the public notes: the book's stats and the notes up to the reader's place. */
@RunWith(RobolectricTestRunner.class)
public class BeyondTheBookTest {

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void publicNotesShowStatsAndTheNotesFlow() throws Exception {
        // public notes are for EPUB 3 books from the store: this one
        Volume book = CommentsTest.almanac();
        // the reader finishes the book and the stats go to the server: one reader has finished it
        EventEngineHelper.INSTANCE.fireCompleteBookEvent(book);
        // The first wait makes sure the completion is counted locally before the stats are sent.
        // The second wait lasts until the unsynced count drops to zero.
        FreshApp.waitFor(() -> finished(book).getTotalCount() == 1);
        SocialRequestHelper.getInstance().sendStatsAndAwards();
        FreshApp.waitFor(() -> finished(book).getUnsynchedCount() == 0);
        // The viewer is built from the intent the app's navigation starts, then given about a
        // second of looper time to load.
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, Books.viewerIntent(book)).setup().get();
        Books.idle(10);

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.public_notes_menu_item));
        // The menu item starts another activity, so its intent is taken from the viewer's shadow
        // and used to build BeyondBookActivity.
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        Activity btb = Robolectric.buildActivity(BeyondBookActivity.class, intent).setup().get();
        List<String> texts = new ArrayList<>();
        // The list is cleared before each walk, so it holds only the current screen. The loop ends
        // once both late sections show, or when Books.until's time limit runs out.
        Books.until(() -> {
            texts.clear();
            texts(btb.getWindow().getDecorView(), texts);
            return texts.contains("No more notes") && texts.contains("Reading now");
        });
        assertEquals("Public notes", texts.get(0));
        assertTrue(texts.toString(), texts.contains("Up to my place") && texts.contains("No more notes") && texts.contains("Reading now"));
        // The count is the text just before the Finished label in view order. With one completion
        // synced, it must be 1.
        assertEquals(texts.toString(), "1", texts.get(texts.indexOf("Finished") - 1));
    }

    /**
     * Looks up the book-completed stat by the book's content type and id, the same key the tests
     * wait on.
     */
    private static Stat finished(Content book) {
        return StatsProvider.instance().getStat(StatType.STAT_TYPE_BOOK_COMPLETED, book.getType(), book.getId());
    }

    /**
     * Walks the tree depth-first in child order and collects the text of each visible, non-empty
     * TextView. Only each view's own visibility is checked, so the children of a hidden group are
     * still visited.
     */
    static void texts(View v, List<String> out) {
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
