/*
 * Extends ContentView with the calls a paginated, reflowing view must answer: settings and text
 * zoom, page counting and geometry for left-to-right and right-to-left layouts, navigation to
 * fragments, text selection, column paging and scrolling. NoOpReflowableContentView implements it
 * with empty bodies and default values.
 */
package com.mirivio.android.reading.contentview;

import android.graphics.Point;
import android.graphics.Rect;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.epub3.textselection.TextSelectionPopupController;

public interface ReflowableContentView extends ContentView {
    void setEPubSettings(Content content);

    void setTextZoom(int textZoom);

    void postAfterPendingInternalMessages(Runnable runnable);

    int computePageCount(boolean isHtmlChapter);

    double getContentProgress(boolean isRightToLeft, int left, int top);

    /**
     * The page number comes before the direction flag here, while getContentRect takes them in the
     * opposite order.
     */
    Rect getPageRect(int currentPageNumber, boolean isRightToLeft);

    int getPageForPoint(boolean isUseRightToLeft, int numPages, int horizontalOffset, int yOffset);

    Point getViewCoordinates(int x, int y, boolean isRightToLeftPage, int currentPageNumber, boolean getContentCoordinates);

    Rect getContentRect(boolean isRightToLeftPage, int currentPageNumber);

    String getVersionNumber();

    /**
     * Returns nothing, so any result must come through the PageNavigator argument.
     */
    void gotoFragmentPositionAsynchronous(String fragment, boolean tryDecodingIfNotFound, PageNavigator goTo);

    /**
     * Takes a left-to-right flag, the opposite sense of the right-to-left flags elsewhere in this
     * interface, so a caller holding a right-to-left flag must negate it.
     */
    Point getPageLocation(int pageIndex, int localPageCount, boolean isLeftToRight);

    TextSelectionPopupController createTextSelectionPopupController();

    void initSelectionCallbacks(TextSelectionPopupController selectionPopUpController);

    int getCssColumnGap();

    int getPageWidth();

    int getPageHeight();

    void setupPaging(boolean isVertical, boolean isUseTwoPageSpread, int columnGap);

    void setSelectionStateListener(SelectionStateListener listener);

    ContentSelection getContentSelection();

    String getContentSelectionText();

    void resetPageReadyState(boolean debugSticky);

    void selectionDone();

    void setSelectionHighlightColor(int selectionColor);

    boolean startCustomSelection(float x, float y);

    boolean isInSelectMode();

    boolean canUseElementOffsets();

    String getPagingJSObject();

    String getPagingCSS();

    boolean useDefaultTouchForTextSelectionOnly();

    void updateColumnGapColor(int gapColor);

    void safeScrollTo(int x, int y);

    void lockAtCurrentScroll();

    void onStartLoadingChapter();

    void setCurrentPageIndex(int index);
}
