/*
 * Coordinates the text-selection popup and the dictionary popup for an EPUB viewer, driven by
 * selection callbacks and by the drag events of the selection handles. Selection start and move
 * store the current ContentSelection, while editing a highlight stores a Highlight instead; each
 * setter clears the other, so getSelectedText reads whichever one is set. Popups are found in the
 * viewer's view tree or inflated from their ViewStubs on demand, then shown at an anchor.
 * hideAllPopups drops both references, so the next show looks them up again. setViewer must run
 * before any method that reaches the viewer.
 */
package com.mirivio.android.reading.epub3.textselection;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.dictionary.DictionaryPopup;
import com.mirivio.android.reading.contentview.ContentSelection;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.EPub3WebViewController;
import com.mirivio.android.reading.epub3.textselection.ui.TextSelectionPopup;
import com.mirivio.android.reading.epub3.textselection.ui.TextSelectionView;
import com.mirivio.android.tw.R;

/**
 * @class TextSelectionPopupController
 * @description A base class to handle the text selection view and popup states
 */
public class TextSelectionPopupController implements TextSelectionView.OnSelectionMoveListener {
    private static final String LOG_TAG = TextSelectionPopupController.class.getSimpleName();

    /**
     * At most one of contentSelection and highlight is non-null, because setContentSelection and
     * setHighlight each null the other field.
     */
    private ContentSelection contentSelection;
    private Highlight highlight;

    private EPub3Viewer viewer;

    private TextSelectionPopup selectionPopup;
    private DictionaryPopup dictionaryPopup;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this controller, and
     * it is used only to delay re-showing the popups.
     */
    private Handler handler = new Handler();

    public void setContentSelection(ContentSelection contentSelection) {
        this.contentSelection = contentSelection;
        this.highlight = null;
    }

    public ContentSelection getContentSelection() {
        return contentSelection;
    }

    private void setHighlight(Highlight highlight) {
        this.highlight = highlight;
        this.contentSelection = null;
    }

    public TextSelectionActionListener createSelectionActionListener() {
        return new TextSelectionActionListener(viewer);
    }

    /**
     * Popups are hidden before the web view leaves text-selection mode. The return value reports
     * only whether popups were hidden, not whether selection mode was stopped.
     */
    public boolean removeSelectionOverlays() {
        boolean popupWasShowing = hideSelectionViews();

        final EPub3WebViewController wvc = viewer.getWebviewController();
        if (wvc.isTextSelectionModeActive()) {
            wvc.stopTextSelectionMode();
        }

        return popupWasShowing;
    }

    public void onSelectionStart(ContentSelection selection) {
        viewer.hideOverlay();

        setContentSelection(selection);

        // An empty selection text is passed to the subclass hook as the isFirstStart flag.
        initSelectionView(selection.getText().length() == 0);
    }

    public void onSelectionDone() {
        // Empty on purpose
    }

    public void onSelectionMove(ContentSelection selection) {
        setContentSelection(selection);
    }


    @Override
    public void onMovementStarts() {
        // Calling show with a null anchor is how popups are told to close, as in hideAllPopups.
        // Both popups stay hidden while a handle is dragged.
        if (selectionPopup != null) {
            selectionPopup.show(null);
        }
        if (dictionaryPopup != null) {
            dictionaryPopup.hide();
        }
    }

    @Override
    public void onMovementEnds() {
        // After 500 ms the popups are re-shown only if none is visible. getSelectedText runs when
        // the callback fires, so it sees the selection as it stands after the drag. Passing true
        // re-initializes the dictionary popup.
        handler.postDelayed(() -> {
            if (!areAnyPopupsShown()) {
                showPopups(null, true, getSelectedText());
            }
        }, 500);
    }

    /**
     * contentSelection wins over highlight. When neither is set, the result is null.
     */
    public String getSelectedText() {
        String text = null;
        if (contentSelection != null) {
            text = contentSelection.getText();
        } else if (highlight != null) {
            text = highlight.getHighlightText();
        }
        return text;
    }

    public void editExistingHighlight(SelectionAnchor anchor, Highlight annotation) {
        viewer.hideOverlay();

        initTextSelectionPopup(annotation);
        initDictionaryPopup(annotation);

        if (selectionPopup != null) {
            // setHighlight clears contentSelection, so showPopups skips the dictionary lookup (it
            // needs a content selection). Only the selection popup appears for an existing
            // highlight.
            setHighlight(annotation);
            showPopups(anchor, false, annotation.getHighlightText());
        }
    }

