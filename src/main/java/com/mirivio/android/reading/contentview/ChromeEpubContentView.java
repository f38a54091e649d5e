/*
 * A WebView-based reader view that splits ePub chapters into pages and maps between page numbers,
 * scroll offsets and content coordinates. Horizontal chapters are laid out as CSS paged columns
 * from getPagingCSS, using sizes fixed by setupPaging, and computePageCount derives the page count
 * and pageSize from the laid-out document width. Vertical-text chapters are paginated after the
 * first layout; handlePaginationDone then fetches one rectangle per page, and onDraw clips the
 * canvas to the current page. Scrolling is locked: only safeScrollTo may move the view, and any
 * other scroll, or any scroll during text selection, is reverted to the stored position.
 * setupPaging must run once the view has a size, and onStartLoadingChapter re-arms the
 * first-layout handling for each chapter.
 */
package com.mirivio.android.reading.contentview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import com.garridex.android_epubviewer.webkit.SelectionHandleClient;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.epub3.textselection.TextSelectionPopupController;
import com.mirivio.android.tw.R;

import java.util.Vector;

import org.chromium.content.browser.ContentViewCore;

/**
 * Webview to show chapters from a Chrome view based ePub book.
 */
class ChromeEpubContentView extends ChromeContentView implements ReflowableContentView {

    /**
     * Receives selection events from SelectionHandleAdapter. It is cleared in disconnect, and the
     * adapter skips notifications while it is null.
     */
    private SelectionStateListener selectionStateListener;

    /**
     * Set by onStartSelection and cleared by onSelectionDone. While it is true, onScrollChanged
     * reverts every scroll and safeScrollTo does not record a new target.
     */
    private boolean isInSelectMode;

    /**
     * Distance in CSS pixels from the start of one page, or of a two-page spread, to the next; it
     * includes the column gap. setupPaging sets it, and computePageCount recomputes it from the
     * document width.
     */
    private int pageSize;
    /**
     * Page or spread step computed by setupPaging; computePageCount starts from it before fitting
     * pages to the document width.
     */
    private int initialPageSize;
    /**
     * Page size in CSS pixels, that is, view pixels divided by display density.
     */
    private int pageWidth;
    private int pageHeight;
    /**
     * Gap in CSS pixels between columns. It is fixed at 5 for single pages, and for spreads it is
     * whatever is left of the view width after two pages.
     */
    private int cssColumnGap;
    /**
     * A zero value means no layout has been recorded since resetLayoutState. handleLayoutDone only
     * acts while either dimension is zero or less.
     */
    private int docWidth;
    private int docHeight;
    private boolean isUseTwoPageSpread;
    // this is to pass the state of the page, if it is vertical or not into
    // other functions and methods
    private boolean isVerticalTextChapter = false;
    // Indicates whether the layout has been done, which means pagination calc will be done once layout is done.
    private boolean layoutDone = false;
    /**
     * Set when the content size changes after the first layout and cleared by a new first layout
     * or by a scale change. getPageLocation uses it to choose whether one pageWidth is added to
     * the offset.
     */
    private boolean layoutUpdated = false;
    /**
     * True when the last size change widened the document by exactly one pageWidth.
     * getPageForPoint then measures right-to-left pages from the new document edge.
     */
    private boolean endSpaceAdded = false;
    /**
     * True only while safeScrollTo is running; onScrollChanged reverts any scroll made while it is
     * false.
     */
    private boolean allowScroll;
    /**
     * Scroll position that onScrollChanged restores. safeScrollTo and lockAtCurrentScroll set it.
     */
    private int currentScrollX;
    private int currentScrollY;
    /**
     * Page count reported by the last accepted pagination; it is used for vertical-text chapters.
     */
    private int pageCount;
    /**
     * Index into pageRects of the page that onDraw clips to.
     */
    private int currentPageIndex;
    /**
     * Page rectangles read from the engine in handlePaginationDone. The other two lists are filled
     * only when their debug preference is on.
     */
    private Vector<Rect> pageRects;
    private Vector<Rect> textImgRects;
    private Vector<Rect> pageCandidateRects;
    /**
     * RectF objects reused by onDraw so that drawing does not allocate a new one on each frame.
     */
    private RectF pageClipRect;
    private RectF pageCandidateRect;
    private RectF textImgRect;
    /**
     * Number of entries to read from textImgRects and pageCandidateRects. handlePaginationDone
     * resets both to zero and refills them only for enabled debug overlays.
     */
    private int textImgRectCount;
    private int pageCandidateCount;

