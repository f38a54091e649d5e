package com.mirivio.android.ui;

import android.view.View;

/**
 * Tells an anchored dialog where to point: at a view, or else at a point on the screen.
 */
public interface AnchoredViewSource {

    /**
     * @return the view the dialog with this id points at, or null
     */
    View getAnchorView(int dialogId);

    /**
     * @return the {x, y} screen point the dialog with this id points at, or null
     */
    int[] getAnchorPoint(int dialogId);
}
