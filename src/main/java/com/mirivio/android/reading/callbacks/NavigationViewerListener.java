/*
 * Page loads and chapter loads update the progress bar from the book progress. Forward and
 * backward turns each count one turn in the page history view. Both kinds of view work go through
 * viewer.runOnUiThread, so it happens on the UI thread whatever thread sent the event.
 */
package com.mirivio.android.reading.callbacks;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.common.AbstractContentViewer;

/**
 * Keeps the book progress bar in step with the page shown, and counts page turns for the page
 * history (which forgets its pages after a few turns).
 */
public class NavigationViewerListener<T extends Content> implements ContentViewerLifecycleDispatcher.OnPageTurnListener<T>,
        ContentViewerLifecycleDispatcher.OnChapterLoadListener<T> {

    @Override
    public void onPageLoaded(AbstractContentViewer<T> viewer) {
        updateNavigation(viewer);
    }

    @Override
    public void onGoForward(AbstractContentViewer<T> viewer) {
        countPageTurn(viewer);
    }

    @Override
    public void onGoBackward(AbstractContentViewer<T> viewer) {
        countPageTurn(viewer);
    }

    private void countPageTurn(final AbstractContentViewer<T> viewer) {
        viewer.runOnUiThread(() -> {
            // A viewer may have no page history view, or no progress bar further down; then the
            // event changes nothing.
            if (viewer.getPageHistoryView() != null) {
                viewer.getPageHistoryView().incrementPageTurnCount();
            }
        });
    }

    @Override
    public void onChapterLoaded(AbstractContentViewer<T> viewer) {
        updateNavigation(viewer);
    }

    protected void updateNavigation(final AbstractContentViewer<T> viewer) {
        // Progress is read on the calling thread before the task is posted, so the bar shows the
        // value at the time of the event rather than when the UI thread runs the task.
        final double progress = viewer.getCurrentChapterLocationDelegate().getBookProgress();
        viewer.runOnUiThread(() -> {
            if (viewer.getBookProgressIndicatorBar() != null) {
                viewer.getBookProgressIndicatorBar().setProgress((float) progress);
            }
        });
    }
}
