package com.mirivio.android.reading.fixedlayout;

import android.view.MotionEvent;
import android.view.View;

import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.common.AbstractEPubViewerInputListener;

/**
 * Input of the fixed-layout viewer. Touches go on to the content view, whose gesture scanner
 * calls back here: a tap toggles a dog-ear, or works the overlays, or is saved for the page
 * script, which then reports a link or a default tap.
 */
public class FLEPubWebViewInputListener extends AbstractEPubViewerInputListener {

    private final FLEPubWebViewController controller;

    public FLEPubWebViewInputListener(AbstractEPubViewer viewer, FLEPubWebViewController controller) {
        super(viewer);
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Consumed input stops here; otherwise the content view gets the event.
        return isConsumeInput;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int x = (int) e.getRawX();
        int y = (int) e.getRawY();
        if (handleTapAction(x, y)) {
            return true;
        }
        if (!isConsumeInput) {
            controller.getTapHandlerJavaScriptCallback().saveTap(x, y);
        }
        return false;
    }

    @Override
    public boolean handleTapAction(int touchX, int touchY) {
        if (!isConsumeInput && viewer instanceof FLEPubViewer
                && ((FLEPubViewer) viewer).dogearController.handleTapAction(touchX, touchY)) {
            return true;
        }
        return super.handleTapAction(touchX, touchY);
    }
}
