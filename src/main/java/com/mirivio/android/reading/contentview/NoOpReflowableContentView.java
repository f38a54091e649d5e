/*
 * Implements ReflowableContentView, and through it ContentView, with no behavior: every void
 * method has an empty body and every other method returns a fixed false, 0 or null. It holds no
 * state and has no view behind it, so nothing a caller passes in is kept, run or rendered. Callers
 * that read values from it must cope with null rects, points, strings, controllers and view, and
 * with zero counts and sizes.
 */
package com.mirivio.android.reading.contentview;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.epub3.textselection.TextSelectionPopupController;

public class NoOpReflowableContentView implements ReflowableContentView {
    public NoOpReflowableContentView() {
        super();
    }

    @Override
    public void setEPubSettings(Content content) {

    }

    @Override
    public void setTextZoom(int textZoom) {

    }

    /**
     * The runnable is dropped; it is never run or queued.
     */
    @Override
    public void postAfterPendingInternalMessages(Runnable runnable) {

    }

    /**
     * Reports zero pages, and the page width and height below are zero too, so code that divides
     * by these needs a zero check.
     */
    @Override
    public int computePageCount(boolean isHtmlChapter) {
        return 0;
    }

    @Override
    public double getContentProgress(boolean isRightToLeft, int left, int top) {
        return 0;
    }

    @Override
    public Rect getPageRect(int currentPageNumber, boolean isRightToLeft) {
        return null;
    }

    @Override
    public int getPageForPoint(boolean isUseRightToLeft, int numPages, int horizontalOffset, int yOffset) {
        return 0;
    }

    @Override
    public Point getViewCoordinates(int x, int y, boolean isRightToLeftPage, int currentPageNumber, boolean getContentCoordinates) {
        return null;
    }

    @Override
    public Rect getContentRect(boolean isRightToLeftPage, int currentPageNumber) {
        return null;
    }

    /**
     * The PageNavigator is never called, so navigation that waits on it does not complete.
     */
    @Override
    public void gotoFragmentPositionAsynchronous(String fragment, boolean tryDecodingIfNotFound, PageNavigator goTo) {

    }

    @Override
    public Point getPageLocation(int pageIndex, int localPageCount, boolean isLeftToRight) {
        return null;
    }

    /**
     * Returns null, so initSelectionCallbacks gets null when fed from here; that method does
     * nothing either.
     */
    @Override
    public TextSelectionPopupController createTextSelectionPopupController() {
        return null;
    }

    @Override
    public void initSelectionCallbacks(TextSelectionPopupController selectionPopUpController) {

    }

    @Override
    public int getCssColumnGap() {
        return 0;
    }

    @Override
    public int getPageWidth() {
        return 0;
    }

    @Override
    public int getPageHeight() {
        return 0;
    }

    @Override
    public void setupPaging(boolean isVertical, boolean isUseTwoPageSpread, int columnGap) {

    }

    @Override
    public void setSelectionStateListener(SelectionStateListener listener) {

    }

    /**
     * There is no selection object, and the text below is null as well.
     */
    @Override
    public ContentSelection getContentSelection() {
        return null;
    }

    @Override
    public String getContentSelectionText() {
        return null;
    }

    @Override
    public void resetPageReadyState(boolean debugSticky) {

    }

    @Override
    public void selectionDone() {

    }

    @Override
    public void setSelectionHighlightColor(int selectionColor) {

    }

    @Override
    public boolean startCustomSelection(float x, float y) {
        return false;
    }

    /**
     * Never in selection mode, which matches startCustomSelection above always reporting false.
     */
    @Override
    public boolean isInSelectMode() {
        return false;
    }

    @Override
    public boolean canUseElementOffsets() {
        return false;
    }

    @Override
    public String getPagingJSObject() {
        return null;
    }

    @Override
    public String getPagingCSS() {
        return null;
    }

    @Override
    public boolean useDefaultTouchForTextSelectionOnly() {
        return false;
    }

    @Override
    public void updateColumnGapColor(int gapColor) {

    }

    @Override
    public void safeScrollTo(int x, int y) {

    }

    @Override
    public void lockAtCurrentScroll() {

    }

    @Override
    public void onStartLoadingChapter() {

    }

    @Override
    public void setCurrentPageIndex(int index) {

    }

    /**
     * There is no view, so callers adding getView() to a layout must check for null.
     */
    @Override
    public View getView() {
        return null;
    }

    @Override
    public void loadUrl(String url) {

    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {

    }

    @Override
    public void addJavascriptInterface(Object obj, String interfaceName) {

    }

    @Override
    public boolean setCurrentFontSet(String current) {
        return false;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void disconnect() {

    }

    /**
     * Returns zero, unlike NativeContentView, whose scale starts at 1.0.
     */
    @Override
    public float getZoomScale() {
        return 0;
    }

    @Override
    public boolean isZoomedIn() {
        return false;
    }

    /**
     * Returns false, the value NativeContentView uses when a zoom-out was scheduled, yet
     * onComplete is never run or posted.
     */
    @Override
    public boolean zoomOutCompletely(Runnable onComplete) {
        return false;
    }

    @Override
    public void stopLoading() {

    }

    @Override
    public void setClient(ContentViewClient client) {

    }

    @Override
    public String getLinkHrefAtPoint(Point coord, int slopID) {
        return null;
    }

    @Override
    public boolean toggleZoom(float x, float y) {
        return false;
    }

    @Override
    public void setFLEPubSettings() {

    }

    @Override
    public void resumeUpdatePicture() {

    }

    @Override
    public void resetScale() {

    }

    /**
     * Reports the touch as not handled.
     */
    @Override
    public boolean defaultTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean needCancelEventToAlignGestures() {
        return false;
    }

    @Override
    public int getLoadingDelay() {
        return 0;
    }

    /**
     * No version string; returns null.
     */
    @Override
    public String getVersionNumber() {
        return null;
    }

    /**
     * The script is ignored and nothing is evaluated.
     */
    @Override
    public void evaluateJavascript(String script) {

    }
}
