/*
 * Creates and persists highlights for the EPUB viewer and passes delete and color changes to the
 * database and the web view. A new highlight is built for the current chapter and held as the
 * pending highlight. applyHighlight asks the web view to paint it, and saveHighlight then
 * completes it with the JSON and rects the web view reports, stores it, registers it with the
 * AnnotationsController and fires an event. The pending field is cleared on success or through the
 * error path. Results from the note activity are turned into add, edit or delete steps.
 */
package com.mirivio.android.reading.epub3.textselection;

import android.app.Activity;
import android.content.Intent;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.contentview.ContentSelection;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the persistence and display of text selection highlights
 */
public class TextSelectionActionController {
    private static final String LOG_TAG = TextSelectionActionController.class.getSimpleName();

    private EPub3Viewer viewer;
    // when adding a highlight or a note, this field keeps the highlight until the action is complete
    private Highlight highlightToBeSaved = null;

    public TextSelectionActionController(EPub3Viewer viewer) {
        this.viewer = viewer;
    }

    /**
     * The chapter path comes from the TOC item at the current position. Calling this replaces any
     * highlight still pending.
     */
    public Highlight createHighlightToBeSaved(String selectionText) {
        Volume volume = viewer.getContent();
        TOCItemList toc = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
        String currentChapterTitle = viewer.getCurrentChapterName();
        int currentChapterNumber = viewer.getCurrentTocPosition();
        String fullPath = toc.getEPubItem(currentChapterNumber).getFullPath();
        String chapterPath = EPubUtil.getInstance().getChapterContentPathFromFullPath(fullPath, volume.getId());
        highlightToBeSaved = new Highlight(volume.getId(), currentChapterNumber, chapterPath,
                currentChapterTitle, selectionText);
        return highlightToBeSaved;
    }

    /**
     * Storing the highlight as pending here is what lets saveHighlight finish it once the web view
     * reports its JSON and rects.
     */
    public void applyHighlight(ContentSelection selection, Highlight highlight) {
        this.highlightToBeSaved = highlight;
        viewer.getWebviewController().highlightSelection(
                selection,
                highlight.getId(),
                highlight.isAnnotation(),
                highlight.getHighlightColor()
        );
    }

    /**
     * A pending highlight must exist; without one the first setter throws inside the try, and the
     * call ends in the error dialog.
     */
    public void saveHighlight(String highlightJson, String highlightRectsJson) {
        try {
            Volume volume = viewer.getContent();

            highlightToBeSaved.setJson(highlightJson);
            // -1 when the rects JSON holds no rects or cannot be parsed.
            double chapterProgress = getChapterProgressFromHighlightRects(highlightRectsJson);
            highlightToBeSaved.setChapterProgress(chapterProgress);
            // Mark this as already sent to server if this is a side-loaded book
            if (EPubUtil.getInstance().isEpubSideloaded(volume.getId())) {
                highlightToBeSaved.setSentToServer(true);
            }
            highlightToBeSaved.setLastModified(DateUtil.getStandardDate());

            // Saving comes before display registration, so a failed save leaves the highlight out
            // of the shown map.
            SaxLiveContentProvider.getInstance().saveHighlight(highlightToBeSaved, true);
            viewer.getAnnotationsController().addShownHighlight(highlightToBeSaved, highlightRectsJson);

            if (highlightToBeSaved.isAnnotation()) {
                EventEngineHelper.INSTANCE.fireAddNoteEvent(
                        highlightToBeSaved.getHighlightText(),
                        highlightToBeSaved.getNoteText(),
                        volume
                );
            } else {
                EventEngineHelper.INSTANCE.fireAddHighlightEvent(highlightToBeSaved.getHighlightText(), volume);
            }

            // Cleared only after every step succeeded; on failure handleSaveHighlightError clears
            // it instead.
            highlightToBeSaved = null;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error saving the highlight", e);
            handleSaveHighlightError();
        }
    }