    /**
     * Installs selection handles for the reading direction and routes their callbacks through
     * SelectionHandleAdapter. The lists and RectFs are created once here and reused for the life
     * of the view.
     */
    ChromeEpubContentView(Context context, ContentViewDelegate contentViewDelegate, boolean isRightToLeft) {
        super(context, contentViewDelegate);

        initializeSelectionHandle(null, null, isRightToLeft);
        setSelectionHandleClient( new SelectionHandleAdapter() );

        pageRects = new Vector<>();
        textImgRects = new Vector<>();
        pageCandidateRects = new Vector<>();
        pageClipRect = new RectF();
        pageCandidateRect = new RectF();
        textImgRect = new RectF();
    }

    @Override
    public void disconnect() {

        // The listener is dropped before the base class disconnects, so any later selection
        // callback finds it null and reports nothing.
        selectionStateListener = null;

        super.disconnect();
    }

    @Override
    public void setEPubSettings(Content content) {
        // Only the background colour is taken from settings: the night or day reading colour,
        // depending on night mode.
        final boolean nightModeOn = SettingsHelper.getInstance().isNightModeOn();
        this.setBackgroundColor(getResources().getColor(
                nightModeOn ? R.color.reading_background_night : R.color.reading_background));
    }

    @Override
    public void setTextZoom(final int textZoom) {
        // The zoom change is queued on the view's message queue instead of being applied during
        // this call.
        post(new Runnable() {
            @Override
            public void run() {
                getSettings().setTextZoom(textZoom);
            }
        });
    }

    @Override
    public void postAfterPendingInternalMessages(Runnable runnable) {
        // A plain post: the runnable runs after the messages already queued on the view's thread.
        post(runnable);
    }

    @Override
    public int getPageWidth(){
        return pageWidth;
    }

    @Override
    public int getPageHeight(){
        return pageHeight;
    }

    @Override
    public void setSelectionStateListener(SelectionStateListener listener) {
        this.selectionStateListener = listener;
    }

    @Override
    public ContentSelection getContentSelection() {
        // Copies the engine's selection into a ContentSelection holding node indices, offsets and
        // text. It returns null when there is no selection.
        ContentViewCore.SelectionInfo selection = getSelectionInfo();
        return selection != null ? new ContentSelection(selection.startNodeIndex(), selection.startOffset(), selection.endNodeIndex(), selection.endOffset(), selection.text()) : null;
    }

    @Override
    public String getContentSelectionText() {
        return getSelection();
    }

    @Override
    public void setSelectionHighlightColor(int color) {
        // We'll leave it to default chrome color instead.
    }

    @Override
    public boolean startCustomSelection(float startX, float startY) {
        //Default browser selection handles everything
        return false;
    }

    @Override
    public boolean isInSelectMode() {
        return isInSelectMode;
    }

    @Override
    public void resetPageReadyState(boolean isOnStopLoading) {
        //no-op
    }

    @Override
    protected void resetLayoutState() {
        // Zeroing the document size re-arms the first-time branch of handleLayoutDone.
        layoutDone = false;
        docWidth = 0;
        docHeight = 0;
    }

