/*
 * Turns taps in the top corners of a fixed-layout page into dog-ear toggles and keeps the ears
 * drawn in the web page in step with stored dog-ears by loading JavaScript snippets. updateHitArea
 * must run before taps can hit anything, because the two corner rectangles stay null until it
 * does. handleTapAction maps the tap into content coordinates and picks a side from the current
 * spread. handleDogEarTouch zooms out first if needed, then calls toggleDogear. The add and remove
 * overrides draw or hide the ear in the active web view before the base class records the change.
 */
package com.mirivio.android.reading.fixedlayout;

import android.graphics.Point;
import android.graphics.Rect;

import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.PageSpread;
import com.mirivio.android.util.JavaScriptHelper;

public class FLEPubDogEarController extends AbstractFLEPubDogEarController {
    /**
     * Each script is built once from a name and an expression and passed to loadUrl. The
     * no-animation variants restore state when a spread appears, while the animated show and hide
     * variants follow a user toggle.
     */
    private static final String JAVASCRIPT_SHOW_LEFT_EAR_NO_ANIMATION = JavaScriptHelper.INSTANCE.encode("SHOW_LEFT_EAR_NO_ANIMATION", "getKoboInternal().showLeftEarNoAnimation()");
    private static final String JAVASCRIPT_SHOW_RIGHT_EAR_NO_ANIMATION = JavaScriptHelper.INSTANCE.encode("SHOW_RIGHT_EAR_NO_ANIMATION", "getKoboInternal().showRightEarNoAnimation()");
    private static final String JAVASCRIPT_SHOW_LEFT_EAR = JavaScriptHelper.INSTANCE.encode("SHOW_LEFT_EAR", "getKoboInternal().showLeftEar()");
    private static final String JAVASCRIPT_SHOW_RIGHT_EAR = JavaScriptHelper.INSTANCE.encode("SHOW_RIGHT_EAR", "getKoboInternal().showRightEar()");
    private static final String JAVASCRIPT_HIDE_LEFT_EAR = JavaScriptHelper.INSTANCE.encode("HIDE_LEFT_EAR", "getKoboInternal().hideLeftEar()");
    private static final String JAVASCRIPT_HIDE_RIGHT_EAR = JavaScriptHelper.INSTANCE.encode("HIDE_RIGHT_EAR", "getKoboInternal().hideRightEar()");
    private static final String JAVASCRIPT_HIDE_BOTH_EARS_NO_ANIMATION = JavaScriptHelper.INSTANCE.encode("HIDE_BOTH_EARS_NO_ANIMATION", "getKoboInternal().hideBothEarsNoAnimation()");

    private FLEPubWebViewController viewController;
    /**
     * Both rectangles are in content coordinates and are null until updateHitArea builds them.
     */
    private Rect leftDogearRect;
    private Rect rightDogearRect;

    public FLEPubDogEarController(FLEPubViewer viewer, FLEPubWebViewController viewController) {
        super(viewer);
        this.viewController = viewController;
    }

    /**
     * Builds two squares with the dog-ear size as their side, one at the top-left and one at the
     * top-right of the content width. For example, size 80 and width 1200 give (0,0,80,80) and
     * (1120,0,1200,80). Rect.contains excludes the right and bottom edges.
     */
    public void updateHitArea() {
        int hitArea = viewController.getDogearSize();
        int contentWidth = viewController.getViewportMetrics().getContentWidth();
        leftDogearRect = new Rect(0, 0, hitArea, hitArea);
        rightDogearRect = new Rect(contentWidth - hitArea, 0, contentWidth, hitArea);
    }

