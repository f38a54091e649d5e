/*
 * Pages a chapter in the platform web view: getPagingCSS lays the body out in columns one viewport
 * wide, and page n is shown by scrolling horizontally to n times (page width + column gap).
 * setupPaging must run before the paging CSS is built and before page counts or scroll targets are
 * worked out, since all of them read columnGap. Text selection is reported as absent here: no
 * selection, custom selection refused, and selectionDone reports a cancel.
 */
package com.mirivio.android.reading.contentview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import com.mirivio.android.content.Content;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.textselection.TextSelectionPopupController;
import com.mirivio.android.tw.R;

/**
 * The paged chapter view used on emulators, which can't run the Chrome view: the platform web
 * view, paged by CSS columns one view width wide and turned by scrolling.
 */
public class EmulatorContentWebView extends NativeContentView implements ReflowableContentView {

    private SelectionStateListener selectionStateListener;
    /**
     * Pixels between CSS columns, 0 until setupPaging. Used in the CSS and in every page-stride
     * calculation.
     */
    private int columnGap;
    /**
     * Starts at 1, so a chapter not yet measured counts as one page. Only computePageCount changes
     * it.
     */
    private int pageCount = 1;
    private int currentPageIndex;

    public EmulatorContentWebView(Context context, ContentViewDelegate delegate) {
        super(context, delegate);
    }

    @Override
    public void setEPubSettings(Content content) {
        boolean night = SettingsHelper.getInstance().isNightModeOn();
        // Sets the background from night mode on each call. updateColumnGapColor writes the same
        // background color later.
        setBackgroundColor(getResources().getColor(night ? R.color.reading_background_night : R.color.reading_background));
    }

    @Override
    public void setTextZoom(final int textZoom) {
        // Posting defers the text zoom to the UI thread's queue, so it applies after work already
        // posted there.
        post(() -> getSettings().setTextZoom(textZoom));
    }

    @Override
    public void postAfterPendingInternalMessages(Runnable runnable) {
        post(runnable);
    }

    @Override
    public int computePageCount(boolean isHtmlChapter) {
        // The stride is one page plus its gap. The floor of 1 keeps it positive for a view not yet
        // laid out, where the width is 0.
        int width = Math.max(1, getPageWidth() + columnGap);
        // Ceiling division: a scroll range of 2500 with an 800 stride gives (2500 + 799) / 800 = 4
        // pages. Empty content still counts as 1 page.
        pageCount = Math.max(1, (computeHorizontalScrollRange() + width - 1) / width);
        return pageCount;
    }

    @Override
    public double getContentProgress(boolean isRightToLeft, int left, int top) {
        // Returns top divided by left, and 0 when left is 0 or negative, which avoids dividing by
        // zero.
        return left > 0 ? (double) top / left : 0;
    }

    @Override
    public Rect getPageRect(int currentPageNumber, boolean isRightToLeft) {
        return new Rect(currentPageNumber, 0, currentPageNumber + getPageWidth(), getPageHeight());
    }

    @Override
    public int getPageForPoint(boolean isUseRightToLeft, int numPages, int horizontalOffset, int yOffset) {
        // Divides the offset by the same stride used for scrolling, then clamps to 0..numPages-1.
        // An offset of 1700 with an 800 stride gives page 2. A numPages of 0 gives 0.
        int page = horizontalOffset / Math.max(1, getPageWidth() + columnGap);
        return Math.max(0, Math.min(Math.max(0, numPages - 1), page));
    }

    @Override
    public Point getViewCoordinates(int x, int y, boolean isRightToLeftPage, int currentPageNumber, boolean getContentCoordinates) {
        // The flag picks the direction: true adds the scroll offset to turn view coordinates into
        // content coordinates, false subtracts it.
        return getContentCoordinates ? new Point(x + getScrollX(), y + getScrollY()) : new Point(x - getScrollX(), y - getScrollY());
    }

    @Override
    public Rect getContentRect(boolean isRightToLeftPage, int currentPageNumber) {
        // The whole scrollable content from the origin, whatever the page.
        return new Rect(0, 0, computeHorizontalScrollRange(), computeVerticalScrollRange());
    }

    @Override
    public String getVersionNumber() {
        return null;
    }

    @Override
    public void gotoFragmentPositionAsynchronous(String fragment, boolean tryDecodingIfNotFound, PageNavigator goTo) {
        goTo.goToPageWithElement(fragment, true);
    }

    @Override
    public Point getPageLocation(int pageIndex, int localPageCount, boolean isLeftToRight) {
        return new Point(getScrollX(), pageIndex);
    }

    @Override
    public TextSelectionPopupController createTextSelectionPopupController() {
        return new TextSelectionPopupController();
    }

    @Override
    public void initSelectionCallbacks(TextSelectionPopupController selectionPopUpController) {
    }

    @Override
    public int getCssColumnGap() {
        return columnGap;
    }

    @Override
    public int getPageWidth() {
        return getWidth();
    }

    @Override
    public int getPageHeight() {
        return getHeight();
    }

    @Override
    public void setupPaging(boolean isVertical, boolean isUseTwoPageSpread, int columnGap) {
        this.columnGap = columnGap;
    }

    @Override
    public void setSelectionStateListener(SelectionStateListener listener) {
        selectionStateListener = listener;
    }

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
        if (selectionStateListener != null) {
            // Reports a cancel to the listener, if one is set, since this view keeps no selection.
            selectionStateListener.onSelectionCanceled(this);
        }
    }

    @Override
    public void setSelectionHighlightColor(int selectionColor) {
    }

    @Override
    public boolean startCustomSelection(float x, float y) {
        return false;
    }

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
        // The body fills the height and is split into columns 100vw wide with the configured gap;
        // overflow is hidden, so other columns show only by scrolling. With a gap of 20 the rule
        // reads "-webkit-column-gap: 20px". The !important flags override the chapter's own column
        // rules.
        return "html { height: 100%; }\nbody { height: 100%; margin: 0; -webkit-column-width: 100vw !important;"
                + " -webkit-column-gap: " + columnGap + "px !important; overflow: hidden; }";
    }

    @Override
    public boolean useDefaultTouchForTextSelectionOnly() {
        return false;
    }

    @Override
    public void updateColumnGapColor(int gapColor) {
        // The gap shows the view background, so the gap color replaces the night-mode color set in
        // setEPubSettings.
        setBackgroundColor(gapColor);
    }

    @Override
    public void safeScrollTo(int x, int y) {
        // Skips scrollTo when the view is already at the target, so no needless scroll events
        // fire.
        if (getScrollX() != x || getScrollY() != y) {
            scrollTo(x, y);
        }
    }

    @Override
    public void lockAtCurrentScroll() {
    }

    @Override
    public void onStartLoadingChapter() {
        // A new chapter starts at its first page.
        currentPageIndex = 0;
    }

    @Override
    public void setCurrentPageIndex(int index) {
        currentPageIndex = index;
        // Page 3 with an 800 width and a 20 gap scrolls to x 2460, y 0. This is the same stride
        // computePageCount and getPageForPoint divide by.
        safeScrollTo(index * (getPageWidth() + columnGap), 0);
    }
}
