/*
 * Ties a reading session to the viewer's lifetime. A session activity is created with the content
 * id when the viewer is created, and it is destroyed only when the viewer is really finishing.
 */
package com.mirivio.android.reading.callbacks;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.util.ReadingSessionManager;

public class ReadingSessionViewerListener<T extends Content> implements ContentViewerLifecycleDispatcher.OnViewerListener<T> {
    @Override
    public void onResume(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onPostResume(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onPause(AbstractContentViewer<T> viewer) {
    }

    @Override
    public void onCreate(AbstractContentViewer<T> viewer) {
        ReadingSessionManager.getInstance().createReadingSessionActivity(viewer.getContent().getId(), viewer);
    }

    @Override
    public void onDestroy(AbstractContentViewer<T> viewer) {
        // Skipped when the activity is destroyed but not finishing, as on a configuration change,
        // so the session survives the viewer being recreated.
        if (viewer.isFinishing()) {
            ReadingSessionManager.getInstance().destroyReadingSessionActivity(viewer);
        }
    }
}
