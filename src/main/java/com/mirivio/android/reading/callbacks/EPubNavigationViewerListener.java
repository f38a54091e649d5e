package com.mirivio.android.reading.callbacks;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.common.AbstractContentViewer;

/**
 * Also keeps the scrubber of an EPub viewer in step: its range follows the chapter's page count
 * and the book's chapters, and an open scrubber moves to the page shown.
 */
public class EPubNavigationViewerListener<T extends Content> extends NavigationViewerListener<T> {

    @Override
    protected void updateNavigation(final AbstractContentViewer<T> viewer) {
        super.updateNavigation(viewer);
        if (viewer instanceof AbstractEPubViewer) {
            final AbstractEPubViewer epubViewer = (AbstractEPubViewer) viewer;
            epubViewer.runOnUiThread(() -> {
                epubViewer.getScrubber().updateMaxValues();
                if (epubViewer.isScrubberActive()) {
                    epubViewer.getScrubber().setToPage(epubViewer.getPageReference());
                }
            });
        }
    }
}
