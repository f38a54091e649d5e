package com.mirivio.android.reading.callbacks;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.common.AbstractContentViewer;

/**
 * Keeps the book progress bar in step with the page shown.
 */
public class NavigationViewerListener<T extends Content> implements ContentViewerLifecycleDispatcher.OnPageTurnListener<T>,
        ContentViewerLifecycleDispatcher.OnChapterLoadListener<T> {

    @Override
    public void onPageLoaded(AbstractContentViewer<T> viewer) {
        updateNavigation(viewer);
    }

    @Override
    public void onGoForward(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onGoBackward(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onChapterLoaded(AbstractContentViewer<T> viewer) {
        updateNavigation(viewer);
    }

    protected void updateNavigation(final AbstractContentViewer<T> viewer) {
        final double progress = viewer.getCurrentChapterLocationDelegate().getBookProgress();
        viewer.runOnUiThread(() -> {
            if (viewer.getBookProgressIndicatorBar() != null) {
                viewer.getBookProgressIndicatorBar().setProgress((float) progress);
            }
        });
    }
}