    private void initTextSelectionPopup(Highlight highlight) {
        // Reuses a popup already in the tree and inflates the stub only when none is found.
        // Setting GONE keeps it hidden until show is called.
        selectionPopup = (TextSelectionPopup) viewer.findViewById(R.id.text_selection_popup_view);
        if (selectionPopup == null) {
            ViewStub viewStub = (ViewStub) viewer.findViewById(R.id.text_selection_popup_view_stub);
            selectionPopup = (TextSelectionPopup) viewStub.inflate();
        }

        selectionPopup.setState(viewer, highlight);
        selectionPopup.setVisibility(View.GONE);
    }

    private void initDictionaryPopup(Highlight highlight) {
        dictionaryPopup = (DictionaryPopup) viewer.findViewById(R.id.dictionary_popup_view);
        if (null == dictionaryPopup) {
            ViewStub viewStub = (ViewStub) viewer.findViewById(R.id.dictionary_popup_view_stub);
            dictionaryPopup = (DictionaryPopup) viewStub.inflate();
        }

        dictionaryPopup.updateAppearance();
        dictionaryPopup.setVisibility(View.GONE);
    }


    public TextSelectionPopup getTextSelectionPopup() {
        return selectionPopup;
    }

    public DictionaryPopup getDictionaryPopup() {
        return dictionaryPopup;
    }

    /**
     * True when either popup reference is null, for example right after hideAllPopups.
     */
    public boolean needInit() {
        return selectionPopup == null || dictionaryPopup == null;
    }

    /**
     * This shows the popups
     * - check if the view stub is not inflated, then performs the view stub inflate
     * - show the popups
     */
    public void showPopups(SelectionAnchor anchor, boolean initPopups, String selectedText) {
        showPopups(anchor, initPopups, initPopups, selectedText);
    }

    /**
     * The selection popup is initialized only when it is absent, but the dictionary popup is
     * looked up and refreshed every time it is requested. A null anchor falls back to
     * getDefaultAnchor, which is null in this base class, so a null anchor there only logs an
     * error.
     */
    public void showPopups(SelectionAnchor anchor, boolean initTextSelectionPopup, boolean initDictionaryPopup, String selectedText) {
        if (selectionPopup == null && initTextSelectionPopup) {
            initTextSelectionPopup(null);
        }

        if (initDictionaryPopup) {
            initDictionaryPopup(null);
        }

        if (selectionPopup != null) {
            if (anchor == null) {
                anchor = getDefaultAnchor();
            }
            if (anchor != null) {
                selectionPopup.show(anchor);

                if (contentSelection != null && dictionaryPopup != null) {
                    dictionaryPopup.displayIfDefinitionExists(selectedText, anchor);
                }
            } else {
                Log.e(LOG_TAG, "SelectionAnchor is null. Can't show the popups");
            }
        }


    }

    //should be overridden by subclasses
    protected SelectionAnchor getDefaultAnchor() {
        return null;
    }

    protected void initSelectionView(boolean isFirstStart) {
        // empty by default
    }

    /**
     * Works only when both popups exist: if just one is set, nothing is hidden and false is
     * returned. Both references are nulled, so needInit becomes true and the web view's highlight
     * is deselected.
     */
    public boolean hideAllPopups() { // Returns true if any was hidden, false if none were hidden
        boolean anyHidden = false;

        if (selectionPopup != null && dictionaryPopup != null) {
            // Notify views to close.
            selectionPopup.show(null);

            // Hide the views
            selectionPopup.setVisibility(View.GONE);
            selectionPopup = null;

            dictionaryPopup.hide();
            dictionaryPopup.setVisibility(View.GONE);
            dictionaryPopup = null;

            viewer.getWebviewController().deselectHighlight();

            anyHidden = true;
        }

        return anyHidden;
    }

    public boolean areAnyPopupsShown() {
        return (selectionPopup != null && selectionPopup.getVisibility() == View.VISIBLE)
                || (dictionaryPopup != null && dictionaryPopup.getVisibility() == View.VISIBLE);
    }


    /**
     * Hides all popups by default; subclasses may hide further selection views.
     */
    protected boolean hideSelectionViews() {
        return hideAllPopups();
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // empty body on purpose
        return false;
    }

    public boolean isSelectionOverlaysVisible() {
        // the default implementation
        return false;
    }

    /**
     * On the first call both popups are null, so hideAllPopups returns without touching the
     * viewer.
     */
    public void setViewer(EPub3Viewer epub3Viewer) {
        viewer = epub3Viewer;
        hideAllPopups();
    }
}
