package com.mirivio.android.rakuten;

import android.view.MotionEvent;

/**
 * Finds speech bubbles on a comic page (Japan build only); no other build has one.
 */
public interface IRakutenBubbleDetectionDelegate {

    /**
     * @return true when the touch was on a bubble and was handled
     */
    boolean handleBubble(MotionEvent event);

    void hideBubbles();
}
