/*
 * Handles the actions in the text selection popup, working either on an existing highlight set
 * through setHighlight or on the popup's current content selection. When the highlight field is
 * set, it always takes precedence over the selection. Picking a color for a selection creates a
 * highlight and stores it in that field, so a second color tap recolors it instead of creating
 * another. Deleting, adding notes and sharing go to the action controller, the navigation helper
 * or the share flow.
 */
package com.mirivio.android.reading.epub3.textselection;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.reading.contentview.ContentSelection;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.EPub3WebViewController;
import com.mirivio.android.share.ShareableQuote;

/**
 * Listener for all the user actions on displayed text selections and displayed existing highlights
 * (delete, add note, share etc).
 */
public class TextSelectionActionListener {
    private static final String LOG_TAG = TextSelectionActionListener.class.getSimpleName();
    private EPub3Viewer viewer;
    private TextSelectionPopupController textSelectionPopupController;
    private TextSelectionActionController textSelectionActionController;
    private EPub3WebViewController webviewController;
    private AnnotationsController annotationsController;
    // If the listener is called for an existing highlight, this field is set
    private Highlight highlight = null;

    /**
     * The collaborators are read from the viewer once, so they must already exist when this
     * listener is built.
     */
    public TextSelectionActionListener(EPub3Viewer viewer) {
        this.viewer = viewer;
        this.textSelectionPopupController = viewer.getTextSelectionPopupController();
        this.textSelectionActionController = viewer.getTextSelectionActionController();
        this.webviewController = viewer.getWebviewController();
        this.annotationsController = viewer.getAnnotationsController();
    }

    public void delete() {
        if (null != highlight) {
            // The field is cleared only inside the action, so cancelling the confirmation dialog
            // keeps the highlight selected.
            Runnable deleteAction = () -> {
                textSelectionActionController.onDeleteHighlight(highlight, true);
                highlight = null;
                textSelectionPopupController.hideAllPopups();
            };

            // Annotations ask for confirmation before deletion; plain highlights are deleted
            // immediately.
            if (highlight.isAnnotation()) {
                DialogFactory.getDeleteHighlightDialog(viewer, deleteAction).show(viewer);
            } else {
                deleteAction.run();
            }
        }
    }

    public void addNote() {
        Highlight highlightToAnnotate = highlight;
        ContentSelection selection = null;
        // With no existing highlight, a pending one is created from the selection; for an existing
        // highlight the selection passed on stays null.
        if (null == highlightToAnnotate) {
            selection = textSelectionPopupController.getContentSelection();
            if (selection != null) {
                highlightToAnnotate = textSelectionActionController.createHighlightToBeSaved(selection.getText());
            } else {
                Log.e(LOG_TAG, "SelectionInfo is null. Can't add note");
            }
        }

        if (null != highlightToAnnotate) {
            textSelectionPopupController.removeSelectionOverlays();
            NavigationHelper.INSTANCE.launchTextAnnotation(viewer, selection, highlightToAnnotate, true);
        } else {
            Log.e(LOG_TAG, "Highlight is null. Can't add note");
        }
    }

    public void shareText() {
        ContentSelection selection = textSelectionPopupController.getContentSelection();
        // An existing highlight is shared with its own data; otherwise the selected text is shared
        // with the current chapter title.
        if (null != highlight) {
            showShareTypeSelectionDialog(new ShareableQuote(viewer.getContent(), highlight, false));
        } else if (selection != null) {
            String currentChapterTitle = viewer.getCurrentChapterName();
            showShareTypeSelectionDialog(new ShareableQuote(viewer.getContent(), currentChapterTitle, selection.getText(), false));
        } else {
            Log.e(LOG_TAG,"No Highlight or SelectionInfo to share");
        }
    }

    public void shareToFacebook() {
        ContentSelection selection = textSelectionPopupController.getContentSelection();
        if (null != highlight) {
            // Same choice as shareText, with true as the last ShareableQuote argument.
            showShareTypeSelectionDialog(new ShareableQuote(viewer.getContent(), highlight, true));
        } else if (selection != null) {
            String currentChapterTitle = viewer.getCurrentChapterName();
            showShareTypeSelectionDialog(new ShareableQuote(viewer.getContent(), currentChapterTitle, selection.getText(), true));
        } else {
            Log.e(LOG_TAG,"No Highlight or SelectionInfo to share");
        }
    }

    private void showShareTypeSelectionDialog(final ShareableQuote shareableQuote) {
        shareableQuote.getVolumeIfSet();

        // When picture quotes are not allowed the quote is shared directly; otherwise overlays are
        // removed, the status bar is shown and the photo quote screen is launched.
        if(! viewer.allowPictureQuotes()) {
            shareableQuote.share(viewer);
        } else {
            viewer.getResources();
            //remove any selection overlay
            textSelectionPopupController.removeSelectionOverlays();
            viewer.showStatusBar();
            NavigationHelper.INSTANCE.launchCreatePhotoQuoteActivity(viewer, shareableQuote);
        }
    }

    public void highlightYellow() {
        highlight(false, Highlight.HighlightColor.YELLOW);
    }

    public void highlightBlue() {
        highlight(false, Highlight.HighlightColor.BLUE);
    }

    public void highlightGreen() {
        highlight(false, Highlight.HighlightColor.GREEN);
    }

    public void highlightPink() {
        highlight(false, Highlight.HighlightColor.PINK);
    }

    private void highlight(boolean isAnnotation, Highlight.HighlightColor color) {
        // New selection: the highlight is created, colored and painted, and stored in the field.
        // Existing highlight: the color is applied to the shown map, the web view, the database
        // and, for annotations, the note indicator.
        if (null == highlight) {
            ContentSelection selection = textSelectionPopupController.getContentSelection();
            if (selection != null) {
                highlight = textSelectionActionController.createHighlightToBeSaved(selection.getText());
                highlight.setHighlightColor(color);
                textSelectionActionController.applyHighlight(selection, highlight);
            } else {
                Log.e(LOG_TAG, "SelectionInfo is null");
            }
        } else {
            highlight.setHighlightColor(color);
            // The return value is ignored; the web view recolor below runs in every case.
            viewer.getAnnotationsController().updateShownHighlight(highlight);
            webviewController.changeHighlightColor(highlight.getId(), color);
            textSelectionActionController.updateHighlightColor(highlight.getId(), color);
            if (highlight.isAnnotation()) {
                annotationsController.updateNoteIndicatorColor(highlight);
            }
        }
    }

    public void setHighlight(Highlight highlight) {
        this.highlight = highlight;
    }
}
