/*
 * Turns taps on the reading view into viewer actions. A tap while the settings panel is showing
 * closes it, a tap inside a central rectangle toggles the overlay, and a tap in a side strip turns
 * the page. The rectangle is rebuilt from the display metrics and a touch-zone dimension at
 * construction and on each configuration change. Page-turn methods store the tap point in
 * navigationTouch before calling the viewer.
 */
package com.mirivio.android.reading.zave;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.mirivio.android.Application;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;

public class ZaveViewerInputListener {

    protected ZAveViewer viewer;
    protected DisplayMetrics metrics;

    /**
     * Subtracted as a raw pixel count from the screen height, so taps in that bottom band fall
     * outside the central rectangle.
     */
    private static int BOTTOM_BAR_HEIGHT = 48;

    protected Point navigationTouch;
    protected Rect overlayDisplayArea;

    public ZaveViewerInputListener(ZAveViewer viewer) {
        this.viewer = viewer;
        metrics = Application.getContext().getResources().getDisplayMetrics();
        setOverlayDisplayArea();
    }

    public void hideOverlay() {
        viewer.hideOverlay();
    }

    public void toggleOverlay(InteractionType interactionType) {
        viewer.toggleOverlay(interactionType);
    }

    public void goBack(int x, int y) {
        navigationTouch = new Point(x, y);
        viewer.goBack();
    }

    public void goForward(int x, int y) {
        navigationTouch = new Point(x, y);
        viewer.goForward();
    }

    // Hides the settings panel, toggles the overlay, or turns the page depending on where the tap landed
    public boolean handleTapAction(int x, int y) {
        if (viewer.isSettingsShowingPanel()) {
            hideOverlay();
        } else if (overlayDisplayArea.contains(x, y)) {
            // else if it's the center, toggle the overlay
            toggleOverlay(InteractionType.TAP);
        } else if (viewer.getPageProgression() == EPubInfo.PageProgression.LEFT_TO_RIGHT) {
            // With a 1080-pixel-wide screen and a 200-pixel touch zone, the rectangle spans x 200
            // to 880, so x 100 goes back and x 1000 goes forward. A tap in the bottom band with x
            // inside that span matches neither branch and does nothing.
            if (x < overlayDisplayArea.left) {
                goBack(x, y);
            } else if (x > overlayDisplayArea.right) {
                goForward(x, y);
            }
        } else if (viewer.getPageProgression() == EPubInfo.PageProgression.RIGHT_TO_LEFT) {
            // Right-to-left books mirror the mapping, so the left strip advances and the right
            // strip goes back. Any other progression value ignores side taps.
            if (x < overlayDisplayArea.left) {
                goForward(x, y);
            } else if (x > overlayDisplayArea.right) {
                goBack(x, y);
            }
        }

        return true;
    }

    // When configuration changes, the overlay area is recomputed

    public void onConfigurationChanged(Configuration newConfig) {
        setOverlayDisplayArea();
    }

    private void setOverlayDisplayArea() {
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        int touchZoneWidth = Application.getContext().getResources()
                .getDimensionPixelSize(R.dimen.zave_guided_reading_fte_touchzone_width);
        overlayDisplayArea = new Rect(touchZoneWidth, 0, width - touchZoneWidth, height - BOTTOM_BAR_HEIGHT);
    }
}
