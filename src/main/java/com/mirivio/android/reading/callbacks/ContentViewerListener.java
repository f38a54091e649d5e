package com.mirivio.android.reading.callbacks;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.common.AbstractContentViewer;

/**
 * Hears every event of a viewer, and picks the first-time dialogs it shows.
 */
public interface ContentViewerListener<T extends Content> extends ContentViewerLifecycleDispatcher.OnViewerListener<T>,
        ContentViewerLifecycleDispatcher.OnPageTurnListener<T>, ContentViewerLifecycleDispatcher.OnChapterLoadListener<T> {

    void onOpenBook(AbstractContentViewer<T> viewer);

    void onCloseBook(AbstractContentViewer<T> viewer);

    boolean showFTEs(AbstractContentViewer<T> viewer);

    boolean shouldShowMoreFTEs(int dialogId);
}
