package com.mirivio.android.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.widget.EditText;

import com.garridex.android_epubviewer.webkit.WebView;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.Epub3JavaScriptCallback;
import com.mirivio.android.reading.epub3.textselection.AddNoteActivity;
import com.mirivio.android.tw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.List;

import static com.mirivio.android.reading.EPub3ViewerTest.chapterShown;
import static com.mirivio.android.reading.EPub3ViewerTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Test
    public void noteOnASelectionIsHighlightedAndSaved() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        // the JVM's content database may hold the highlights of an earlier test of this book
        int before = highlights(viewer).size();
        // the reader selects the passage (the renderer's part), then presses the selection popup's note button
        select(viewer, 2, 0, 2, 15, "The first river");
        viewer.findViewById(R.id.text_selection_button_add_note).performClick();
        ShadowActivity.IntentForResult forNote = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(AddNoteActivity.class.getName(), forNote.intent.getComponent().getClassName());

        Activity note = Robolectric.buildActivity(AddNoteActivity.class, forNote.intent).setup().get();
        ((EditText) note.findViewById(R.id.add_note_edit_field)).setText("Where it starts.");
        note.findViewById(R.id.add_note_save_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        shadowOf(viewer).receiveResult(forNote.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
        Books.idle(5);

        // the page script highlights the range and reports it back
        String id = ((Highlight) shadowOf(note).getResultIntent().getSerializableExtra("HIGHLIGHT_INTENT_PARAM")).getId();
        ((Epub3JavaScriptCallback) shadowOf(web(viewer)).getJavascriptInterface("Epub3")).saveHighlight(
                "{\"HighlightID\":\"" + id + "\",\"StartElementPath\":\"html > body > p:nth-of-type(1)\",\"StartCharOffset\":0,"
                        + "\"EndElementPath\":\"html > body > p:nth-of-type(1)\",\"EndCharOffset\":15,\"IsDeleted\":false,\"IsKoboBook\":false,\"IsAnnotation\":true,"
                        + "\"HighlightText\":\"The first river\",\"HighlightColor\":\"KBBlue\"}",
                "{\"id\":\"" + id + "\",\"rects\":[{\"left\":10,\"top\":20,\"width\":100,\"height\":18}]}", "");
        Books.idle(5);
        List<Highlight> saved = highlights(viewer);
        assertEquals(before + 1, saved.size());
        Highlight noted = null;
        for (Highlight highlight : saved) {
            noted = id.equals(highlight.getId()) ? highlight : noted;
        }
        assertEquals("Where it starts.", noted.getNoteText());
        assertEquals("The first river", noted.getHighlightText());
    }

    @Test
    public void twoSelectionsAreHighlightedInTheirColours() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        List<Highlight> before = highlights(viewer);
        Epub3JavaScriptCallback page = (Epub3JavaScriptCallback) shadowOf(web(viewer)).getJavascriptInterface("Epub3");
        select(viewer, 2, 0, 2, 15, "The first river");
        viewer.findViewById(R.id.text_selection_button_highlight_yellow).performClick();
        page.saveHighlight("{\"StartElementPath\":\"p:nth-of-type(1)\",\"StartCharOffset\":0,\"EndElementPath\":\"p:nth-of-type(1)\",\"EndCharOffset\":15,"
                + "\"IsDeleted\":false,\"IsKoboBook\":false,\"HighlightColor\":\"KBYellow\"}", "{\"rects\":[]}", "");
        // the reader leaves the first selection with the back key, then selects and highlights another
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        select(viewer, 3, 34, 3, 66, "I followed the leaf for an hour.");
        viewer.findViewById(R.id.text_selection_button_highlight_cyan).performClick();
        page.saveHighlight("{\"StartElementPath\":\"p:nth-of-type(2)\",\"StartCharOffset\":34,\"EndElementPath\":\"p:nth-of-type(2)\",\"EndCharOffset\":66,"
                + "\"IsDeleted\":false,\"IsKoboBook\":false,\"HighlightColor\":\"KBBlue\"}", "{\"rects\":[]}", "");
        Books.idle(5);
        List<Highlight> saved = highlights(viewer);
        assertEquals(before.size() + 2, saved.size());
        java.util.Map<String, Highlight.HighlightColor> colours = new java.util.HashMap<>();
        for (Highlight highlight : saved) {
            boolean earlier = false;
            for (Highlight old : before) {
                earlier |= old.getId().equals(highlight.getId());
            }
            if (!earlier) {
                colours.put(highlight.getHighlightText(), highlight.getHighlightColor());
            }
        }
        assertEquals(Highlight.HighlightColor.YELLOW, colours.get("The first river"));
        assertEquals(Highlight.HighlightColor.BLUE, colours.get("I followed the leaf for an hour."));
    }

    private static List<Highlight> highlights(EPub3Viewer viewer) {
        return SaxLiveContentProvider.getInstance().getHighlightList(viewer.getContent().getId(), ContentDbProvider.HighlightFilter.values()[0]);
    }

    /** The reader's selection as the renderer makes it: handed to the web view, which reports it to the app. */
    static void select(EPub3Viewer viewer, int startNode, int startOffset, int endNode, int endOffset, String text) throws InterruptedException {
        ((WebView) viewer.getWebviewController().getContentView()).select(startNode, startOffset, endNode, endOffset, text,
                new Rect(40, 200, 40, 220), new Rect(280, 200, 280, 220));
        Books.idle(5);
    }
}
