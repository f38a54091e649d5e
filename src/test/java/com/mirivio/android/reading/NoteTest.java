/*
 * Drives selections on the sample book through the viewer and checks the notes and highlights made
 * from them. Each test follows the same round trip. select hands a selection to the renderer's web
 * view, and a popup button then starts the note activity or picks a highlight colour. A note's
 * result is fed back to the viewer. The test then plays the page script's part by calling
 * saveHighlight on the Epub3 interface with the highlight's JSON and its on-page rectangles. What
 * is checked is what the content provider saved, or where the note indicators are laid out.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
        // the reader selects the passage (the renderer's part), then presses the selection popup's note button
        select(viewer, 2, 0, 2, 15, "The first river");
        viewer.findViewById(R.id.text_selection_button_add_note).performClick();
        // The note editor is started for a result, and its intent is kept so the result can be
        // delivered back under that same request.
        ShadowActivity.IntentForResult forNote = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(AddNoteActivity.class.getName(), forNote.intent.getComponent().getClassName());

        Activity note = Robolectric.buildActivity(AddNoteActivity.class, forNote.intent).setup().get();
        ((EditText) note.findViewById(R.id.add_note_edit_field)).setText("Where it starts.");
        note.findViewById(R.id.add_note_save_button).performClick();
        // Saving sets RESULT_OK on the note activity, and receiveResult then hands that result
        // intent to the viewer.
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
        // The first HighlightFilter value is the one used for every list read in these tests.
        List<Highlight> saved = SaxLiveContentProvider.getInstance().getHighlightList(viewer.getContent().getId(), ContentDbProvider.HighlightFilter.values()[0]);
        Highlight highlight = null;
        // The loop keeps the highlight whose id matches the note's.
        for (Highlight each : saved) {
            highlight = id.equals(each.getId()) ? each : highlight;
        }
        assertEquals("Where it starts.", highlight.getNoteText());
        assertEquals("The first river", highlight.getHighlightText());
    }

    @Test
    public void twoSelectionsAreHighlightedInTheirColours() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        Epub3JavaScriptCallback page = (Epub3JavaScriptCallback) shadowOf(web(viewer)).getJavascriptInterface("Epub3");
        select(viewer, 2, 0, 2, 15, "The first river");
        // The yellow button's report carries KBYellow and is expected back as YELLOW; the cyan
        // button's report below carries KBBlue and is expected back as BLUE.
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
        List<Highlight> saved = SaxLiveContentProvider.getInstance().getHighlightList(viewer.getContent().getId(), ContentDbProvider.HighlightFilter.values()[0]);
        java.util.Map<String, Highlight.HighlightColor> colours = new java.util.HashMap<>();
        for (Highlight highlight : saved) {
            // (a note that another test of this process left is no plain highlight)
            if (highlight.getNoteText() == null || highlight.getNoteText().isEmpty()) {
                // The map is keyed by highlight text, so of two highlights with the same text, the
                // last one read wins.
                colours.put(highlight.getHighlightText(), highlight.getHighlightColor());
            }
        }
        assertEquals(Highlight.HighlightColor.YELLOW, colours.get("The first river"));
        assertEquals(Highlight.HighlightColor.BLUE, colours.get("I followed the leaf for an hour."));
    }

    @Test
    public void indicatorsOfNotesCloseTogetherDoNotOverlap() throws Exception {
        FreshApp.init();
        EPub3Viewer viewer = Robolectric.buildActivity(EPub3Viewer.class,
                Books.viewerIntent(Books.sideLoad(new File("stubs/books/seven-small-rivers.epub"), "Seven Small Rivers"))).setup().get();
        assertTrue(Books.until(() -> chapterShown(viewer).contains("The first river")));
        Books.pageAnswers(viewer);
        // a note low on the page, one above it, then one just below the first
        Object[][] notes = {{2, 0, 15, "The first river", 300}, {2, 16, 22, "begins", 20}, {3, 0, 10, "It carried", 310}};
        for (Object[] each : notes) {
            select(viewer, (int) each[0], (int) each[1], (int) each[0], (int) each[2], (String) each[3]);
            viewer.findViewById(R.id.text_selection_button_add_note).performClick();
            ShadowActivity.IntentForResult forNote = shadowOf(viewer).getNextStartedActivityForResult();
            Activity note = Robolectric.buildActivity(AddNoteActivity.class, forNote.intent).setup().get();
            ((EditText) note.findViewById(R.id.add_note_edit_field)).setText("About " + each[3]);
            note.findViewById(R.id.add_note_save_button).performClick();
            shadowOf(viewer).receiveResult(forNote.intent, Activity.RESULT_OK, shadowOf(note).getResultIntent());
            Books.idle(5);
            String id = ((Highlight) shadowOf(note).getResultIntent().getSerializableExtra("HIGHLIGHT_INTENT_PARAM")).getId();
            // Node numbers are one above the paragraph's nth-of-type index, so node 2 is
            // p:nth-of-type(1) and node 3 is p:nth-of-type(2).
            String path = "html > body > p:nth-of-type(" + ((int) each[0] - 1) + ")";
            ((Epub3JavaScriptCallback) shadowOf(web(viewer)).getJavascriptInterface("Epub3")).saveHighlight(
                    "{\"HighlightID\":\"" + id + "\",\"StartElementPath\":\"" + path + "\",\"StartCharOffset\":" + each[1] + ",\"EndElementPath\":\"" + path
                            + "\",\"EndCharOffset\":" + each[2] + ",\"IsDeleted\":false,\"IsKoboBook\":false,\"IsAnnotation\":true,\"HighlightText\":\"" + each[3]
                            + "\",\"HighlightColor\":\"KBBlue\"}",
                    "{\"id\":\"" + id + "\",\"rects\":[{\"left\":10,\"top\":" + each[4] + ",\"width\":100,\"height\":18}]}", "");
            Books.idle(5);
        }
        ViewGroup indicators = viewer.findViewById(R.id.note_indicators_container);
        // There is one indicator per note, so three children.
        assertEquals(3, indicators.getChildCount());
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                View a = indicators.getChildAt(i);
                View b = indicators.getChildAt(j);
                // Two indicators are apart when one ends at or above the other's top; for example,
                // 300 to 318 and 318 to 336 pass, while 300 to 318 and 310 to 328 fail.
                assertTrue(i + " and " + j + " overlap", a.getBottom() <= b.getTop() || b.getBottom() <= a.getTop());
            }
        }
    }

    /** The reader's selection as the renderer makes it: handed to the web view, which reports it to the app. */
    static void select(EPub3Viewer viewer, int startNode, int startOffset, int endNode, int endOffset, String text) throws InterruptedException {
        ((WebView) viewer.getWebviewController().getContentView()).select(startNode, startOffset, endNode, endOffset, text,
                new Rect(40, 200, 40, 220), new Rect(280, 200, 280, 220));
        // The test idles so the selection is handled before the caller presses a popup button.
        Books.idle(5);
    }
}
