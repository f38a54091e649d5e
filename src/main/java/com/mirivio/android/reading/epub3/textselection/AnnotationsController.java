/*
 * Tracks the highlights shown in the current chapter and keeps the note indicators in the side
 * margin in step with the page being viewed. Shown highlights live in an ordered map keyed by id,
 * and their on-page rectangles live in a HighlightIndexer; add, update and remove keep both in
 * step and redraw the indicators when an annotation is involved. A broadcast sets a flag that
 * makes the next resume reload the chapter's highlights from the content provider. That reload
 * compares them with the shown ones, strips highlights that no longer exist from the page and the
 * index, and repaints changed colors. The receiver is registered in the constructor and must be
 * released through onDestroy.
 */
package com.mirivio.android.reading.epub3.textselection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.view.ViewGroup;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.mirivio.android.Application;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.callbacks.ContentViewerLifecycleDispatcher;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.textselection.ui.NoteIndicatorsContainer;
import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track of highlight positions and handles changes in highlights.
 */
public class AnnotationsController implements ContentViewerLifecycleDispatcher.OnPageTurnListener<Volume>,
        ContentViewerLifecycleDispatcher.OnViewerListener<Volume> {
    /**
     * The action is built from the app's package name, so only broadcasts carrying this exact
     * action string match the filter below.
     */
    public static final String REFRESH_HIGHLIGHTS_ON_RESUME_ACTION = Application.getContext().getPackageName() + ".reading.epub3.textselection.AnnotationsController.refreshHighlightsOnResumeAction";
    public static IntentFilter REFRESH_HIGHLIGHTS_ON_RESUME_ACTION_FILTER = new IntentFilter(REFRESH_HIGHLIGHTS_ON_RESUME_ACTION);

    private EPub3Viewer epubViewer;
    private NoteIndicatorsContainer noteIndicatorsContainer;
    private HighlightIndexer highlightIndexer;
    // We have a map here so that we have a stable ordering while iterating
    private Map<String, Highlight> shownHighlights = new LinkedHashMap<String, Highlight>();
    /**
     * Set only by the broadcast receiver and cleared only at the end of a resume refresh, so
     * several broadcasts before a resume lead to a single reload.
     */
    private boolean refreshHighlightsOnResume = false;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (REFRESH_HIGHLIGHTS_ON_RESUME_ACTION.equals(intent.getAction())) {
                // If the extra is absent the current flag is passed as the default, so a broadcast
                // without the extra leaves the flag unchanged.
                refreshHighlightsOnResume = intent.getBooleanExtra("REFRESH_HIGHLIGHTS_ON_RESUME_INTENT_PARAM", refreshHighlightsOnResume);
            }
        }
    };

    public AnnotationsController(EPub3Viewer epubViewer) {
        this.epubViewer = epubViewer;
        // Registering here ties the receiver's lifetime to this controller, and onDestroy must be
        // called to unregister it.
        this.epubViewer.registerReceiver(receiver, REFRESH_HIGHLIGHTS_ON_RESUME_ACTION_FILTER);
        highlightIndexer = new HighlightIndexer();
        setupUI();
    }

    private void setupUI() {
        noteIndicatorsContainer =(NoteIndicatorsContainer) epubViewer.findViewById(R.id.note_indicators_container);
        ViewGroup.LayoutParams noteIndicatorsContainerParams = noteIndicatorsContainer.getLayoutParams();
        // The container is as wide as the web view's side padding, so indicators fill the margin
        // beside the text; the height spans the whole parent.
        noteIndicatorsContainerParams.width = epubViewer.getWebviewController().getSidePadding();
        noteIndicatorsContainerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    }


    public HighlightIndexer getHighlightIndexer() {
        return highlightIndexer;
    }

    /* OnViewerListener implementation */
    @Override
    public void onCreate(AbstractContentViewer<Volume> viewer) {
        // N/A
    }

    @Override
    public void onResume(AbstractContentViewer<Volume> viewer) {
        // Make sure the shown highlights are up to date (changed in edit note mode).
        // And update the note indicators in the case some of the selected highlights have changes after
        // the code in the web view DOM has been changed.
        if(!epubViewer.isChapterLoadingInProgress() && refreshHighlightsOnResume ) {
            // The provider query runs in doTask, and the comparison and map changes are posted to
            // the UI thread.
            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    final Map<String, Highlight> currentHighlights = retrieveCurrentHighlights();
                    epubViewer.runOnUiThread(() -> {
                        List<Highlight> colorChanged = new ArrayList<Highlight>();
                        for (String highlightID : currentHighlights.keySet()) {
                            // Each current id is removed from shownHighlights, so whatever is left
                            // afterwards was shown but is no longer returned. Example: shown
                            // {a,b,c} and current {b,c,d} leave shown {a}; a is deleted from the
                            // page and the index, b and c have their colors compared, and d is
                            // only picked up by the swap below.
                            Highlight shownHighlight = shownHighlights.remove(highlightID);
                            if (null != shownHighlight) {
                                Highlight currentHighlight = currentHighlights.get(highlightID);
                                // Only highlights present in both maps are compared; a highlight
                                // that is new in currentHighlights never lands in colorChanged.
                                if (currentHighlight.getHighlightColor() != shownHighlight.getHighlightColor()) {
                                    colorChanged.add(currentHighlight);
                                }
                            }
                        }

                        // The highlights still left in shownHighlights no longer exist; they are removed
                        // from the page and the index, and color changes are applied.
                        epubViewer.getWebviewController().changeHighlightCSS(shownHighlights.keySet(), colorChanged);
                        for (String highlightID : shownHighlights.keySet()) {
                            highlightIndexer.removeHighlight(highlightID);
                        }
                        // Replacing the whole map makes newly found highlights tracked without
                        // adding their rects to the indexer.
                        shownHighlights = currentHighlights;
                        refreshHighlightsOnResume = false;
                    });
                }

                @Override
                protected void onPostExecute() {
                    // Redraws the indicators for the current page from the map and index as they
                    // stand.
                    updateAnnotationsForCurrentPage();
                }
            }.submit();
        }
    }

    @Override
    public void onPostResume(AbstractContentViewer<Volume> viewer) {
        // N/A
    }

    @Override
    public void onPause(AbstractContentViewer<Volume> viewer) {
        // N/A
    }

    @Override
    public void onDestroy(AbstractContentViewer<Volume> viewer) {
        epubViewer.unregisterReceiver(receiver);
    }

    /* end OnViewerListener implementation */

    public void addShownHighlight(Highlight highlight, String highlightRectsJson) {
        // A put with an existing id replaces the old entry but keeps its position in the iteration
        // order.
        shownHighlights.put(highlight.getId(), highlight);
        highlightIndexer.addHighlight(highlightRectsJson);

        // Only annotations get margin indicators, so plain highlights skip the redraw.
        if (highlight.isAnnotation()) {
            updateAnnotationsForCurrentPage();
        }
    }

    /**
     * Updates the highlight in shown highlights collection
     * @param highlight shown highlight to be updated
     * @return true if the highlight color changed
     */
    public boolean updateShownHighlight(Highlight highlight) {
        boolean colorChanged = false;

        Highlight oldHighlight = shownHighlights.get(highlight.getId());
        shownHighlights.put(highlight.getId(), highlight);

        // True when the highlight is an annotation and either is new or was previously a plain
        // highlight. Example: old plain yellow and new annotated yellow give annotationAdded true
        // and colorChanged false, so indicators are redrawn and false is returned.
        boolean annotationAdded = highlight.isAnnotation() && (oldHighlight == null || !oldHighlight.isAnnotation());
        // An unknown id counts as a color change, so the caller repaints it.
        if (oldHighlight == null || (highlight.getHighlightColor() != oldHighlight.getHighlightColor())) {
            // new highlight or updated highlight color
            colorChanged = true;
        }

        if (annotationAdded || colorChanged) {
            updateAnnotationsForCurrentPage();
        }

        return colorChanged;
    }


    public void updateNoteIndicatorColor(Highlight note) {
        noteIndicatorsContainer.updateNoteIndicator(note);
    }

    public void removeShownHighlight(Highlight highlight) {
        shownHighlights.remove(highlight.getId());
        // The entry is removed from both the map and the index, so neither still holds rects or
        // data for this id.
        highlightIndexer.removeHighlight(highlight.getId());
        if (highlight.isAnnotation()) {
            updateAnnotationsForCurrentPage();
        }
    }

    public void updateShownHighlights() {
        // Replaces the map only; the indexer and the painted page are left as they are.
        shownHighlights = retrieveCurrentHighlights();
    }

    private Map<String, Highlight> retrieveCurrentHighlights() {
        int currentChapterNumber = epubViewer.getCurrentTocPosition();
        Volume volume = epubViewer.getContent();
        List<Highlight> highlights = SaxLiveContentProvider.getInstance().getHighlightsToApplyForChapter(volume.getId(), currentChapterNumber);
        // A LinkedHashMap keeps the provider's order; a duplicate id keeps its first position but
        // takes the later Highlight.
        Map<String, Highlight> highlightMap = new LinkedHashMap<String, Highlight>();
        for (Highlight h : highlights) {
            highlightMap.put(h.getId(), h);
        }

        return highlightMap;
    }

    public Collection<Highlight> getShownHighlights() {
        // The returned collection is a live view of the current map, so it stops reflecting
        // changes once the map is replaced by onResume or updateShownHighlights.
        return shownHighlights.values();
    }

    public Highlight getHighlight(String highlightID) {
        return shownHighlights.get(highlightID);
    }


    public SelectionAnchor getHighlightAnchor(String highlightID) {
        SelectionAnchor anchor = null;
        // Returns null when the indexer has no rects for the id. Otherwise the anchor runs from
        // the first rect's top-left to the last rect's bottom-right. Example: rects (10,20,100,40)
        // and (10,45,60,65) give start (10,20) and end (60,65) before conversion to view
        // coordinates.
        List<Rect> rects = highlightIndexer.getHighlightRects(highlightID);
        if (null != rects && !rects.isEmpty()) {
            Rect start = rects.get(0);
            Rect end = rects.get(rects.size() - 1);
            Point startAnchor = epubViewer.getWebviewController().getViewCoordinates(start.left, start.top, true, true);
            Point endAnchor = epubViewer.getWebviewController().getViewCoordinates(end.right, end.bottom, true, true);

            anchor = new SelectionAnchor(startAnchor.x, startAnchor.y, endAnchor.x, endAnchor.y);
        }

        return anchor;
    }

    /* OnPageTurnListener implementation */

    @Override
    public void onPageLoaded(AbstractContentViewer<Volume> viewer) {
        updateAnnotationsForCurrentPage();
    }

    private void updateAnnotationsForCurrentPage() {
        // Posted to the UI thread because this is reached from background work as well as from UI
        // callbacks.
        epubViewer.runOnUiThread(() -> {
            List<Pair<Highlight, Rect>> annotations = new ArrayList<>();
            int page = epubViewer.getCurrentChapterPageNumber();
            List<String> highlightIDs = highlightIndexer.getIdsForPage(page);
            // An empty or null id list still reaches setShownNotes with an empty list, which
            // clears the indicators on pages without notes.
            if (null != highlightIDs && !highlightIDs.isEmpty()) {
                for (String highlightID : highlightIDs) {
                    Highlight highlight = shownHighlights.get(highlightID);
                    // Ids in the index that are not in the map, or that belong to plain
                    // highlights, are skipped, as are ids without a first rect.
                    if (null != highlight && highlight.isAnnotation()) {
                        Rect rect = highlightIndexer.getFirstRect(highlightID);
                        if (null != rect) {
                            annotations.add(new Pair<>(highlight, rect));
                        }
                    }
                }
            }

            noteIndicatorsContainer.setShownNotes(annotations);
        });
    }

    @Override
    public void onGoForward(AbstractContentViewer<Volume> viewer) {
        // N/A
    }

    @Override
    public void onGoBackward(AbstractContentViewer<Volume> viewer) {
        // N/A
    }

    public void setNoteIndicatorsContainerVisibility(int visibility) {
        noteIndicatorsContainer.setVisibility(visibility);
    }
}
