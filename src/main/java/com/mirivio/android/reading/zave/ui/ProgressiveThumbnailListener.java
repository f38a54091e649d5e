/*
 * A caller registers this listener on a page's status. On the first event that sets
 * resources-available to true, it logs, unregisters itself and hides the overlay.
 */
package com.mirivio.android.reading.zave.ui;

import android.view.View;

import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.PageStatus;
import com.garridex.readerlibrary.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Follows a page's status and hides the download overlay of its thumbnail once the page's
 * resources are available; it then stops listening.
 */
public class ProgressiveThumbnailListener implements PropertyChangeListener {
    private final View overlay;
    private final Page page;
    private final String tag;

    public ProgressiveThumbnailListener(View overlay, Page page, String tag) {
        this.overlay = overlay;
        this.page = page;
        this.tag = tag;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Other properties, and a false value, are ignored, so the listener stays registered until
        // availability turns true.
        if (PageStatus.Properties.RESOURCESAVAILABLE.toString().equals(event.getPropertyName())
                && Boolean.TRUE.equals(event.getNewValue())) {
            Log.d(tag, "page available: " + page.getPageIndex());
            page.getStatus().removePropertyChangeListener(this);
            // Posting to the view runs the visibility change on the view's UI thread, whichever
            // thread fired the event.
            overlay.post(() -> overlay.setVisibility(View.GONE));
        }
    }
}
