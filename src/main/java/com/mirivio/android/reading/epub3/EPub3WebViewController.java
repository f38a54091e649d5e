/*
 * Drives a paged web content view that shows one reflowable ePub chapter at a time, and keeps the
 * chapter's page count, current page and writing mode. A load starts in loadChapter, which stores
 * the target page and anchor. It may then run the ExtraLoadHandler data task, and it goes on to
 * loadChapterPath, which builds the chapter markup on a background task or wraps an image chapter
 * in generated HTML. Content view callbacks then set up columns (onPageFinished) and count pages
 * (onPageLoaded). Once onChapterSetupFinished runs, onPostChapterLoaded jumps to the stored
 * target. Touch events pass through a delegate to gesture detectors, and selection events go to
 * the viewer's popup controller. destroy sets a flag that the asynchronous callbacks check, then
 * swaps in a no-op content view.
 */
package com.mirivio.android.reading.epub3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Anchor;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.providers.responsehandlers.ReflowableChapterHandler;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.CSSOverride;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.LandscapeLayout;
import com.mirivio.android.reading.common.AbstractEPubViewerInputListener;
import com.mirivio.android.reading.common.AbstractWebViewController;
import com.mirivio.android.reading.common.ChapterLoadHelper;
import com.mirivio.android.reading.common.WritingMode;
import com.mirivio.android.reading.contentview.ContentSelection;
import com.mirivio.android.reading.contentview.ContentView;
import com.mirivio.android.reading.contentview.ContentViewClient;
import com.mirivio.android.reading.contentview.ContentViewDelegate;
import com.mirivio.android.reading.contentview.ContentViewFactory;
import com.mirivio.android.reading.contentview.NoOpReflowableContentView;
import com.mirivio.android.reading.contentview.PageNavigator;
import com.mirivio.android.reading.contentview.ReflowableContentView;
import com.mirivio.android.reading.contentview.SelectionStateListener;
import com.mirivio.android.reading.epub3.textselection.HighlightIndexer;
import com.mirivio.android.reading.epub3.textselection.SelectionAnchor;
import com.mirivio.android.reading.epub3.textselection.TextSelectionPopupController;
import com.mirivio.android.reading.fixedlayout.GestureObserver;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.JavaScriptHelper;
import com.mirivio.android.util.PageNumber;
import com.mirivio.android.util.XmlHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements PageNavigator because updateIndexer hands this controller to the anchor and highlight
 * indexers, which can then map points to pages and request jumps through it.
 */
@SuppressLint("SetJavaScriptEnabled")
public class EPub3WebViewController extends AbstractWebViewController implements PageNavigator  {

    /**
     * Both wrappers take the same positional arguments: source URL, page width and height in
     * pixels, CSS float value, and head markup. This lets loadChapterPath format either one with a
     * single argument array.
     */
    public final static String SVG_CHAPTERS_HTML_WRAPPER;
    public final static String IMAGE_CHAPTERS_HTML_WRAPPER;

    static {
        // Sizes the div to exactly one page and centres the image inside it with auto side
        // margins, while max-width and max-height keep the image within the page box.
        IMAGE_CHAPTERS_HTML_WRAPPER =
                "<html><head>%5$s</head><body style=\"margin: 0px !important; padding: 0px !important;\">" +
                        "<div style=\"margin: 0px !important; padding: 0px !important; float:%4$s; width:%2$dpx; height:%3$dpx;\">" +
                            "<img src=\"%1$s\" style=\"display: block; margin-left: auto; margin-right: auto; max-width:%2$dpx; max-height:%3$dpx;\" />" +
                        "</div>" +
                    "</body></html>";

        // Shows SVG content in a borderless, non-scrolling iframe sized to the page, with body
        // margins and padding forced to zero so the frame starts at the page origin.
        SVG_CHAPTERS_HTML_WRAPPER =
                "<html><head>%5$s</head><body style=\" margin: 0 !important; padding: 0 !important;\">" +
                        "<iframe src=\"%1$s\" frameborder=\"0\" marginheight=\"0\" marginwidth=\"0\" scrolling=\"no\" width=\"%2$d\" height=\"%3$d\" style=\"margin: 0 !important; padding: 0 !important; float:%4$s;\" id=\"SVGWrapper\" />" +
                    "</body></html>";
    }

    /**
     * Pixel sizes read once from dimension resources in the constructor. The side, top and bottom
     * values become the container padding, and the side and top values also shift content
     * coordinates into the parent's coordinates in getViewCoordinates and onSelectionAnchorChange.
     */
    private final int WEBVIEW_CENTER_GAP_WIDTH;
    private final int WEBVIEW_LEFT_RIGHT_OFFSET;
    private final int WEBVIEW_TOP_OFFSET;
    private final int WEBVIEW_BOTTOM_OFFSET;
    
    /**
     * Set to a NoOpReflowableContentView by destroy, so calls made after destruction reach that
     * object and not the destroyed view.
     */
    private ReflowableContentView contentView;

    /**
     * Zero-based page index and chapter page total. onPageReady and checkPageCount take the total
     * from computePageCount, and goToPage(int, boolean) keeps the index at 0 or above.
     */
    private int pageCount;
    private int currentPageNumber;
    /**
     * Target kept while a chapter loads; loadChapter and goToPage store it, and
     * onPostChapterLoaded resolves it against the new page count.
     */
    private PageNumber pageNum = PageNumber.FIRST;
    /**
     * Fragment kept with pageNum; when it is not empty, it takes precedence over the page number
     * once the chapter is loaded.
     */
    private String anchor;

    private EPub3Viewer viewer;
    /**
     * Page index to TOC anchor, built by mapTocAnchorsToPages after each load; null when the
     * chapter has no anchors or the indexer is empty.
     */
    TreeMap<Integer, Anchor> tocAnchorsPageMapping;
    /**
     * Only VERTICAL_RL counts as vertical and only HORIZONTAL_TB as left-to-right, so UNDEFINED is
     * neither; the constructor replaces this initial value with the default for the page
     * progression.
     */
    private WritingMode writingMode = WritingMode.UNDEFINED;
    /**
     * Set once by destroy and checked by every asynchronous continuation before it touches the
     * content view.
     */
    private boolean isDestroyed;

	private Epub3JavaScriptCallback tapHandlerJavaScriptCallback;

    /**
     * Optional; when null, loadChapter goes straight to loadChapterPath and onChapterSetupFinished
     * skips its background step, but onPageReady still asks it for chapter setup data.
     */
    private ExtraLoadHandler loadHandler;
    /**
     * Created in the constructor only when the debug preference for highlight rectangles is on;
     * goToPage redraws it after each page change.
     */
    private RectOverlayView highlightRectOverlayView;

    @Override
    protected AbstractEPubViewerInputListener initializeInputListener(AbstractEPubViewer viewer) {
        inputListener = new EPub3WebViewInputListener(viewer, this);
        return inputListener;
    }

    /**
     * The content view builds the controller, and it is bound to this viewer before it is
     * returned.
     */
    public TextSelectionPopupController createTextSelectionPopupController() {
        TextSelectionPopupController popupController = contentView.createTextSelectionPopupController();
        popupController.setViewer(viewer);
        return popupController;
    }

