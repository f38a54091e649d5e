/*
 * Opens the sample book, launches the full-screen book search through the navigation helper,
 * builds that activity from the started intent, and types three queries into it. find fills the
 * search field and fires the keyboard's search action on it. Results are read both from the
 * activity's message text and from the Epub3SearchController singleton. The queries cover a word
 * in the book, a word absent from it, and a misspelling close to a book word.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.ir.search.query.api.SearchState;
import com.mirivio.android.lookup.FullScreenBookSearchActivity;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.Epub3SearchController;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader searches the open book for a word, then for ones it does not hold. */
@RunWith(RobolectricTestRunner.class)
public class InBookSearchTest {

    @Test
    public void typedWordIsFoundInTheBookAndAMissingOneIsNot() throws Exception {
        FreshApp.init();
        Intent open = Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"));
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class, open).setup().get();
        Books.idle(10);
        // The search is started with the book's id and its first chapter's file name.
        NavigationHelper.INSTANCE.launchBookSearchActivity(viewer, null, viewer.getContent().getId(), "ch1.xhtml");
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(FullScreenBookSearchActivity.class.getName(), intent.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(FullScreenBookSearchActivity.class, intent).setup().get();
        TextView msg = search.findViewById(R.id.book_search_msg);

        find(search, "wheel");
        // The message text is polled until it reports the count.
        assertTrue(msg.getText().toString(), Books.until(() -> msg.getText().toString().equals("2 matches found")));
        assertEquals(2, Epub3SearchController.INSTANCE.getResultCount());
        // The first result group lies in chapter index 1.
        assertEquals(1, Epub3SearchController.INSTANCE.getChapterForGroup(0));

        find(search, "elephant");
        assertTrue(msg.getText().toString(), Books.until(() -> msg.getText().toString().equals("No matches found")));

        // a word that sounds like one of the book's is offered instead
        find(search, "weel");
        // The controller's state, not the message, marks the phonetic fallback, and result 0 then
        // carries the book's word rather than the typed one.
        assertTrue(Books.until(() -> Epub3SearchController.INSTANCE.getSearchState() == SearchState.MATCHED_PHONETIC));
        assertEquals("wheel", Epub3SearchController.INSTANCE.getResult(0).match);
    }

    private static void find(Activity search, String word) {
        EditText input = search.findViewById(R.id.book_search_text);
        input.setText(word);
        // Search is triggered through the editor action, the same path as the keyboard's search
        // key.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }
}