    @Override
    protected void handleLayoutDone(int w, int h) {
        Log.w("ChromeEpubContentView", "ChromeLayoutDone w = " + w + " h = " + h);
        // A non-positive size is treated as no layout. Otherwise only the first positive size
        // after a reset is stored; later size reports go to handleContentSizeChanged.
        if (w <= 0 || h <= 0) {
            resetLayoutState();
        } else if (docWidth <=0 || docHeight <=0) { //Ensure we only do this the first time
            layoutDone = true;
            layoutUpdated = false;
            docWidth = w;
            docHeight = h;
            endSpaceAdded = false;
            // if the page is vertical language
            if (isVerticalTextChapter)
            {
                // Vertical text is paginated in CSS pixels: for example, a 1080x1920 view at zoom
                // scale 3 gives a 360x640 viewport. onPageLoaded waits for handlePaginationDone
                // here.
                currentPageIndex = 0;
                int webviewWidth = getWidth();
                int webviewHeight = getHeight();
                float webviewScale = getZoomScale();
                int cssViewWidth = (int) (webviewWidth / webviewScale);
                int cssViewHeight = (int) (webviewHeight / webviewScale);
                pageRects.clear();
                pageCount = 0;
                doPagination(cssViewWidth, cssViewHeight);
            } else
            {
                // Horizontal chapters need no extra pagination step, so the page-loaded callback
                // is posted straight away.
                post(new Runnable() {
                    @Override
                    public void run() {
                        ContentViewClient c = getClient();
                        if (c != null) {
                            c.onPageLoaded(ChromeEpubContentView.this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void notifyScaleChange()
    {
        // For vertical text, a scale change sends the view back to the first page. Clearing
        // layoutUpdated makes getPageLocation add pageWidth again for multi-page chapters.
        if (isVerticalTextChapter)
        {
            currentPageIndex = 0;
            layoutUpdated = false;
        }
    }

    @Override
    protected void handlePaginationDone(int pageCount)
    {
        Log.w("ChromePaginationDone","pageCount=" + pageCount);
        // A repeated report with the same count, whose last page rectangle still starts at the
        // same left edge, is ignored. This means no listener call and no re-read of the
        // rectangles.
        if (this.pageCount == pageCount && pageCount > 0)
        {
            Rect rect = getPageRect(pageCount-1);
            Rect workRect = pageRects.get(pageCount - 1);
            if (workRect.left == rect.left)
                return;
        }
        this.pageCount = pageCount;
        textImgRectCount = 0;
        pageCandidateCount = 0;
        // The listener is notified through a posted runnable, so it does not run inside this
        // callback.
        post(new Runnable() {
            @Override
            public void run() {
                ContentViewClient c = getClient();
                if (c != null) {
                    c.onPageLoaded(ChromeEpubContentView.this);
                }
            }
        });
        // Every page rectangle is read again, so pageRects always holds exactly pageCount entries
        // after an accepted report. onDraw and getPageForPoint index it on that basis.
        pageRects.clear();
        for (int i = 0; i < pageCount; i ++)
        {
            Rect rect = getPageRect(i);
            pageRects.add(rect);
        }
        // Debug overlays only: text and image rectangles are read just when their preference is
        // on; otherwise the count stays zero and onDraw draws none.
        if (DebugPrefs.getInstance().showTextImgRectangles())
        {
            textImgRectCount = getTextImgRectsNum();
            Log.d("ChromePaginationDone", "amount of text/img rect is: " + textImgRectCount);

            textImgRects.clear();
            for (int i = 0; i < textImgRectCount; i++) {
                Rect rect = getTextImgRect(i);
                textImgRects.add(rect);
            }
        }
        if (DebugPrefs.getInstance().showPageCandidateRectangles())
        {
            pageCandidateCount = getPageCandidateRectsNum();
            Log.d("ChromePaginationDone", "amount of page candidate rect is: " + pageCandidateCount);

            pageCandidateRects.clear();
            for (int i = 0; i < pageCandidateCount; i++) {
                Rect rect = getPageCandidateRect(i);
                pageCandidateRects.add(rect);
            }
        }
    }

    @Override
    protected void handleContentSizeChanged(int w, int h) {
        Log.w("ChromeLayoutChange","w=" + w + " h=" + h);
        // Acts only after a first layout has been recorded and only when the size really changed,
        // so a repeated report of the same size does nothing.
        if (layoutDone && (docWidth != w || docHeight != h)) {
            layoutUpdated = true;
            endSpaceAdded = false;
            // detect and deal with adding the extra page to cover the ending RHS space
            if (w - docWidth == pageWidth) {
                endSpaceAdded = true;
            }
            docWidth = w;
            docHeight = h;
            // Vertical text is paginated again for the new size, and the view starts over at page
            // 0.
            if (isVerticalTextChapter)
            {
                currentPageIndex = 0;
                int webviewWidth = getWidth();
                int webviewHeight = getHeight();
                float webviewScale = getZoomScale();
                int cssViewWidth = (int) (webviewWidth / webviewScale);
                int cssViewHeight = (int) (webviewHeight / webviewScale);
                doPagination(cssViewWidth, cssViewHeight);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    ContentViewClient c = getClient();
                    if (c != null) {
                        c.onContentSizeChanged(ChromeEpubContentView.this);
                    }
                }
            });
        }
    }

    @Override
    public boolean useDefaultTouchForTextSelectionOnly() {
        return false;
    }

    @Override
    public int getCssColumnGap() {
        return cssColumnGap;
    }

    @Override
    public String getPagingJSObject() {
        return null;
    }

    @Override
    public String getPagingCSS() {
        // Vertical chapters get an empty body rule. Horizontal ones get paged-x overflow, the
        // column gap, and one or two page columns per spread; for example, single-page mode
        // produces a 5px gap and 1 column.
        StringBuilder sb = new StringBuilder();

        sb.append("body {\n");
        if (!isVerticalTextChapter) {
            sb.append(" overflow-y: -webkit-paged-x !important;\n");
            sb.append(" -webkit-column-gap: ").append(cssColumnGap).append("px !important;\n");
            sb.append(" -webkit-page-columns: ").append(isUseTwoPageSpread ? 2 : 1).append(" !important;\n");
        }
        sb.append(" }");
        String css = sb.toString();
        Log.w("PagingCSS",css);
        return css;
    }

    @Override
    public void gotoFragmentPositionAsynchronous(String fragment, boolean tryDecodingIfNotFound, PageNavigator navigator) {
        // Fragment navigation is left to the navigator, which looks up the page holding the
        // element.
        navigator.goToPageWithElement(fragment, true);
    }

    @Override
    public int computePageCount(boolean isHtmlChapter) {
        // Vertical chapters use the count from handlePaginationDone.
        if (isVerticalTextChapter)
            return pageCount;

        final String TAG = this.getClass().getSimpleName();
        int pageCount = 1;
        // With a two-page spread and a non-HTML chapter, this branch is skipped, so the result is
        // 1 and pageSize is left unchanged.
        if (!isUseTwoPageSpread || isHtmlChapter) {
            //it is in single page mode, including HTML chapters
            pageSize = initialPageSize;
            int _docWidth = docWidth == 0 ? pageWidth : docWidth;

            //work with multiples of page+gap widths
            _docWidth += cssColumnGap;
            // Adding one gap lets the width divide evenly into page-plus-gap steps. Example:
            // docWidth 1820, pageWidth 360, gap 5 gives 1825 / 365 = 5 spreads.
            int spreadCount = _docWidth / (pageWidth+cssColumnGap);

            if(spreadCount > 0) {
                // search alternately above and below for the nearest divisor of the document width
                int extraSpreads = 0;
                // Tries divisors spreadCount, +1, -1, +2, -2 and so on until one divides the
                // padded width. Example: 1826 with 5 spreads tests 5, 6, 4, 7, 3 and 8, then stops
                // at 2.
                for(; (_docWidth % (spreadCount + extraSpreads)) != 0; extraSpreads = ((extraSpreads <= 0) ? 0 - extraSpreads + 1 : -extraSpreads)) {
                    if(spreadCount == extraSpreads) {
                        Log.w(TAG, "computePageCount - not divisible, extraSpreads: " + spreadCount);
                        extraSpreads = 0;
                        break;
                    }
                }
                // A zero count means the document is narrower than one step, so it is treated as
                // one spread.
                spreadCount = spreadCount + extraSpreads;
            }
            else {
                Log.w(TAG, "computePageCount - spreadCount: " + spreadCount);
                spreadCount = 1;
            }

            //current spread count needs gap; unling the number of spreads changes each spread's width
            int sw = (_docWidth / spreadCount) - cssColumnGap;
            // Reached only for HTML chapters in spread mode. An odd column count is rounded down,
            // so 5 columns give 2 spreads.
            if (isUseTwoPageSpread) {
                //each spread is now 2 pages
                pageSize = (sw+cssColumnGap) * 2;
                if ((spreadCount % 2) == 1) {
                    //round to nearest even page count
                    spreadCount = spreadCount - 1;
                }
                pageCount = spreadCount/2;
            } else {
                pageCount = spreadCount;
                pageSize = sw+cssColumnGap;
            }
        }
        Log.w(TAG,"------------------------------------------------------");
        Log.w(TAG,"computePageCount - useTwoPageSpread: " + isUseTwoPageSpread);
        Log.w(TAG,"computePageCount - webview.getZoomScale(): " + getZoomScale());
        Log.w(TAG,"computePageCount - getDocumentRect().height(): " + docHeight + " " +
                "getDocumentRect().width(): " + docWidth);
        Log.w(TAG,"computePageCount - cssColumnGap: " + cssColumnGap);
        Log.w(TAG,"computePageCount - PageCount: " + pageCount);
        Log.w(TAG,"------------------------------------------------------");
        return pageCount;
    }

    @Override
    public double getContentProgress(boolean isRightToLeft, int left, int top) {
        double progress = 0.0;
        if (!isRightToLeft) {
            // Right-to-left progress is always 0.0. For left-to-right, a docWidth of 0 before
            // layout gives a double division by zero: Infinity, or NaN when left is also 0, with
            // no exception.
            progress = (double) left / docWidth;
        }
        return progress;
    }

    @Override
    public Rect getPageRect(int currentPageNumber, boolean isRightToLeft) {
        // Vertical text uses the engine's page rectangle. Horizontal page n spans n*pageSize to
        // (n+1)*pageSize across the full document height; for example, page 2 with pageSize 365
        // covers 730 to 1095.
        if (isVerticalTextChapter)
            return getPageRect(currentPageNumber);

        int height = docHeight;
        int x = pageSize * currentPageNumber;
        int width = pageSize;
        return new Rect(x, 0, x + width, height);
    }

    @Override
    public int getPageForPoint(boolean isUseRightToLeft, int localPageCount, int x, int y)
    {
        // Negative coordinates, and chapters with at most one page, both map to page 0.
        if (x < 0 || y < 0) {
            Log.w("ChromeEpubContentView", "getPageForPoint: left: " + x + " top: " + y + " " +
                    "can not be less than 0.");
            return 0;
        }
       int page = 0;
       if (localPageCount <= 1)
       {
           return 0;
       }
       // Right-to-left pages are counted from the document's right edge, plus one page width
       // unless that end space has already been added. Example: docWidth 1800, x 1000, pageSize
       // 365 with end space gives (800) / 365 = 2.
       if (isUseRightToLeft)
       {
           if (endSpaceAdded||localPageCount == 1)
            {
                page = (docWidth - x) / pageSize;
            }  else
            {
                page = (docWidth + pageWidth - x) / pageSize;
            }
            if (page < 0){
                page = 0;
                Log.w("ChromeEpubContentView", "getPageForPoint: calculated page is less than 0! " +
                        "left: " + x + " top: " + y + " docWidth: " + docWidth + " pageWidth: " + pageWidth + " pageSize: " + pageSize + " pageCount: " + localPageCount);
            }
            if (page >= localPageCount) {
                page = localPageCount - 1;
                Log.w("ChromeEpubContentView", "getPageForPoint: calculated page is too large! " +
                        "left: " + x + " top: " + y + " docWidth: " + docWidth + " pageWidth: " + pageWidth + " pageSize: " + pageSize + " pageCount: " + localPageCount);
            }
            // pageRects is indexed by page, so it must hold at least localPageCount entries. The
            // rectangles are tested with x shifted by -docWidth.
            Rect workRect = pageRects.get(page);
            if (!workRect.contains(x - docWidth,y))
            {
                // First try the neighbours
               for(int i = page+1; i < localPageCount; i ++)
               {
                   Rect rect = pageRects.get(i);
                   if (rect.contains(x - docWidth,y))
                   {
                       page = i;
                       break;
                   }
               }
            }
        } else
            page = x / pageSize;

        return page;
    }

    private double getPageOffset(int currentPageNumber, boolean isRightToLeft) {
        // Calling computePageCount(true) also recomputes pageSize, so the offset always uses the
        // single-page size fitted to the current document width.
        int totalPages = computePageCount(true);
        // Right-to-left page numbers are mirrored. Example: page 1 of 5 becomes 3, so the offset
        // is 3 * pageSize.
        int pageNum = isRightToLeft ? totalPages - currentPageNumber - 1 : currentPageNumber;
        return pageSize * pageNum;
    }

    /**
     * Returns a scroll offset in device pixels: CSS offsets are multiplied by display density. y
     * is always 0.
     */
    @Override
    public Point getPageLocation(int pageIndex, int localPageCount, boolean isLeftToRight) {

        float density = getResources().getDisplayMetrics().density;
        Log.i("ChromeEpubContentView", "------------------------------------------------------");
        int x = 0;
        if (isVerticalTextChapter) {
            // Distance from the page's right edge to pageWidth. The offset is measured back from
            // the document width, plus one pageWidth until the layout has been updated, when there
            // is more than one page.
            int x1 = pageWidth - getPageRect(pageIndex).right;
           if (layoutUpdated||localPageCount <= 1) {
               x = (int)((docWidth - x1) * density);
            } else {
               x = (int)(( docWidth + pageWidth - x1) * density);
            }
            Log.i("ChromeEpubContentView", "docWidth: " + docWidth);
            Log.i("ChromeEpubContentView", "pageWidth: " + pageWidth);
        } else {
            int pageNum = pageIndex;
            // Example: right to left, page 1 of 5 with pageSize 365 and density 2 gives pageNum 3
            // and x = 2190.
            if (!isLeftToRight) {
                pageNum = localPageCount - pageIndex - 1;
            }
            x = Math.round(pageNum * pageSize * density);
            Log.i("ChromeEpubContentView", "pageNum: " + pageNum);
            Log.i("ChromeEpubContentView", "pageSize: " + pageSize);
        }
        Log.i("ChromeEpubContentView", "currentPageNumber: " + pageIndex);
        Log.i("ChromeEpubContentView", "pageCount: " + localPageCount);
        Log.i("ChromeEpubContentView", "density: " + density);
        Log.i("ChromeEpubContentView", "getZoomScale: " + getZoomScale());
        Log.i("ChromeEpubContentView", "x: " + x);
        Log.i("ChromeEpubContentView", "------------------------------------------------------");
        return new Point(x, 0);

    }

    @Override
    public void setupPaging(boolean isVerticalTextChapter, boolean isUseTwoPageSpread, int centerGapWidthDp)
    {

        // View pixels are converted to CSS pixels by display density, so the view must already be
        // measured; a zero width gives zero-width pages.
        this.isUseTwoPageSpread = isUseTwoPageSpread;
        this.isVerticalTextChapter = isVerticalTextChapter;
        int width = getWidth();
        int height = getHeight();
        float density = getResources().getDisplayMetrics().density;
        int w = (int) ( width / density);
        int h = (int) ( height / density);
        pageHeight = h;
        if (isUseTwoPageSpread) {
            // Example: width 1600 px, density 2 and centerGapWidthDp 40 give pagePixelWidth 780,
            // pageWidth 390, w 800, cssColumnGap 20 and initialPageSize 820.
            int pagePixelWidth = (width - centerGapWidthDp) / 2;
            pageWidth = (int) (pagePixelWidth / density);
            cssColumnGap = w - 2*pageWidth;
            initialPageSize = (pageWidth+cssColumnGap)*2;
        } else {
            // A single page fills the view width. Example: 1080 px at density 3 gives pageWidth
            // 360 and, with the gap of 5, initialPageSize 365.
            pageWidth = w;
            //insert gap between pages rather than column gap;adds one cssColumnGap from left if page indicies are taken into by pageSize (which they are)
            cssColumnGap = 5;
            initialPageSize = pageWidth+cssColumnGap;
        }

        pageSize = initialPageSize;
    }

    @Override
    public Point getViewCoordinates(int x, int y, boolean isRightToLeftPage, int currentPageNumber, boolean isUseOffset) {
        // Inverse of getContentCoordinates: the page offset is subtracted, then the result is
        // scaled by zoom and rounded.
        double xc = x;
        double yc = y;
        double offset = getPageOffset(currentPageNumber, isRightToLeftPage);
        xc -= offset;
        xc *= getZoomScale();
        yc *= getZoomScale();
        return new Point((int)Math.round(xc), (int)Math.round(yc));
    }

    @Override
    public Rect getContentRect(boolean isRightToLeftPage, int currentPageNumber) {
        // Maps the view's top-left and bottom-right pixels into content coordinates. For an empty
        // view both corners are taken at 0, so the rectangle is empty.
        Point topLeft = getContentCoordinates(0, 0, isRightToLeftPage, currentPageNumber, true).first;
        int width = getWidth();
        int height = getHeight();
        Point bottomRight = getContentCoordinates(
                Math.max(width - 1, 0),
                Math.max(height - 1, 0),
                isRightToLeftPage,
                currentPageNumber,
                true).first;
        return new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
    }

    public Pair<Point, Boolean> getContentCoordinates(int x, int y, boolean isRightToLeftPage, int currentPageNumber, boolean isUseOffset) {
        // View pixels are divided by zoom and shifted by the page's offset. Example: x 100 at
        // scale 2 on a page with offset 730 gives 780. The Boolean is always false.
        double xc = x / getZoomScale();
        double yc = y / getZoomScale();
        double offset = getPageOffset(currentPageNumber, isRightToLeftPage);
        xc += offset;
        Point p = new Point((int)Math.round(xc), (int)Math.round(yc));
        return new Pair<Point, Boolean>(p, false);
    }

    @Override
    public void updateColumnGapColor(int gapColor) {
        // Sets the whole view background, replacing the colour chosen in setEPubSettings.
        this.setBackgroundColor(gapColor);
    }

    @Override
    public void safeScrollTo(int x, int y) {
        // Opens the one window in which onScrollChanged accepts a scroll. finally closes it even
        // if the scroll throws.
        allowScroll = true;
        try {
            super.safeScrollTo(x, y);
            // The target is stored only after the scroll returns, so during the call it is
            // compared against the previous position. While selecting, the scroll is undone, so
            // the previous position is kept.
            if (!isInSelectMode()) {
                currentScrollX = x;
                currentScrollY = y;
            }
        } finally {
            allowScroll = false;
        }
    }

    @Override
    public void onScrollChanged(int l, int t,
                                 int oldl, int oldt) {
        // Any scroll outside safeScrollTo, or during selection, is undone. Comparing with the
        // stored position stops the undoing scrollTo from triggering itself again.
        if ((isInSelectMode() || !allowScroll) && (l != currentScrollX || t != currentScrollY)) {
            scrollTo(currentScrollX, currentScrollY);
        }
        // The base class still receives the values of the scroll that was reported.
        super.onScrollChanged(l, t, oldl, oldt);

    }

    @Override
    public void lockAtCurrentScroll() {
        // Makes the current position the one that onScrollChanged restores.
        currentScrollX = getScrollX();
        currentScrollY = getScrollY();
    }

    @Override
    public void onStartLoadingChapter() {

        // Makes the next positive layout report count as this chapter's first.
        resetLayoutState();
    }

    @Override
    public TextSelectionPopupController createTextSelectionPopupController() {
        return new TextSelectionPopupController();
    }

    @Override
    public void initSelectionCallbacks(TextSelectionPopupController textSelectionPopupController) {
        //no-op
    }

    @Override
    public boolean canUseElementOffsets() {
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clipping applies only to vertical chapters with more than one page, a valid
        // currentPageIndex, and all debug overlays off.
        if (isVerticalTextChapter && !DebugPrefs.getInstance().showPageRectangles() &&
                !DebugPrefs.getInstance().showPageCandidateRectangles() &&
                !(DebugPrefs.getInstance().showTextImgRectangles()) &&
                !pageRects.isEmpty() && pageRects.size() > currentPageIndex && pageCount != 1) {
            // Clip the canvas to the current page so content from neighbouring pages is not drawn.
            float webviewScale = getZoomScale();
            //get the right display page
            Rect rect = pageRects.get(currentPageIndex);
            // Page rectangles are shifted by docWidth and then scaled by zoom to give canvas
            // pixels. Example: left -360, docWidth 1800 and scale 3 give 4320.
            pageClipRect.left = (docWidth + rect.left) * webviewScale;
            pageClipRect.top = rect.top * webviewScale;
            pageClipRect.right = (docWidth + rect.right) * webviewScale;
            pageClipRect.bottom = rect.bottom * webviewScale;
            canvas.clipRect(pageClipRect);
        }
        super.onDraw(canvas);
        // Debug outlines are drawn after the content, with the current page in green and the
        // others in red. The loop assumes pageRects holds pageCount entries.
        if (DebugPrefs.getInstance().showPageRectangles() && isVerticalTextChapter && !pageRects.isEmpty()) {
            Log.w("ChromeLayoutDone", "page index: " + currentPageIndex + " page count: " + pageCount);
            Log.w("ChromeLayoutDone", "canvas width: " + canvas.getWidth() + " height: " + canvas
                    .getHeight());
            float webviewScale = getZoomScale();
            for (int i = 0; i < pageCount; i++) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                if (currentPageIndex == i) {
                    paint.setColor(Color.GREEN);
                } else {
                    paint.setColor(Color.RED);
                }
                Rect rect = pageRects.get(i);
                // A single page is outlined as the whole view instead of its shifted rectangle.
                if (pageCount == 1) {
                    pageClipRect.left = 0;
                    pageClipRect.top = 0;
                    pageClipRect.right = getWidth();
                    pageClipRect.bottom = getHeight();
                } else {
                    pageClipRect.left = (docWidth + rect.left) * webviewScale;
                    pageClipRect.top = rect.top * webviewScale;

                    pageClipRect.right = (docWidth + rect.right) * webviewScale;
                    pageClipRect.bottom = rect.bottom * webviewScale;
                }
                canvas.drawRect(pageClipRect, paint);
            }
        }

        // Candidate outlines use the count stored at pagination, which is zero unless the
        // preference was on at that time.
        if (DebugPrefs.getInstance().showPageCandidateRectangles() && isVerticalTextChapter && !pageCandidateRects.isEmpty())
        {
            float webviewScale = getZoomScale();
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.CYAN);
            for (int i = 0; i < pageCandidateCount; i++) {
                Rect rect = pageCandidateRects.get(i);
                pageCandidateRect.left = (docWidth + rect.left) * webviewScale;
                pageCandidateRect.top = rect.top * webviewScale;

                pageCandidateRect.right = (docWidth + rect.right) * webviewScale;
                pageCandidateRect.bottom = rect.bottom * webviewScale;
                canvas.drawRect(pageCandidateRect, paint);
            }
        }

        // Text and image outlines use the same shift and scale as the page rectangles.
        if (DebugPrefs.getInstance().showTextImgRectangles() && isVerticalTextChapter && !textImgRects.isEmpty()) {

            float webviewScale = getZoomScale();
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.BLUE);
            for (int i = 0; i < textImgRectCount; i++) {
                Rect rect = textImgRects.get(i);
                textImgRect.left = (docWidth + rect.left) * webviewScale;
                textImgRect.top = rect.top * webviewScale;
                textImgRect.right = (docWidth + rect.right) * webviewScale;
                textImgRect.bottom = rect.bottom * webviewScale;
                canvas.drawRect(textImgRect, paint);
            }
        }
    }

    @Override
    public void setCurrentPageIndex(int currentPageIndex) {
        // Only records the index; onDraw uses it on the next draw.
        this.currentPageIndex = currentPageIndex;
    }

    /**
     * Turns the engine's selection handle callbacks into SelectionStateListener calls and tracks
     * isInSelectMode for scroll locking.
     */
    private class SelectionHandleAdapter extends SelectionHandleClient {

        @Override
        public void onStartSelection() {
            isInSelectMode = true;
            Log.d("ChromeEpubContentView", "onStartSelection");
            if (selectionStateListener != null) {
                selectionStateListener.onSelectionStart(ChromeEpubContentView.this);
            }
        }

        @Override
        public void onUpdatePosition(int startX, int startY, int endX, int endY) {
            Log.d("ChromeEpubContentView", "onUpdatePosition");
        }

        @Override
        public void onSelectionDone() {
            // The end of a selection is reported to the listener as a cancel.
            isInSelectMode = false;
            Log.d("ChromeEpubContentView", "onSelectionDone");
            if (selectionStateListener != null) {
                selectionStateListener.onSelectionCanceled(ChromeEpubContentView.this);
            }
        }

        @Override
        public void onSelectionChanged(int startNodeIndex, int startOffset, int endNodeIndex, int endOffset, Rect anchorRectDip, Rect focusRectDip) {
            Log.d("ChromeEpubContentView", "onSelectionChanged anchorRectDip(" + anchorRectDip + ") focusRectDip(" + focusRectDip + ")");
            if (selectionStateListener != null) {
                selectionStateListener.onSelectionMove(ChromeEpubContentView.this);

                // A collapsed selection, where anchor and focus are equal, gets only
                // onSelectionMove. Otherwise the focus rectangle fills the first four values and
                // the anchor the last four, as 1-pixel-wide carets whose height is at least 1 dp.
                // Example: top 10, bottom 30 and density 2 give a height of 40.
                if (!anchorRectDip.equals(focusRectDip)) {
                    //Convert DIP rects to pixels and then to the adapters format
                    float density = getContext().getResources().getDisplayMetrics().density;
                    selectionStateListener.onSelectionAnchorChange(
                            ChromeEpubContentView.this,
                            (int) (focusRectDip.left * density), //Anchor
                            (int) (focusRectDip.top * density),
                            1,
                            (int) (Math.max(focusRectDip.bottom - focusRectDip.top,1) * density),
                            (int) (anchorRectDip.left * density), //Focus
                            (int) (anchorRectDip.top * density),
                            1,
                            (int) (Math.max(anchorRectDip.bottom - anchorRectDip.top,1) * density)
                    );
                }
            }
        }
    }
}
