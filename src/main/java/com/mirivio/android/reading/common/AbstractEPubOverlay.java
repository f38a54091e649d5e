package com.mirivio.android.reading.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mirivio.android.content.Volume;

/**
 * An overlay laid over the pages of an EPub viewer.
 */
public abstract class AbstractEPubOverlay extends FrameLayout {

    public AbstractEPubOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void setViewer(AbstractContentViewer ePubViewer, Volume volume);

    /** @return whether the overlay is shown over the page. */
    public boolean isOverlayActive() {
        return getVisibility() == VISIBLE;
    }
}