    /**
     * Uses the first rect's left and top. Example: {"rects":[{"left":12,"top":340}]} yields
     * getContentProgress(12, 340); an empty array or a parse error returns -1.
     */
    private double getChapterProgressFromHighlightRects(String highlightRectsJson) {
        double chapterProgress = -1d;

        try {
            JSONArray rects = new JSONObject(highlightRectsJson).getJSONArray("rects");
            if (rects.length() > 0) {
                JSONObject rect = rects.getJSONObject(0);
                int left = rect.getInt("left");
                int top = rect.getInt("top");
                chapterProgress = viewer.getWebviewController().getContentProgress(left, top);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to get chapter progress", e);
        }

        return chapterProgress;
    }

    public void handleSaveHighlightError() {
        highlightToBeSaved = null;
        // Clearing the pending highlight first means a later saveHighlight call cannot reuse a
        // failed one.
        DialogFactory.getErrorDialog(viewer, viewer.getString(R.string.highlight_not_saved_message)).show(viewer);
    }

    /**
     * The highlight leaves the screen at once, and the database and shown state are updated in the
     * background. With delete false, only the shown state is cleared.
     */
    public void onDeleteHighlight(Highlight highlight, boolean delete) {
        // Remove from screen first
        viewer.getWebviewController().deleteHighlight(highlight.getId());

        // Then remove from database
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                if (delete) {
                    SaxLiveContentProvider.getInstance().deleteHighlight(highlight);
                }
                viewer.getAnnotationsController().removeShownHighlight(highlight);
            }
        }.submit();
    }


    /**
     * Updates the database only; callers repaint the web view themselves.
     */
    public void updateHighlightColor(final String highlightID, final Highlight.HighlightColor highlightColor) {
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                SaxLiveContentProvider.getInstance().updateHighlightColor(highlightID, highlightColor);
            }
        }.submit();
    }

    public void onAddNoteActivityReturned(int requestCode, int resultCode, Intent data) {
        // 194: add note request, 199: edit note request
        if (requestCode == 194) {
            // Results with any other request code or result code are ignored.
            if (resultCode == Activity.RESULT_OK) {
                onAddNoteCompleted(data);
            }
        } else if(requestCode == 199) {
            if (resultCode == Activity.RESULT_OK) {
                onEditNoteCompleted(data);
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                // the note was deleted
                Highlight highlight = (Highlight) data.getSerializableExtra("HIGHLIGHT_INTENT_PARAM");
                // Passing false skips the database delete and only clears the screen and the shown
                // state.
                onDeleteHighlight(highlight, false);
            }
        }

    }

    private void onAddNoteCompleted(Intent data) {
        final Highlight highlight = (Highlight) data.getSerializableExtra("HIGHLIGHT_INTENT_PARAM");
        // A missing selection extra becomes -1 in the rebuilt ContentSelection.
        final int startNodeIndex = data.getIntExtra("SELECTION_START_NODE_INTENT_PARAM", -1);
        final int startOffset = data.getIntExtra("SELECTION_START_OFFSET_INTENT_PARAM", -1);
        final int endNodeIndex = data.getIntExtra("SELECTION_END_NODE_INTENT_PARAM", -1);
        final int endOffset = data.getIntExtra("SELECTION_END_OFFSET_INTENT_PARAM", -1);

        ContentSelection selection = new ContentSelection(startNodeIndex, startOffset, endNodeIndex, endOffset, highlight.getHighlightText());
        applyHighlight(selection, highlight);
    }

    private void onEditNoteCompleted(Intent data) {
        final Highlight highlight = (Highlight) data.getSerializableExtra("HIGHLIGHT_INTENT_PARAM");
        // Only a color change needs a repaint; the annotation indicator is handled inside
        // updateShownHighlight.
        boolean colorChanged = viewer.getAnnotationsController().updateShownHighlight(highlight);
        if (colorChanged) {
            viewer.getWebviewController().changeHighlightColor(highlight.getId(), highlight.getHighlightColor());
        }
    }
}