    /**
     * Hooks run around a chapter load. loadDataForChapter runs on a background task before the
     * chapter path loads, but not on reloads. getDataForChapterSetup is read in onPageReady for
     * HTML chapters and sent to the setupChapter script. loadDataOnPostChapterLoad runs in the
     * background just before onPostChapterLoaded.
     */
    public interface ExtraLoadHandler {
        ChapterSetupData getDataForChapterSetup();
        void loadDataForChapter();
        void loadDataOnPostChapterLoad();

        /**
         * Marker type; the controller passes its instances through to the JavaScript wrapper
         * without reading them.
         */
        public static interface ChapterSetupData {}
    }

    public void onConfigurationChanged() {
        // Lets the input listener recompute the area it treats as the overlay region after the
        // window changes.
        inputListener.setOverlayDisplayArea();
    }

    public void setLoadHandler(ExtraLoadHandler loadHandler) {
        this.loadHandler = loadHandler;
    }

    public boolean isUseTwoPageSpread() {
        // The layout setting is compared by ordinal, so it must hold the TWO_PAGE_LAYOUT enum
        // position for a spread to be possible.
        boolean useTwoPageSpread = SettingsHelper.getInstance().getReadingSettings().getLandscapeLayoutForOrientation() == LandscapeLayout.TWO_PAGE_LAYOUT.ordinal();
        // True when text direction disagrees with page progression. For example, right-to-left
        // progression with HORIZONTAL_TB is inverted, and left-to-right progression with
        // VERTICAL_RL or UNDEFINED is also inverted, because neither counts as left-to-right.
        boolean writingModeInverted = (viewer.isPageProgressionRightToLeft() && isTextDirectionLeftToRight()) ||
                (viewer.isPageProgressionRightToLeft() == false && isTextDirectionLeftToRight() == false);

        useTwoPageSpread &= !writingModeInverted; // not two page if text direction doesn't match the page progression
        useTwoPageSpread &= !isVertical(); // not two page if text is vertical
        useTwoPageSpread &= !(viewer.getCurrentChapterEPubItem().isImageChapter() ||
                viewer.getCurrentChapterEPubItem().isImageWrappedInXhtmlChapter()) ; // not two page if image chapter
        return useTwoPageSpread;
    }

    public boolean updateWritingMode(String writingModeCss) {
        // Returns true only when the CSS value maps to a different mode. In that case the loading
        // flag is cleared and the chapter reloads at the stored pageNum, so the caller knows a
        // reload has started.
        boolean updated = false;
        WritingMode oldWritingMode = writingMode;
        writingMode = WritingMode.fromCssValue(writingModeCss);
        Log.d(getClass().getSimpleName(), "writing mode is: " + writingMode + ", (" + writingModeCss + ")");

        if (writingMode != oldWritingMode) {
            viewer.setIsChapterLoadingInProgress(false);
            viewer.reloadCurrentContent(pageNum);
            updated = true;
        }
        return updated;
    }
    
    public WritingMode getWritingMode() {
    	return writingMode;
    }

    public boolean isVertical() {
        return writingMode == WritingMode.VERTICAL_RL;
    }

    public boolean isTextDirectionLeftToRight() {
        return writingMode == WritingMode.HORIZONTAL_TB;
    }

    /**
     * Sets the flag before cancelling, so any onPostExecute that still runs sees the controller as
     * destroyed. Each task is cancelled with interruption allowed. The content view is
     * disconnected, then swapped for the no-op view before the old one is destroyed, so nothing
     * reaches the old view while it is being torn down. The anchor index is cleared last.
     */
    public void destroy()
    {
        isDestroyed = true;
        if (loadChapterAsyncTask != null) {
            loadChapterAsyncTask.cancel(true);
        }

        if (loadChapterPathAsyncTask != null) {
            loadChapterPathAsyncTask.cancel(true);
        }

        if (onChapterSetupFinishedAsyncTask != null) {
            onChapterSetupFinishedAsyncTask.cancel(true);
        }

        if (contentView != null) {
            contentView.disconnect();
            ReflowableContentView oldContentView = contentView;
            contentView = new NoOpReflowableContentView();

            oldContentView.destroy();
        }
        anchorIndexer.clear();
    }
    
    public int getCurrentChapterPageCount() {
        return pageCount;
    }

    public int getCurrentPageNumber() {
        return currentPageNumber;
    }
    
    public double getCurrentProgress() {
        return getProgress(currentPageNumber);
    }

    /**
     * Measures progress at the middle of the page, so page 2 of 10 gives 2.5 / 10 = 0.25, and the
     * last page of 4 gives 3.5 / 4 = 0.875.
     */
    public double getProgress(int pageNumber) {
        return (pageNumber + 0.5) / pageCount;
    }

    /**
     * The content view converts the offset on the current page; right-to-left handling applies
     * only to vertical text with right-to-left progression. With adjustToMargin, the side margin
     * and header height are added, so with a 16 px margin and a 48 px header, (100, 200) becomes
     * (116, 248) in the container's parent coordinates.
     */
    public Point getViewCoordinates(int xOffsetPx, int yOffsetPx, boolean contentContained, boolean adjustToMargin) {
        Point p = contentView.getViewCoordinates(xOffsetPx, yOffsetPx,
                isVertical() && viewer.isPageProgressionRightToLeft(), currentPageNumber, contentContained);
        if (adjustToMargin) {
            p.offset(getWebviewLeftOffset(), getWebviewTopOffset());
        }
        return p;
    }

    /**
     * Uses the same right-to-left condition as getViewCoordinates, so the rectangle lines up with
     * the converted points.
     */
    public Rect getContentRect() {
        return contentView.getContentRect(isVertical() && viewer.isPageProgressionRightToLeft(), currentPageNumber);
    }
    