    /**
     * Returns true only when the tap landed on an ear that has a page behind it and that ear was
     * toggled, so the caller can treat the tap as consumed.
     */
    public boolean handleTapAction(final int tx, final int ty) {
        final boolean result;
        final Point point = viewController.getContentCoordinates(tx, ty);

        // These are false when the point could not be mapped or the hit areas have not been built
        // yet.
        final boolean touchTouchesLeftDogear = point != null && leftDogearRect != null && leftDogearRect.contains(point.x, point.y);
        final boolean touchTouchesRightDogear = point != null && rightDogearRect != null && rightDogearRect.contains(point.x, point.y);

        if (point != null && (touchTouchesLeftDogear || touchTouchesRightDogear)) {
            // The spread, its number and the layout mode are read together while holding the
            // viewer's monitor, so the side and chapter chosen belong to one spread.
            synchronized (viewer) {
                PageSpread pageSpread = viewer.getCurrentSpread();
                int pageSpreadNumber = viewer.getCurrentSpreadNumber();
                boolean isDoublePage = viewer.isDoublePageSkeleton();

                // The left corner counts only in a double-page layout with a left page. In
                // single-page mode a right-corner tap maps to the spread's right chapter. If the
                // two squares overlap on narrow content, the left check wins.
                if (touchTouchesLeftDogear && isDoublePage && pageSpread.hasLeft()) {
                    int chapterNumber = viewer.convertSpreadNumberToChapterNumber(pageSpreadNumber, false);
                    handleDogEarTouch(chapterNumber, false);

                } else if (touchTouchesRightDogear && (!isDoublePage || pageSpread.hasRight())) {
                    int chapterNumber = viewer.convertSpreadNumberToChapterNumber(pageSpreadNumber, true);
                    handleDogEarTouch(chapterNumber, true);

                } else {
                    // A corner tap with no page on that side is not consumed.
                    result = false;
                    return result;
                }

                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    public void showDogearIfExists(FLEPubWebView webview) {
        // Hiding both ears first clears any ear left over from the previously shown spread. An
        // invalid spread number then leaves both hidden.
        webview.getContentView().loadUrl(JAVASCRIPT_HIDE_BOTH_EARS_NO_ANIMATION);

        int spreadNum = webview.getCurrentSpreadNum();
        if (viewer.isValidSpreadNumber(spreadNum)) {
            if (viewer.isDoublePageSkeleton(spreadNum)) {
                Dogear dogear;
                dogear = getDogear(viewer.convertSpreadNumberToChapterNumber(spreadNum, false));
                if (dogear != null) {
                    webview.getContentView().loadUrl(JAVASCRIPT_SHOW_LEFT_EAR_NO_ANIMATION);
                }
                dogear = getDogear(viewer.convertSpreadNumberToChapterNumber(spreadNum, true));
                if (dogear != null) {
                    webview.getContentView().loadUrl(JAVASCRIPT_SHOW_RIGHT_EAR_NO_ANIMATION);
                }
            } else {
                // A single-page spread uses its first chapter and always draws the ear on the
                // right.
                Dogear dogear = getDogear(viewer.getFirstChapterNumber(spreadNum));
                if (dogear != null) {
                    webview.getContentView().loadUrl(JAVASCRIPT_SHOW_RIGHT_EAR_NO_ANIMATION);
                }
            }
        }
    }

    @Override
    protected void addDogear(int chapterNumber, boolean isRightSide) {
        // The script goes to whichever web view is active now, not to a view passed in by the
        // caller.
        FLEPubWebView webview = viewController.getActiveWebView();
        webview.getContentView().loadUrl(isRightSide ? JAVASCRIPT_SHOW_RIGHT_EAR : JAVASCRIPT_SHOW_LEFT_EAR);
        super.addDogear(chapterNumber, isRightSide);
    }

    @Override
    protected void removeDogear(Dogear pageDogear, boolean onRightSide) {
        FLEPubWebView webview = viewController.getActiveWebView();
        webview.getContentView().loadUrl(onRightSide ? JAVASCRIPT_HIDE_RIGHT_EAR : JAVASCRIPT_HIDE_LEFT_EAR);
        super.removeDogear(pageDogear, onRightSide);
    }

    private void handleDogEarTouch(final int chapterNumber, final boolean onRightSide) {
        // When zoomed in, the toggle is deferred to the callback that runs once the zoom-out has
        // completed, rather than happening at once.
        if (viewController.getActiveWebView().getContentView().isZoomedIn()) {
            viewController.getActiveWebView().getContentView().zoomOutCompletely(() -> toggleDogear(chapterNumber, onRightSide));
        } else {
            toggleDogear(chapterNumber, onRightSide);
        }
    }

    @Override
    protected void doRefreshDogearOnResume() {
        viewController.getActiveWebView().getContentView().loadUrl(JAVASCRIPT_HIDE_BOTH_EARS_NO_ANIMATION);
        showDogearIfExists(viewController.getActiveWebView());
    }
}
