package com.mirivio.android.reading.callbacks;

import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.common.AbstractContentViewer;

/**
 * Viewer listener of the EPub viewers: remembers that a chapter was loaded, for the
 * first-time dialogs that wait for one.
 */
public class EPubContentViewerListener extends BaseContentViewerListener<Volume> {

    protected boolean isChapterLoad;

    @Override
    public void onChapterLoaded(AbstractContentViewer<Volume> viewer) {
        super.onChapterLoaded(viewer);
        isChapterLoad = true;
    }
}