    // Asks the page script for the ePub tag ID at the start of the current page
    public void getTagIdFromCurrentPage(){
		// Vertical right-to-left pages begin at their right edge and horizontal pages at their
		// left edge, so the script is asked for the tag at that corner. The answer comes back
		// through the script callback, not as a return value.
		Rect pageRect = contentView.getPageRect(currentPageNumber, true);
		Log.d("EPub3WebViewController", "onConsoleMessage: pageRect.left: " + 
				 pageRect.left+" pageRect.right: "+
				 pageRect.right);
    	 if (isVertical()) {
    	   contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.getTagIdFromOffset(pageRect.right, pageRect.top, true));
    	 } else {
    	   contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.getTagIdFromOffset(pageRect.left, pageRect.top, false));
    	 }
    }
    
    public String getChapterTocAnchorIdFromCurrentPage()
    {
        if (tocAnchorsPageMapping != null) {
            // floorEntry picks the TOC anchor on the greatest mapped page not after the current
            // one. With keys {0: A, 5: B}, page 7 gives B and page 3 gives A; with a smallest key
            // of 2, page 1 gives null.
            Map.Entry<Integer, Anchor> entry = tocAnchorsPageMapping.floorEntry(currentPageNumber);
            if (entry != null) {
                return entry.getValue().getValue();
            }
        }
        return null;
    }

    /**
     * Tries the cached anchor index first and then the URL-decoded form of the fragment. If
     * neither is found, a non-empty fragment goes to an asynchronous script lookup that reports
     * back to this navigator, and an empty fragment falls back to the given page. getPage returns
     * -1 when the fragment is not indexed.
     */
    public void gotoFragmentPosition(String fragment, int fallbackPageNumber, boolean tryDecodingIfNotFound)
    {
        int pageWithIndexedAnchor = anchorIndexer.getPage(fragment);
        if (pageWithIndexedAnchor == -1 && tryDecodingIfNotFound) {
            // second try, with the URL-decoded fragment
            try {
                // URLDecoder also turns '+' into a space, so the decoded lookup can match an id
                // that differs from the raw fragment in more than its percent-escapes.
                String decodedFragment = URLDecoder.decode(fragment, "UTF-8");
                pageWithIndexedAnchor = anchorIndexer.getPage(decodedFragment);
            } catch (UnsupportedEncodingException e) {
                Log.e("EPub3WebViewController", "cannot decode fragment", e);
            }
        }

        if (pageWithIndexedAnchor != -1) {
            goToPage(pageWithIndexedAnchor, true);
        } else { // no cached anchor, query from JS
            if (!TextUtils.isEmpty(fragment)) {
            	contentView.gotoFragmentPositionAsynchronous(fragment, tryDecodingIfNotFound, this);
            } else {
                goToPage(fallbackPageNumber, true);
            }
        }
    }

    @Override
    public boolean goToPageWithElement(String spanId, boolean wouldCallJavaScript) {
        boolean handled = false;
        HighlightIndexer highlightIndexer = viewer.getAnnotationsController().getHighlightIndexer();
        Rect location = highlightIndexer.getLocationForSpanID(spanId);
        if (location != null) {
            int page = getPageForPoint(location.left, location.top);
            if (page >= 0) {
                goToPage(page, true);
                handled = true;
            }
        }

        if (!handled && wouldCallJavaScript) {
            contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.goToPageWithElement(spanId));
            handled = true;
        }
        return handled;
    }

    /**
     * Jumps to the anchor if one is given, otherwise to the page. While a chapter is
     * loading, the target is only stored for later.
     *
     * @param fallbackAnchor - anchor to jump to, may be empty
     */
    public void goToPage(PageNumber pageNum, String fallbackAnchor, boolean updateBookmark)
    {
        // While loading, the target is only stored, because pageCount is not yet valid;
        // onPostChapterLoaded calls this method again with the same values.
        if (viewer.isChapterLoadingInProgress()) {
            this.pageNum = pageNum;
            this.anchor = fallbackAnchor;
        } else {
            // Resolved against the current page count before the anchor is checked, so it serves
            // as the fallback page when the anchor cannot be found.
            int destinationPage = pageNum.get(pageCount);
            if (!TextUtils.isEmpty(fallbackAnchor))
            {
                gotoFragmentPosition(fallbackAnchor, destinationPage, true);
                // Hides the spinner here because the asynchronous script lookup may not pass
                // through goToPage(int, boolean), which otherwise hides it.
                hideSpinner();
            }
            else if (pageNum.isValid())
            {
                goToPage(destinationPage, true);
            }
            else
            {
                // An invalid PageNumber moves nothing; the spinner is still hidden so the load
                // does not appear stuck.
                Log.i("EPub3WebViewController", "OOOOO, go to invalid pageNum: " + pageNum);
                hideSpinner();
            }
        }
    }

    public void indexAnchors(String anchorJsonArray) {
        // Passes the JSON array text straight to the anchor indexer; gotoFragmentPosition and
        // mapTocAnchorsToPages read from that index afterwards.
        anchorIndexer.indexAnchors(anchorJsonArray);
    }

    public void loadChapter(final String path, final PageNumber pageNum, String anchor, boolean reload)
    {
        // The target is stored before any asynchronous work, so it is already in place when
        // onPostChapterLoaded resolves it.
        this.pageNum = pageNum;
        this.anchor = anchor;
        showSpinner();
        // Reloads skip the handler's data step and load the path at once; first loads fetch the
        // data in the background and continue in onPostExecute, unless the controller was
        // destroyed in the meantime.
        if (reload == false && loadHandler != null ) {
            loadChapterAsyncTask = new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    if (isCancelled() == false) {
                        loadHandler.loadDataForChapter();
                    }
                }

                @Override
                protected void onPostExecute() {
                    if (isDestroyed == false) {
                        loadChapterPath(path);
                    }
                }
            };
            loadChapterAsyncTask.submit(new Void[0]);
        } else {
            loadChapterPath(path);
        }
    }

    @Override
    public EPub3WebViewInputListener getInputListener() {
        return (EPub3WebViewInputListener) inputListener;
    }

    public boolean canPageBackward()
    {
        return currentPageNumber > 0;
    }
    
    public void pageBackward()
    {
        if (canPageBackward())
        {
            goToPage(currentPageNumber - 1, true);
        }
    }

    public boolean canPageForward()
    {
        // With a page count of 5, forward paging is allowed up to index 4; a count of 0 or 1
        // blocks it entirely.
        return currentPageNumber + 1 < pageCount;
    }
    
    public void pageForward()
    {
        if (canPageForward())
        {
            goToPage(currentPageNumber + 1, true);
        }
    }

    /**
     * Synchronized with setColumnDimensions. The writing mode is reset first when asked, because
     * isUseTwoPageSpread and isVerticalTextChapter both read it when the paging is set up.
     */
    public synchronized void setPageDimensions(boolean updateWritingMode)
    {
        if (updateWritingMode) {
            writingMode = getDefaultWritingMode();
        }

        contentView.setupPaging(isVerticalTextChapter(), isUseTwoPageSpread(), WEBVIEW_CENTER_GAP_WIDTH);

        // Log width/height of settings and webview
        Log.i("EPub3WebViewController", "------------------------------------------------------");
        Log.i("EPub3WebViewController", "setPageDimensions - webview.getWidth(): " + contentView.getView().getWidth() + " webview.getHeight(): " + contentView.getView().getHeight());
        Log.i("EPub3WebViewController", "setPageDimensions - PageWidth: " + contentView.getPageWidth() + " PageHeight: " + contentView.getPageHeight());
        Log.i("EPub3WebViewController", "setPageDimensions - cssColumnGap: " + contentView.getCssColumnGap());
        Log.i("EPub3WebViewController", "------------------------------------------------------");
    }

    public void goToPage(int pageNumber, boolean updateBookmark)
    {
        // Only negative values are clamped here; callers such as pageForward and checkPageCount
        // keep the index below pageCount.
        currentPageNumber = Math.max(pageNumber, 0);
        contentView.setCurrentPageIndex(currentPageNumber);

        // The scroll target depends on text direction, because the content view may lay pages out
        // from the opposite end for right-to-left text.
        Point pt = contentView.getPageLocation(currentPageNumber, pageCount, isTextDirectionLeftToRight());
        contentView.safeScrollTo(pt.x, pt.y);

        Log.i("EPub3WebViewController", "------------------------------------------------------");
        Log.i("EPub3WebViewController", "goToPage - currentPageNumber: " + currentPageNumber);
        Log.i("EPub3WebViewController", "goToPage - scrolling to (x,y) == (" + pt.x + ", " + pt.y + ")");
        Log.i("EPub3WebViewController", "------------------------------------------------------");

        // The viewer is told after the scroll, so bookmark and page information read the new
        // index; the debug overlay is redrawn and the spinner is hidden.
        viewer.onPageChanged(updateBookmark);
        if (highlightRectOverlayView != null) {
            highlightRectOverlayView.invalidate();
        }
        hideSpinner();
    }
    
    private float convertPtToPx(float pt)
    {
        DisplayMetrics metrics = viewer.getResources().getDisplayMetrics();
        return metrics.density * pt;
    }

    /**
     * Returns the text size as a percentage of the base size. The density factor cancels, so 18
     * and 12 give 150, and 17 and 12 give 141 after the int cast drops 141.66's fraction.
     */
    private int getReadingFontSizeScaleFactor(float textSizePt, float baseTextSizePt) {
        float textSizePx = convertPtToPx(textSizePt);
        float baseTextSizePx = convertPtToPx(baseTextSizePt);
        return (int) ((textSizePx / baseTextSizePx) * 100f);
    }

    private void loadChapterPath(final String url) {
        if(isDestroyed) {
            return;
        }

        // Both sizes are truncated to int pixels before the ratio is taken;
        // getReadingFontSizeScaleFactor applies the density again, which cancels in the ratio.
        int proportionalTextSize = (int)convertPtToPx(SettingsHelper.getInstance().getFontSize(viewer.getFontCategory()));
        int baseTextSize = (int)convertPtToPx(DeviceFactory.INSTANCE.getNormalFontSize(viewer.getFontCategory()));

        contentView.setTextZoom(getReadingFontSizeScaleFactor(proportionalTextSize, baseTextSize));
        // Resets the page-ready state and announces a new chapter before any content is loaded, so
        // later ready callbacks belong to this chapter.
        contentView.resetPageReadyState(true);
        contentView.onStartLoadingChapter();

        // Locks on the same object as setColumnDimensions, so column setup does not interleave
        // with choosing how this chapter is loaded.
        synchronized(contentView)
        {
            if (viewer.getCurrentChapterEPubItem().isHtmlChapter())
            {
                // The anonymous task's fields carry the results from doTask, which runs in the
                // background, to onPostExecute; chapterText stays null unless every step
                // succeeded.
                loadChapterPathAsyncTask = new StatelessAsyncTask() {
                    private String mimeType;
                    private String chapterText;

                    @Override
                    protected void doTask() {
                        if (isCancelled() == false) {
                            StringBuilder chapterContent = null;

                            try {
                                // Reads the chapter into a builder, shaped by the current writing
                                // mode and the spread flag.
                                chapterContent = chapterLoadHelper.handleFileAsStringBuilder
                                        (viewer.getDataManager().getLibraryItem(), viewer.getCurrentChapterEPubItem(), writingMode,
                                                false, null, isUseTwoPageSpread());

                                String mediaType = viewer.getCurrentChapterEPubItem().getMediaType();

                                mimeType = chapterLoadHelper.getMimeType(chapterContent, mediaType);

                                //determine if chapter is an image in XHTML
                                if (viewer.getCurrentChapterEPubItem().isImageWrappedInXhtmlChapter() == false) {
                                    // Parses the markup only while the item is not already
                                    // flagged; a parse failure is logged and leaves the flag as it
                                    // was.
                                    try {
                                        ReflowableChapterHandler chapterHandler = new ReflowableChapterHandler();
                                        XmlHelper.INSTANCE.parse(chapterHandler, chapterContent.toString().getBytes());
                                        viewer.getCurrentChapterEPubItem().setIsImageInXHTML(chapterHandler.isImageInXHTML());
                                    } catch (Exception e) {
                                        Log.e(EPub3WebViewController.class.getSimpleName(), "Unable to determine if chapter is an image wrapped in XHTML", e);
                                    }
                                }

                                // Image-wrapped chapters get their page dimensions recomputed
                                // without resetting the writing mode; for Japanese XHTML,
                                // surrogate pairs are turned into HTML entities instead.
                                if (viewer.getCurrentChapterEPubItem().isImageWrappedInXhtmlChapter()) {
                                    setPageDimensions(false);
                                } else {
                                    if (viewer.isJapanese() && mimeType.equals("application/xhtml+xml")) {
                                        chapterContent = chapterLoadHelper.convertSurrogatePairsToHtmlEntities(chapterContent);
                                    }
                                }

                                // Adds the paging CSS and chapter-specific markup; this runs for
                                // both branches above.
                                chapterContent = chapterLoadHelper.doInjection
                                        (viewer.getDataManager().getLibraryItem(), viewer.getCurrentChapterEPubItem(), chapterContent, writingMode, contentView.getPagingCSS(), isUseTwoPageSpread());
                            }
                            catch (Exception e)
                            {
                                Log.e(EPub3WebViewController.class.getSimpleName(), "Unable to load chapter", e);
                            }

                            // Publishes the text only when the controller is alive and both
                            // content and MIME type were produced; otherwise onPostExecute hides
                            // the spinner.
                            if (isDestroyed == false && chapterContent != null && mimeType != null) {
                                chapterText = chapterContent.toString();
                            }
                        }
                    }

                    @Override
                    protected void onPostExecute() {
                        if (isDestroyed == false && chapterText != null && mimeType != null) {
                            // The base URL comes from the chapter path, so relative resources in
                            // the chapter resolve against that path.
                            contentView.loadDataWithBaseURL(getCustomPath(url), chapterText,
                                    mimeType, "UTF-8", null);
                        } else if (isDestroyed == false) {
                            hideSpinner();
                        }
                    }
                };

                loadChapterPathAsyncTask.submit(new Void[0]);
            }
            else if (viewer.getCurrentChapterEPubItem().isImageChapter())
            {
                String cssFloat = "none";
                if (isUseTwoPageSpread() == true) {
                    if (viewer.getPageProgression() == EPubInfo.PageProgression.LEFT_TO_RIGHT) {
                        cssFloat = "left";
                    } else {
                        cssFloat = "right";
                    }
                }

                // Plain images use the img wrapper; anything else in an image chapter goes into
                // the iframe wrapper. Locale.ENGLISH keeps the %d values as ASCII digits whatever
                // the device locale.
                String dataWrapper = viewer.getCurrentChapterEPubItem().isImage(false) ? IMAGE_CHAPTERS_HTML_WRAPPER : SVG_CHAPTERS_HTML_WRAPPER;
                String data = String.format(Locale.ENGLISH, dataWrapper, new Object[]{
                        getCustomPath(url),
                        contentView.getPageWidth(),
                        contentView.getPageHeight(),
                        cssFloat,
                        Epub3JavaScriptWrapper.INSTANCE.getScriptTag()});

                // Deferred until the content view's pending internal messages run. The content
                // server's base URL is used because the markup refers to the chapter by its full
                // custom path.
                contentView.postAfterPendingInternalMessages(() ->
                                contentView.loadDataWithBaseURL(ContentManager.INSTANCE.baseURL(),
                                        data, "text/html", "utf-8", null)
                );
            }
            else
            {                      
            	// Content that is neither HTML nor an image chapter is logged and loaded directly
            	// by URL.
            	contentView.postAfterPendingInternalMessages(() -> {
                        Log.e(EPub3WebViewController.class.getSimpleName(), "Unsupported content: " + url);
                        contentView.loadUrl(getCustomPath(url));
                    }
                );
            }
        }
    }

    public void deleteHighlight(String spanId) {
        // Each highlight operation is a script call run through loadUrl; changes show up in the
        // page and the method returns nothing.
        contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.deleteHighlight(spanId));
    }
    
    public void changeHighlightCSS(Collection<String> highlightSpanIdsToBeDeleted, Collection<Highlight> highlightsToChangeColor) {
        contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.changeHighlightCSS(highlightSpanIdsToBeDeleted, highlightsToChangeColor));
    }

    public void highlightSelection(ContentSelection info, String markId, boolean isAnnotation, Highlight.HighlightColor color) {
        Volume volume = viewer.getContent();
        // Sends the selection as start and end node indices with offsets, together with the
        // content origin's span flag and the chosen color.
        contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.highlightSelection(info.getStartNodeIndex(), info.getStartOffset(),
                                                                info.getEndNodeIndex(), info.getEndOffset(), isAnnotation,
                                                                markId, volume.getContentOrigin().hasKoboSpans(), color));
    }

    public void changeHighlightColor(String markId, Highlight.HighlightColor color) {
        contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.changeHighlightColor(markId, color));
    }

    public void selectHighlight(String markId) {
        contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.selectHighlight(markId));
    }

    public void deselectHighlight() {
        contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.deselectHighlight());
    }

    private void mapTocAnchorsToPages()
    {
        List<Anchor> anchorsList = viewer.getCurrentChapterEPubItem().getAnchorsList();
        // The mapping is null when the chapter lists no anchors or none have been indexed, so
        // getChapterTocAnchorIdFromCurrentPage then returns null.
        if (anchorsList == null || anchorsList.isEmpty() || !anchorIndexer.hasAnchors()) {
            tocAnchorsPageMapping = null;
            return;
        }

        tocAnchorsPageMapping = new TreeMap<Integer, Anchor>();
        for (Anchor anchor : anchorsList) {
            if (!anchor.getShowInTOC()) {
                continue;
            }
            int page = anchorIndexer.getPage(anchor.getValue());
            // Only anchors shown in the TOC are kept; when two fall on the same page, the later
            // one in the list replaces the earlier one.
            tocAnchorsPageMapping.put(page, anchor);
        }
    }

    /**
     * With a handler, its post-load data runs in the background and onPostChapterLoaded follows in
     * onPostExecute; without one, that step is posted to the UI thread.
     */
    public void onChapterSetupFinished() {
        if (loadHandler != null) {
            onChapterSetupFinishedAsyncTask = new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    if (isCancelled() == false) {
                        loadHandler.loadDataOnPostChapterLoad();
                    }
                }

                @Override
                protected void onPostExecute() {
                    onPostChapterLoaded();
                }
            };
            onChapterSetupFinishedAsyncTask.submit(new Void[0]);
        } else {
            viewer.runOnUiThread(() ->onPostChapterLoaded());
        }
    }

    final void onPostChapterLoaded() {
        if ( isDestroyed == false ) {
            // The viewer gets the page count first, then TOC anchors are mapped, which needs the
            // anchor index, and finally the stored page or anchor is opened with a bookmark
            // update.
            viewer.onChapterLoaded(pageCount);
            mapTocAnchorsToPages();

            goToPage(pageNum, anchor, true);
        }
    }

    /**
     * Kept as fields so destroy can cancel whichever loading step is still running.
     */
    private StatelessAsyncTask loadChapterAsyncTask;
    private StatelessAsyncTask loadChapterPathAsyncTask;
    private StatelessAsyncTask onChapterSetupFinishedAsyncTask;

    private synchronized void setColumnDimensions()
    {
        // Only horizontal HTML chapters in a two-page spread need the multi-column script; every
        // other case keeps the single-column paging from setupPaging.
        if (isUseTwoPageSpread() == true && viewer.getCurrentChapterEPubItem().isHtmlChapter()
         && isVerticalTextChapter() == false)
        {
            synchronized(contentView) {

                int pageWidth = contentView.getPageWidth();
                int pageHeight = contentView.getPageHeight();

                Log.i("EPub3WebViewController", "------------------------------------------------------");
                Log.i("EPub3WebViewController", "setMultipleColumns - webview : Width: " + contentView.getView().getWidth() + " Height: " + contentView.getView().getHeight());
                Log.i("EPub3WebViewController", "setMultipleColumns - Settings: PageWidth: " + pageWidth + " PageHeight: " + pageHeight);
                Log.i("EPub3WebViewController", "------------------------------------------------------");

                // Marks the page as not ready before the script changes the column layout, so
                // readiness must be reported again after the change.
                contentView.resetPageReadyState(false);                
                String pagingJsObj = contentView.getPagingJSObject();
                if (!TextUtils.isEmpty(pagingJsObj)) {
                	contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.setMultipleColumnsProperties(pagingJsObj));
                }
            }
        }
    }

    /**
     * Receives raw events from the content view; only touch and configuration changes do work
     * here, and the other callbacks are left empty.
     */
    private class ContentViewDelegateImpl implements ContentViewDelegate {
        private GestureObserver gestureObserver;

        public ContentViewDelegateImpl(Context context) {
            gestureObserver = new GestureObserver(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            boolean consumed = true; // consumed unless nothing handles it below

            // When default touch handling is limited to text selection, the gesture observer is
            // not fed and unhandled events are not passed to the default handler.
            boolean defaultTouch = contentView.useDefaultTouchForTextSelectionOnly();
            if (!defaultTouch) {
                gestureObserver.observe(motionEvent);
            }
            // During native or custom selection, every event goes to the content view's own
            // handling so the selection handles can be dragged.
            if (contentView.isInSelectMode() || customSelectingText) {
                contentView.defaultTouchEvent(motionEvent);
            } else {
                // Once a scroll, fling or pinch is recognised, a CANCEL built from the last down
                // event ends the content view's own press handling. defaultTouch is then set so
                // the same event is not handed to it again.
                if (!defaultTouch && (gestureObserver.isScrollingInProgress()
                        || gestureObserver.isFlingGesture() || gestureObserver.isScaleGesture())) {
                    // feed a synthetic CANCEL event to the contentView so it drops the current touch interaction
                    MotionEvent cancelEvent = gestureObserver.createEventFromLastDown(MotionEvent.ACTION_CANCEL);

                    if (cancelEvent != null) {
                        contentView.defaultTouchEvent(cancelEvent);
                        // The synthetic event is recycled once dispatched, since it belongs to
                        // this method.
                        cancelEvent.recycle();
                        defaultTouch = true;
                    }
                }

                // Let the pinch detector and tap listener see the motion event first
                pinchDetector.onTouchEvent(motionEvent);
                // If the tap detector takes the event, the input listener is skipped; otherwise
                // the listener, and then the content view's default handling, get their turn. The
                // method returns false only when all of them decline.
                boolean tapHandled = gestureScanner.onTouchEvent(motionEvent);
                if (tapHandled == false) {
                    tapHandled = inputListener.onTouch(null, motionEvent);
                    if (tapHandled == false && !defaultTouch) {
                        if (contentView.defaultTouchEvent(motionEvent) == false) {
                            consumed = false;
                        }
                    }
                } else if (!defaultTouch) { // tap event consumed, cancel the contentView's touch interaction
                    // A consumed tap also cancels the content view's pending press, so it does not
                    // react to the same gesture.
                    MotionEvent cancelEvent = gestureObserver.createEventFromLastDown(MotionEvent.ACTION_CANCEL);
                    if (cancelEvent != null) {
                        contentView.defaultTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                }
            }
            return consumed;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
        }

        @Override
        public boolean onLongClick() {
            return false;
        }

        @Override
        public void onLoadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        }

        @Override
        public void onSizeChanged(int w, int h, int ow, int oh) {
        }

        @Override
        public void onProgressComplete() {
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig){
            // reload the content once the layout has caught up with the new window size
            contentView.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View rootView = contentView.getView().getRootView();
                    Point p = DeviceFactory.INSTANCE.getRealWindowSize();
                    int windowWidth = p.x;
                    int windowHeight = p.y;

                    Log.i("EPub3WebViewController", "onConfigurationChanged - onGlobalLayout orientation - " + newConfig.orientation);
                    Log.i("EPub3WebViewController", "onConfigurationChanged - onGlobalLayout window - Width: " + windowWidth + " Height: "
                            + windowHeight);
                    Log.i("EPub3WebViewController", "onConfigurationChanged - onGlobalLayout rootView - Width: " + rootView.getWidth() + " Height: "
                            + rootView.getHeight());
                    Log.i("EPub3WebViewController", "onConfigurationChanged - onGlobalLayout - webview.getWidth(): " + contentView.getView().getWidth()
                            + " webview.getHeight(): " + contentView.getView().getHeight());

                    // we need to verify that the global layout has been done
                    if(windowWidth != rootView.getWidth() || windowHeight != rootView.getHeight()){
                        Log.w("EPub3WebViewController", "The window size isn't the same as the root view size. Config change relayout probably hasn't happened yet. Waiting for next layout...");
                        return;
                    }

                    // Removed before reloading, so layouts caused by the reload do not trigger
                    // another reload.
                    contentView.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    viewer.reloadCurrentContent();
                }
            });
        }
    }

    /**
     * Maps the content view's lifecycle onto the load steps: page finished triggers column setup,
     * page loaded triggers page counting and chapter setup, and a size change triggers a recount.
     */
    private class ContentViewClientImpl implements ContentViewClient {

        @Override
        public void onPageFinished(ContentView view, String url) {
            setColumnDimensions();
        }

        @Override
        public void onPageLoaded(ContentView view) {
            onPageReady();
        }

        @Override
        public void onContentSizeChanged(ContentView view) {
            checkPageCount();
        }

        @Override
        public boolean shouldOverrideUrlLoading(ContentView view, String url) {
            // Returns true for every URL; the loaded chapter stays in place unless the controller
            // loads something else.
            return true;
        }


        @Override
        public void onLoadResource(ContentView view, String url) {
        }

        @Override
        public void onReceivedError(ContentView view, int errorCode, String description, String failingUrl) {
        }


    }

    /**
     * Only HTML chapters count as vertical text, so image chapters never get vertical paging even
     * when the writing mode is vertical.
     */
    private boolean isVerticalTextChapter() {
        return isVertical() && viewer.getCurrentChapterEPubItem().isHtmlChapter();
    }

    private void onPageReady() {
        Log.i(getClass().getSimpleName(), "onPageReady()");

        // Counts pages as soon as the content reports it is loaded; image chapters pass false and
        // may be counted differently.
        pageCount = contentView.computePageCount(viewer.getCurrentChapterEPubItem().isHtmlChapter());

        HighlightIndexer highlightIndexer = viewer.getAnnotationsController().getHighlightIndexer();
        // HTML chapters point both indexers at this navigator and run the setup script with the
        // handler data, page count and page width. Image chapters clear the indexers and run the
        // script without data. Any other content clears them and finishes the load directly on the
        // UI thread, since no setup script follows.
        if( viewer.getCurrentChapterEPubItem().isHtmlChapter() ) {
            // img chapters do not have anchors/highlights
            updateIndexer(anchorIndexer);
            updateIndexer(highlightIndexer);

            ExtraLoadHandler.ChapterSetupData data = loadHandler.getDataForChapterSetup();
            contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.setupChapter(data, pageCount, contentView.getPageWidth()));
        } else if( viewer.getCurrentChapterEPubItem().isImageChapter() ) {
            anchorIndexer.clear();
            highlightIndexer.clear();
            contentView.loadUrl(Epub3JavaScriptWrapper.INSTANCE.setupChapter(null, pageCount, contentView.getPageWidth()));
        } else {
            viewer.runOnUiThread(() ->{
                anchorIndexer.clear();
                highlightIndexer.clear();

                onPostChapterLoaded();

            });
        }
        // Marks the page ready again after the setup work is queued.
        contentView.resetPageReadyState(true);
    }

    private void checkPageCount() {
        // Skipped while a chapter loads, because the post-load step will count pages and position
        // the view itself.
        if (viewer.isChapterLoadingInProgress()) {
            Log.w("EPub3WebViewController", "chapter loading in progress");
        } else {
            pageCount = contentView.computePageCount(viewer.getCurrentChapterEPubItem().isHtmlChapter());
            // Keeps the index on a real page after reflow: index 7 with a new count of 5 becomes
            // 4, and a count of 0 gives -1, which goToPage raises to 0.
            currentPageNumber = Math.min(currentPageNumber, pageCount - 1);
            viewer.updatePageInformationView();
            // Repositions without updating the bookmark, since the reader did not turn the page.
            goToPage(currentPageNumber, false);
        }
    }

    @Override
    protected boolean showDelayedSpinner() {
        return contentView != null;
    }
    
    @Override
    public void innerShowSpinner() {
        if (contentView != null) {
            String js = JavaScriptHelper.INSTANCE.encode("showSpinner",
                    "getKoboInternal().setElementCSS('#koboLoadingSpinner', {'visibility': 'visible'})");
            contentView.loadUrl(js);
        }
        if (viewer != null) {
            viewer.updateHeaderFooterVisibility(false);
        }

        super.innerShowSpinner();
    }

    @Override
    public void innerHideSpinner() {
        if (contentView != null) {
            String js = JavaScriptHelper.INSTANCE.encode("hideSpinner",
                    "getKoboInternal().setElementCSS('#koboLoadingSpinner', {'visibility': 'hidden'})");
            contentView.loadUrl(js);
        }
        if (viewer != null) {
            viewer.updateHeaderFooterVisibility(true);
        }
        super.innerHideSpinner();
    }

    private void updateIndexer(BaseIndexer indexer) {
        indexer.setNavigator(this);
    }

    public double getContentProgress(int left, int top) {
        EPubInfo.PageProgression progression = viewer.getPageProgression();
        return contentView.getContentProgress(progression == EPubInfo.PageProgression.RIGHT_TO_LEFT, left, top);
    }

    @SuppressWarnings("deprecation")
    public void setAppearance(EpubAppearance appearance) {
        contentView.updateColumnGapColor( viewer.getResources().getColor(viewer.getBackgroundResourceColorForAppearance(appearance)));
        setSpinnerTransparent(false);
    }

    public void setSpinnerTransparent(boolean transparent) {
        // Transparent mode simply hides the in-page loading element; otherwise the element's
        // background is set to the current override background color.
        if (transparent) {
            String js = JavaScriptHelper.INSTANCE.encode("setTransparent",
                    "getKoboInternal().setElementCSS('#koboLoadingSpinner', {'visibility': 'hidden'})");
            contentView.loadUrl(js);
        } else {
            String js = JavaScriptHelper.INSTANCE.encode("changeBG",
                    "getKoboInternal().setElementCSS('#koboLoadingSpinner', {'background-color': '"
                            + CSSOverride.backgroundColor() + "'})");
            contentView.loadUrl(js);
        }
    }

    void startTextSelectionMode(float x, float y) {
        // Stores whether the custom selection started; while it is true, onTouchEvent sends every
        // event to the content view's default handling.
        customSelectingText = contentView.startCustomSelection(x, y);
    }

    public void stopTextSelectionMode() {
        contentView.selectionDone();
    }

    public boolean isTextSelectionModeActive() {
        return contentView != null && contentView.isInSelectMode();
    }

    /**
     * Cleared only by onSelectionCanceled, so touch routing stays in selection mode until the
     * selection ends.
     */
    private boolean customSelectingText = false;
    public void invalidate() {
        webviewContainer.invalidate();
    }

    public int getSidePadding() {
        return WEBVIEW_LEFT_RIGHT_OFFSET;
    }
    
    int getWebviewLeftOffset() {
        return WEBVIEW_LEFT_RIGHT_OFFSET;
    }

    int getWebviewTopOffset() {
        return WEBVIEW_TOP_OFFSET;
    }
    
    int getWebviewWidth() {
        return contentView.getView().getWidth();
    }

    int getWebviewHeight() {
        return contentView.getView().getHeight();
    }
    
    public ReflowableContentView getContentView() {
        return contentView;
    }

    /**
     * Both edges are inclusive: with a 16 px left offset and a 400 px wide view, x = 16 and x =
     * 416 both count as inside.
     */
    boolean contains(int x, int y) {
        return x >= getWebviewLeftOffset() && x <= getWebviewLeftOffset() + getWebviewWidth()
                && y >= getWebviewTopOffset() && y <= getWebviewTopOffset() + getWebviewHeight();
    }

    private ViewGroup webviewContainer;
    private LinkView linkView;
    private ScaleGestureDetector pinchDetector;
    private ChapterLoadHelper chapterLoadHelper;
    private AnchorIndexer anchorIndexer;

    /**
     * Right-to-left progression defaults to vertical right-to-left text, and anything else to
     * horizontal top-to-bottom.
     */
    private WritingMode getDefaultWritingMode() {
        return viewer.isPageProgressionRightToLeft() ? WritingMode.VERTICAL_RL : WritingMode.HORIZONTAL_TB;
    }


    public EPub3WebViewController(EPub3Viewer viewer, ViewGroup parentViewGroup) {
        super(viewer);
        this.viewer = viewer;

        // The dimensions must be read first, because the container padding and the coordinate
        // offsets below depend on them.
        WEBVIEW_CENTER_GAP_WIDTH = this.viewer.getResources().getDimensionPixelSize(R.dimen.reading_view_two_page_column_gap);
        WEBVIEW_LEFT_RIGHT_OFFSET = this.viewer.getResources().getDimensionPixelSize(R.dimen.reading_view_side_margin);
        WEBVIEW_TOP_OFFSET = this.viewer.getResources().getDimensionPixelSize(R.dimen.reading_view_header_height);
        WEBVIEW_BOTTOM_OFFSET = this.viewer.getResources().getDimensionPixelSize(R.dimen.reading_view_footer_height);

        anchorIndexer = new AnchorIndexer();
        chapterLoadHelper = new ChapterLoadHelper();

        // The loading container comes from the parent layout and starts hidden; the spinner
        // methods toggle it later.
        spinner = parentViewGroup.findViewById(R.id.chapter_loading_container);
        spinner.setVisibility(View.INVISIBLE);
        linkView = new LinkView(viewer);
        linkView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added as a full-size child of the parent so link outlines can be drawn over the content.
        parentViewGroup.addView(linkView);

        // The content view gets its delegate, client and selection listener before any content is
        // loaded, so no early callback is missed.
        contentView = ContentViewFactory.INSTANCE.createPagedView(
                viewer, new ContentViewDelegateImpl(viewer), viewer.getContent());
        contentView.setClient(new ContentViewClientImpl());
        contentView.setSelectionStateListener(new SelectionStateListenerImpl());
        contentView.setEPubSettings(viewer.getContent());
        contentView.setCurrentFontSet(getFontSet());
        contentView.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        tapHandlerJavaScriptCallback = new Epub3JavaScriptCallback(viewer);
        // Registered before the first load so page scripts can reach the callback object under
        // this name from the start.
        contentView.addJavascriptInterface(tapHandlerJavaScriptCallback, "Epub3");

        webviewContainer = (ViewGroup) parentViewGroup.findViewById(R.id.ePub3_webview_container);
        // Padding matches the offsets used in getViewCoordinates and contains, so those
        // coordinates line up with the content view's on-screen position.
        webviewContainer.setPadding( WEBVIEW_LEFT_RIGHT_OFFSET, WEBVIEW_TOP_OFFSET, WEBVIEW_LEFT_RIGHT_OFFSET, WEBVIEW_BOTTOM_OFFSET);
        webviewContainer.addView(contentView.getView());
        webviewContainer.requestLayout();


        pinchDetector = new ScaleGestureDetector(viewer, this.getInputListener());
        // Touches on the container are forwarded to the content view's own onTouchEvent, which
        // routes them through ContentViewDelegateImpl; without a content view they are not
        // consumed.
        webviewContainer.setOnTouchListener((view, motionEvent) -> {
                return contentView == null ? false :
                        //forward to receive events
                        contentView.getView().onTouchEvent(motionEvent);
                    }
                );

        // The debug overlay is added last, so it is drawn above the content and the link view.
        if (DebugPrefs.getInstance().showHighlightRectangles()) {
            highlightRectOverlayView = new RectOverlayView(viewer);
            highlightRectOverlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentViewGroup.addView(highlightRectOverlayView);
        }

        // start off with the default writing mode for the page progression direction
        writingMode = getDefaultWritingMode();
    }

    public Epub3JavaScriptCallback getTapHandlerJavaScriptCallback() {
        return tapHandlerJavaScriptCallback;
    }


    /**
     * Relays native selection events to the viewer's popup controller and keeps the custom
     * selection flag in step with them.
     */
    class SelectionStateListenerImpl implements SelectionStateListener {

        @Override
        public void onSelectionStart(ReflowableContentView view) {
            // If overlays are already showing, this start follows a snap of an existing selection,
            // and only the new range is passed on. Otherwise the scroll is locked, the highlight
            // color is chosen for night or day mode, and the popup controller is attached to the
            // selection.
            if (viewer.getTextSelectionPopupController().isSelectionOverlaysVisible()) {
                ContentSelection selection = view.getContentSelection();
                Log.i("EPub3WebViewController", "onSelectionStart after snap: " + printSelectionInfo(selection));
                viewer.getTextSelectionPopupController().setContentSelection(selection);
            } else {
                ContentSelection selection = view.getContentSelection();
                Log.i("EPub3WebViewController", "onSelectionStart: " + printSelectionInfo(selection));

                contentView.lockAtCurrentScroll();

                int selectedTextColor = SettingsHelper.getInstance().isNightModeOn() ?
                        UIFactory.getColor(R.color.text_selector_night_selected_color) :
                        UIFactory.getColor(R.color.text_selector_day_selected_color);
                contentView.setSelectionHighlightColor(selectedTextColor);

                viewer.getTextSelectionPopupController().onSelectionStart(selection);

                contentView.initSelectionCallbacks(viewer.getTextSelectionPopupController());
            }
        }

        @Override
        public void onSelectionMove(ReflowableContentView view) {
            ContentSelection selection = view.getContentSelection();
            Log.i("EPub3WebViewController", "onSelectionMove: " + printSelectionInfo(selection));
            viewer.getTextSelectionPopupController().onSelectionMove(selection);
        }

        @Override
        public void onSelectionAnchorChange(final ReflowableContentView view, int xStart, int yStart, int widthStart, int heightStart,
                                            int xEnd, int yEnd, int widthEnd, int heightEnd) {
            // Offsets both ends by the side margin and header height, turning content coordinates
            // into the coordinates the popup overlays use.
            int topOffset = getWebviewTopOffset();
            int leftOffset = getWebviewLeftOffset();

            final SelectionAnchor anchor = new SelectionAnchor(xStart + leftOffset, yStart + topOffset, widthStart, heightStart,
                    xEnd + leftOffset, yEnd + topOffset, widthEnd, heightEnd,
                    true);
            // The popup is rebuilt on devices at least 600dp wide, or when the controller reports
            // it needs initialisation.
            final boolean recreateTextPopup = DeviceFactory.INSTANCE.isSmallestWidth600dp(viewer) || viewer.getTextSelectionPopupController().needInit();
            Runnable task = () -> viewer.getTextSelectionPopupController().showPopups(anchor, recreateTextPopup, true, view.getContentSelectionText());
            // The first-time prompt may take the task and run it later; when it returns false, the
            // popups are shown at once.
            if(!viewer.showPictureQuoteFTE(task)){
                task.run();
            }
        }

        @Override
        public void onSelectionCanceled(ReflowableContentView view) {
            Log.i("EPub3WebViewController", "onSelectionCanceled");
            // Clears the custom selection flag so onTouchEvent goes back to gesture handling, then
            // ends the popup session and removes its overlays.
            customSelectingText = false;
            viewer.getTextSelectionPopupController().onSelectionDone();

            viewer.getTextSelectionPopupController().removeSelectionOverlays();
        }

        private String printSelectionInfo(ContentSelection info) {
            // A null selection prints as "null" rather than failing.
            return info != null ? info.print() : String.valueOf(info);
        }
    }

    @Override
    public int getPageForPoint(int x, int y) {
        // Negative y is treated as the top edge, so y = -12 maps like y = 0; the right-to-left
        // flag matches getViewCoordinates.
        y = Math.max(0, y);
        return contentView.getPageForPoint(isVertical() && viewer.isPageProgressionRightToLeft(), pageCount, x, y);
    }



    /**
     * Draws the union of link rectangles, each grown by the extended touch amount, as a
     * translucent grey outline. The list is then dropped and a redraw is scheduled after 200 ms,
     * so the outline shows for one frame. Overlapping rectangles merge into one shape because they
     * are combined in a Region.
     */
    private class LinkView extends View {
        private List<Rect> linkRects = null;
        private Paint paint = new Paint();

        public LinkView(Context context) {
            super(context);
            paint.setColor(Color.GRAY);
            paint.setAlpha(0x33);
            paint.setAntiAlias(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (linkRects != null) {
                Region clickableRegion = new Region();
                int extendedSize = viewer.getResources().getDimensionPixelSize(R.dimen.touch_link_extended_amount);
                for (Rect rect : linkRects) {
                    // Inset grows the stored rectangles in place; this is harmless because the
                    // list is discarded after the draw.
                    rect.inset(-extendedSize, -extendedSize);
                    Point topLeft = getViewCoordinates(rect.left, rect.top, false, true);
                    Point bottomRight = getViewCoordinates(rect.right, rect.bottom, false, true);

                    Rect pageRect = new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y);
                    clickableRegion.op(pageRect, Region.Op.UNION);
                }
                if (!clickableRegion.isEmpty()) {
                    Path p = clickableRegion.getBoundaryPath();
                    p.close();
                    canvas.drawPath(p, paint);
                }
                linkRects = null;
                postInvalidateDelayed(200);
            }
        }

    }

    /**
     * Debug overlay that outlines each cached highlight rectangle on screen.
     */
    private class RectOverlayView extends View {
        private Paint paint = new Paint();

        public RectOverlayView(Context context) {
            super(context);
        }

        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            paint.reset();
            paint.setStyle(Paint.Style.STROKE);

            List<Pair<String, Rect>> rectsToDraw = new ArrayList<Pair<String, Rect>>();
            synchronized (rectsToDraw) {
                if (DebugPrefs.getInstance().showHighlightRectangles()) {
                    HighlightIndexer highlightIndexer = viewer.getAnnotationsController().getHighlightIndexer();
                     Collection<List<Rect>> highlightRectsCollection = highlightIndexer.getHighlightRects();
                    for (List<Rect> rectList : highlightRectsCollection) {
                        for (Rect rect : rectList) {
                            drawHighlightRect(canvas, rect);
                        }
                    }
                }
            }
        }

        /**
         * Draws a green box around the rectangle and a blue box grown by half its height above and
         * below: for a 20 px tall rectangle, the offset is 10 px and the blue box is 40 px tall.
         * Rectangles whose top is above the content area or at or below its bottom are skipped.
         */
        private void drawHighlightRect(Canvas canvas, Rect rect) {
            Point topLeft = getViewCoordinates(rect.left, rect.top, true, true);
            Point bottomRight = getViewCoordinates(rect.right, rect.bottom, true, true);

            // if we're past the webview bounds, don't draw anything.
            if (topLeft.y < WEBVIEW_TOP_OFFSET || topLeft.y >= WEBVIEW_TOP_OFFSET + contentView.getView().getHeight()) {
                return;
            }
            paint.setColor(Color.argb(200, 0, 255, 0));
            canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, paint);

            paint.setColor(Color.argb(200, 0, 155, 255));
            int verticalOffset = ((bottomRight.y - topLeft.y) >> 1);
            canvas.drawRect(topLeft.x, topLeft.y - verticalOffset, bottomRight.x, bottomRight.y + verticalOffset, paint);
        }
    }
}
