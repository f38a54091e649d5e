/*
 * Runs the reader screen for fixed-layout EPUB books, showing one spread of pages at a time in web
 * views. Setup order is: side-loaded rights, then the web view controller, then the dog-ear
 * controller, then the current spread, then bookmark sync, then a background dog-ear load. Every
 * move to a new spread ends in loadNewSpread, which sets the shared currentSpreadNum, computes
 * ViewportMetrics for that spread and passes them to the controller. Chapter loading starts in
 * onStartChapterLoading and ends when the JavaScript onChapterLoaded callback calls
 * onStopChapterLoading. Input is blocked in between. A configuration change that arrives during
 * loading is parked in reloadOnConfigurationChangedAction until the load or the web view resize
 * finishes.
 */
package com.mirivio.android.reading.fixedlayout;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.PageSpread;
import com.mirivio.android.content.Volume;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.responsehandlers.CoverHandler;
import com.mirivio.android.reading.common.BookmarkSyncer;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.SideLoadedEncryptedEPubKeysHandler;
import com.mirivio.android.util.XmlHelper;
import com.mirivio.android.views.ReadingTopNavViewActionListener;

import java.io.File;

public class FLEPubViewer extends AbstractFLEPubViewer implements ReadingTopNavViewActionListener {

    //note these fields may be available in FLEPub processors, not just the viewer
    protected FLEPubWebViewController webviewController;
    /**
     * Created in doPostOnCreateTasks from the web view controller, so it is null until then.
     */
    FLEPubDogEarController dogearController;

    /**
     * Non-null only while a configuration change is waiting for chapter loading to end. Whichever
     * runs it first, the size-changed callback or onStopChapterLoading, also clears it, so it runs
     * once.
     */
    private Runnable reloadOnConfigurationChangedAction = null;

    @Override
    protected int getLayoutID() {
        return R.layout.flepub_viewer;
    }

    /**
     * The order matters: loadNewSpread dereferences webviewController, and the dog-ear controller
     * is built from it, so both must exist before the first spread loads.
     */
    @Override
    protected void doPostOnCreateTasks() {
        super.doPostOnCreateTasks();

        // continue setting up the skeleton
        parseSideLoadedEncryptedFLEPubInfo();

        // create layout
        mainLayout = (RelativeLayout)this.findViewById(R.id.flePubContainer);

        // web view controller
        webviewController = getNewWebViewController(this, mainLayout);

        // create FLEPub processors
        dogearController = new FLEPubDogEarController(this, webviewController);

        // Registering the dog-ear controller lets it receive viewer lifecycle events such as the
        // onGoForward sent by goForward.
        lifecycleDispatcher.addOnViewerListener(dogearController);

        // load current spread
        loadNewSpread( currentSpreadNum );

        //sync LocalBookmark and remoteBookmark
        syncLocalAndRemoteBookmarks();

        // load dogears in the background
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                dogearController.loadDogears();
            }

            @Override
            protected void onPostExecute() {
                // While a chapter is still loading, the dog-ears are not applied here, because the
                // active web view's page is not ready yet.
                if ( !isChapterLoadingInProgress() ) {
                    updateDogEarsOnChapterLoaded( webviewController.getActiveWebView() );
                }
            }
        }.submit();
    }

    public FLEPubWebViewController getWebviewController() {
        return webviewController;
    }

    /**
     * The SMIL chapter is the first chapter of the current spread.
     */
    public int getSmilChapterNumber() {
        return getFirstChapterNumber( currentSpreadNum );
    }



    /**
     * Subclasses can override this factory to supply their own controller.
     */
    protected FLEPubWebViewController getNewWebViewController(FLEPubViewer viewer, ViewGroup mainLayout) {
        return new FLEPubWebViewController(this, mainLayout);
    }

    /**
     * A spread index inside spreadsToc gives the full path of that spread's center page. Any other
     * index, negative or past the end, gives the empty frame URL.
     */
    String getCenterChapterPath(int spreadNum) {
        String result;
        if ( spreadNum >= 0 && spreadNum < spreadsToc.size()) {
            PageSpread spread = spreadsToc.get(spreadNum);
            EPubItem page = spread.getCenter();
            result = page.getFullPath();
        } else {
            result = ContentManager.INSTANCE.getEmptyFrameURL();
        }
        return result;
    }

    @Override
    public void goForward() {
        // There is no upper-bound check here: checkChapter decides whether the next spread exists.
        // Only the forward move is reported to the lifecycle dispatcher.
        int newSpreadNum = currentSpreadNum + 1;
        if ( checkChapter( newSpreadNum )) {
            loadNewSpread(newSpreadNum);
            lifecycleDispatcher.onGoForward(this);
        }
    }

    @Override
    public void goBack() {

        // At spread 0 nothing loads and only a debug line is logged.
        if ( currentSpreadNum > 0 ) {
            int newSpreadNum = currentSpreadNum-1;
            if ( checkChapter( newSpreadNum )) {
                loadNewSpread( newSpreadNum );
            }
        } else {
            Log.d(getClass().getName(), "At start of book. Nothing to load.");
        }
    }

    @Override
    public void goToPage( PageReference pageReference ) {
        int page = pageReference.page;

        // If the reference counts spreads, page is already a spread index. Otherwise page is
        // treated as a chapter number. Example: pageCount 10 in a book with 6 spreads means
        // chapter 4 is converted to the spread that holds it.
        if ( pageReference.pageCount == getSpreadCount()) {
            /* the spread count and the viewers page count are the same => no conversions neeeded */
            updateCurrentSpread(page, false);
        } else {
            int newSpreadNum = convertChapterNumberToSpreadNumber( page );
            updateCurrentSpread( newSpreadNum, false );
        }
    }

    @Override
    protected void goToChapter(int position, boolean goToEndOfChapter) {
        // position is used as a spread number directly, and goToEndOfChapter has no effect for
        // fixed layout.
        updateCurrentSpread(position, false);
    }

    @Override
    protected void handleConfigurationChanged(boolean needsReload) {
        handleConfigurationChanged(needsReload, true);
    }

    /**
     * waitForOnSizeChanged is true for a fresh configuration change. The deferred retry passes
     * false, because by then the resize has already happened and the follow-up should run at once.
     */
    private void handleConfigurationChanged(boolean needsReload, boolean waitForOnSizeChanged) {
        if (webviewController == null) {
            /* this method can be called before we're initialized when screen rotates before we load chapters
            So we let the base class handle it because if there is a popup displayed it could get caught in the
            screen transition */
            super.handleConfigurationChanged(needsReload);
        } else {
            final FLEPubWebView active = webviewController.getActiveWebView();
            if ( this.isChapterLoadingInProgress() ) {
                /**
                 * If chaper loading is currently in progress, webkit may change the frames, and their viewports
                 * Which causes the webview.onSizeChanged event to get called with the proper resource area
                 * If we don't wait for this, we get 'black bar' behaviour.
                 */
                reloadOnConfigurationChangedAction = () -> handleConfigurationChanged(needsReload, false);
                active.setOnSizeChangedAction(() -> {
                    // We need to make sure that chapterLoading hasn't started again
                    if ( reloadOnConfigurationChangedAction != null && !isChapterLoadingInProgress() ) {
                        reloadOnConfigurationChangedAction.run();
                        reloadOnConfigurationChangedAction = null;
                    }
                });
            } else {
                // The chapter is taken from currentSpreadNum before anything reacts to the change,
                // so a reload can map that chapter back to a spread number under the new layout.
                int chapterNumberOnConfigurationChange = getChapterNumberOnConfigurationChange();

                // Tell the webviewcontroller that the screen has changed more or less immediately
                webviewController.onConfigurationChanged(needsReload);
                super.handleConfigurationChanged(needsReload);

                if ( needsReload ) {
                    // With the native web view, the reload happens at once. This return skips the
                    // size-changed wait and onPageLoaded.
                    if ( DebugPrefs.getInstance().useNativeWebview() ) {
                        handleReloadOnConfigurationChange(chapterNumberOnConfigurationChange);
                        return;
                    }
                }

                // Recomputes the margins for the current spread from the new window size, and
                // updates the controller's double-page flag.
                final ViewportMetrics metrics = loadNewSpreadHelper();
                /* Most of the changes we care about come from this point
                 *  e.g. moving the dogear, or calling the javascript update java method
                 * so we observe webview.onSizeChanged
                 */
                Runnable onSizeChangedAction = () -> {
                    if (needsReload) {
                        handleReloadOnConfigurationChange(chapterNumberOnConfigurationChange);
                    } else {
                        active.updateDimensions(metrics);
                        dogearController.updateHitArea();
                    }
                };

                // Deferred calls have already seen the resize, so the action runs at once instead
                // of waiting for one that will not come.
                if (waitForOnSizeChanged) {
                    active.setOnSizeChangedAction(onSizeChangedAction);
                } else {
                    onSizeChangedAction.run();
                }

                // For a reload, onPageLoaded comes later, through onChapterLoaded once the new
                // spread finishes loading.
                if ( !needsReload ) {
                    onPageLoaded();
                }
            }
        }
    }

    /**
     * The default maps the current spread back to its chapter number, so a reload can return to
     * that chapter.
     */
    protected int getChapterNumberOnConfigurationChange() {
        return convertSpreadNumberToChapterNumber(currentSpreadNum, false);
    }

    protected void handleReloadOnConfigurationChange(int chapterNumberOnConfigurationChange) {
        int spreadNum = convertChapterNumberToSpreadNumber( chapterNumberOnConfigurationChange );
        loadNewSpread( spreadNum );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy can run before doPostOnCreateTasks has created the controller.
        if(webviewController != null){
            webviewController.cleanupBitmaps(); 
            webviewController.destroy();
        }

    }

    /**
     * Only side-loaded encrypted books have a rights.xml. Parsing it passes the book's EPub items
     * and the file path to the keys handler.
     */
    private void parseSideLoadedEncryptedFLEPubInfo() {
        if (EPubUtil.getInstance().isSideLoadedEncryptedFLEPub(content.getId())) {
            File rightsFile = new File(EPubUtil.getInstance().getEPubSavePath(content.getId(), 3) + "rights.xml");
            SideLoadedEncryptedEPubKeysHandler keysHandler = new SideLoadedEncryptedEPubKeysHandler(content.getEPubInfo().getEPubItems(), rightsFile.getAbsolutePath());
            XmlHelper.INSTANCE.parseFile(rightsFile, keysHandler);
        }
    }

    /**
     * Both sides must be strictly positive. Zero or a negative value counts as "not found" and
     * triggers the next fallback.
     */
    private boolean isValidViewportValue( int frameViewportWidth, int frameViewportHeight ) {
        return frameViewportWidth > 0 && frameViewportHeight > 0;
    }

    /**
     * Fallbacks run in order. An HTML or SVG chapter uses the size declared in its markup, or else
     * the window in portrait, so 1920x1080 becomes 1080 wide by 1920 high. Any other item uses its
     * image bounds. If that fails or throws, the book's EPubInfo viewport is used. A null volume
     * or item returns the new metrics untouched.
     */
    private ViewportMetrics calculateFrameViewportMetrics( Volume volume, EPubItem ePubItem) {
        ViewportMetrics vm = new ViewportMetrics();
        if ( volume != null && ePubItem != null ) {
            try {
                byte[] data = EPubUtil.getInstance().readDataFromEPubItem( volume.getId(), ePubItem );
                CoverHandler coverHandler = new CoverHandler();
                /**
                 * Use the cover handler to parse out the viewport metrics for chapters that are HTML or SVG;
                 * otherwise decode the image bounds
                 */
                if ( ePubItem.isChapter() && (ePubItem.isHTML( false ) || ePubItem.isSVG( false ))) {
                    XmlHelper.INSTANCE.parse(coverHandler, data);
                    if ( isValidViewportValue(coverHandler.getWidth(), coverHandler.getHeight()) ) {
                        vm.frameViewportWidth = coverHandler.getWidth();
                        vm.frameViewportHeight = coverHandler.getHeight();
                    } else {
                        Point size = DeviceFactory.INSTANCE.getRealWindowSize();
                        vm.frameViewportWidth = Math.min(size.x, size.y);
                        vm.frameViewportHeight = Math.max(size.x, size.y);
                    }
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds reads only the image dimensions into outWidth and
                    // outHeight, without decoding pixels. Data that cannot be decoded leaves them
                    // non-positive, so the EPubInfo fallback below applies.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if ( isValidViewportValue(options.outWidth, options.outHeight)) {
                        vm.frameViewportWidth = options.outWidth;
                        vm.frameViewportHeight = options.outHeight;
                    } else {
                        Log.w(this.getClass().getSimpleName(), "Unable to determine the viewport based on chapter content. Using the available EPubInfo ViewportWidth/ViewportHeight");
                    }
                }
            } catch (Exception ex) {
                Log.e(FLEPubViewer.class.getSimpleName(), "Unable to determine the viewport based on chapter content. Using the available EPubInfo ViewportWidth/ViewportHeight", ex);
            }

            // This catches both the invalid image-bounds case and any exception thrown above.
            if ( !isValidViewportValue(vm.frameViewportWidth, vm.frameViewportHeight )) {
                vm.frameViewportWidth = volume.getEPubInfo().getViewportWidth();
                vm.frameViewportHeight = volume.getEPubInfo().getViewportHeight();
            }
        }
        return vm;
    }

    /**
     * Fits the frame (one or two pages wide) into the window and centers it with margins. Example:
     * window 1080x1920, single page, frame 600x800. verticalMargin = (600*1920/1080 - 800)/2 =
     * (1066 - 800)/2 = 133. horizontalMargin = (800*1080/1920 - 600)/2 = -75, which is clamped to
     * 0. All arithmetic is integer.
     */
    private ViewportMetrics calculateViewportMetrics( boolean isDoublePageSkeleton, int spreadNumber ) {
        Point outSize = DeviceFactory.INSTANCE.getRealWindowSize();
        int width = outSize.x;
        int height = outSize.y;

        PageSpread pageSpread = null;
        // A spread number past the end leaves pageSpread null, so the book-level viewport is used.
        if ( spreadNumber < spreadsToc.size()) {
            pageSpread = spreadsToc.get( spreadNumber );
        }

        /* try and get the resource metrics for cover spreads */
        ViewportMetrics vm;
        // Only a first spread with a center page, usually the cover, is measured from its own
        // content. Every other spread uses the book's declared viewport.
        if ( pageSpread != null && spreadNumber == 0 && pageSpread.isCenter() ) {
            vm = calculateFrameViewportMetrics( content, pageSpread.getCenter() );
        } else {
            vm = new ViewportMetrics();
            vm.frameViewportWidth = content.getEPubInfo().getViewportWidth();
            vm.frameViewportHeight = content.getEPubInfo().getViewportHeight();
        }

        /* Calculate the viewport resource metrics */
        int pageCount = isDoublePageSkeleton ? 2 : 1;

        // The vertical margin is the frame height scaled to the window's aspect ratio, minus the
        // real height, split between top and bottom.
        vm.verticalMargin = ((vm.frameViewportWidth * pageCount * height / width) - vm.frameViewportHeight) /2;
        vm.horizontalMargin = ((vm.frameViewportHeight * width / height) - (vm.frameViewportWidth * pageCount)) /2;


        // Letterboxing happens on one axis only: at most one margin comes out positive, so the
        // other is clamped to zero.
        vm.verticalMargin = Math.max(0, vm.verticalMargin);
        vm.horizontalMargin = Math.max(0, vm.horizontalMargin);

        vm.setDoublePageSkeleton(isDoublePageSkeleton);
        return vm;
    }

    /**
     * Works from currentSpreadNum, so callers must set it first, as loadNewSpread does. Any open
     * options menu is closed before the spread changes.
     */
    protected ViewportMetrics loadNewSpreadHelper() {
        closeOptionsMenu();
        boolean isDouble = isDoublePageSkeleton(currentSpreadNum);
        ViewportMetrics metrics = calculateViewportMetrics( isDouble, currentSpreadNum );

        webviewController.setDoublePageSkeleton(isDouble);
        return metrics;
    }

    /**
     * currentSpreadNum is assigned before the helper runs, because the helper's metrics depend on
     * it.
     */
    protected void loadNewSpread(int newSpreadNum) {
        currentSpreadNum = newSpreadNum;
        ViewportMetrics metrics = loadNewSpreadHelper();
        webviewController.loadChapterContent( currentSpreadNum, metrics );
    }

    @Override
    protected void onStartChapterLoading() {
        // super runs first, and then touches are swallowed until onStopChapterLoading releases
        // them.
        super.onStartChapterLoading();

        // stop any taps/touches until the new page is loaded
        webviewController.setConsumeInput(true);
    }

    @Override
    public void onStopChapterLoading() {
        // restore user input
        webviewController.setConsumeInput(false);

        super.onStopChapterLoading();

        // A change parked during loading runs here only if no size-changed action is pending on
        // the active view. Otherwise that action runs it when the resize arrives.
        if ( reloadOnConfigurationChangedAction != null ) {
            FLEPubWebView active = webviewController.getActiveWebView();
            if ( !active.hasOnSizeChangedAction() ) {
                reloadOnConfigurationChangedAction.run();
                reloadOnConfigurationChangedAction = null;
            }
        }
    }

    @Override
    protected AnalyticsConstants.AnalyticEvent getAnalyticStartEvent() {
        return AnalyticsConstants.AnalyticEvent.OPEN_CONTENT_FLEPUB;
    }

    @Override
    protected AnalyticsConstants.AnalyticEvent getAnalyticsStopEvent() {
        return AnalyticsConstants.AnalyticEvent.LEAVE_CONTENT_FLEPUB;
    }

    @Override
    protected void doHandleNewIntent( Intent intent ) {
        // The chapter from the intent is converted to a spread, and the page being left is pushed
        // to history.
        int newCurrentChapter = getInitialChapterNum( intent );
        int newSpreadNumber = convertChapterNumberToSpreadNumber(newCurrentChapter);
        boolean isNewSpreadSet = updateCurrentSpread( newSpreadNumber, true );
        if ( !isNewSpreadSet ) {
        	// If we have set the new spread, we will have already done a sync
        	syncLocalAndRemoteBookmarks();
        }
    }

    /**
     * Returns true only when the target differs from the current spread and checkChapter accepts
     * it. Asking for the same spread does nothing and adds no history entry.
     */
    private boolean updateCurrentSpread( int newSpreadNum, boolean addCurrentPageToHistory ) {
    	boolean result = false;
        if ( newSpreadNum != currentSpreadNum && checkChapter(newSpreadNum) ) {
        	// Only do things if the spread has changed
        	if ( addCurrentPageToHistory ) {
        		addCurrentPageToHistory();
        	}
        	loadNewSpread(newSpreadNum);
            result = true;
        }
        return result;
    }

    // call from javascript
    public void onChapterLoaded( boolean hasMultimedia ) {
        // The callback is ignored when there is no active web view. The order is: bookmark,
        // dog-ear hit area, end of loading (restores input and may run a parked configuration
        // change), then onPageLoaded.
        if ( webviewController.getActiveWebView() != null ) {
            Log.d(getClass().getName(), "Javascript callback : chaptersLoaded() hasMultimedia : " + Boolean.toString(hasMultimedia) );
            updateBookmark();
            dogearController.updateHitArea();
            onStopChapterLoading();
            onPageLoaded();
        }
    }



    /**
     * The empty frame URL counts as a chapter URL. Any other URL counts only if it maps to an EPub
     * item that is a chapter.
     */
    public boolean isChapterUrl(String url) {
        boolean result = true;
        // don't open bogus pages
        if ( !ContentManager.INSTANCE.getEmptyFrameURL().equals(url)) {
            // confirm it's not a request into a zip for resources (images, stylesheets, etc)
            EPubItem item = ContentManager.INSTANCE.epubItemFromURL( url );
            if ( item == null || !item.isChapter() ) {
                result = false;
            }
        }
        return result;
    }

    /**
     * URLs the ContentManager can serve, data:image URLs and javascript: URLs are accepted as they
     * are. Any other URL counts only if it maps to a non-chapter item.
     */
    public boolean isResourceUrl(String url) {
        boolean result = true;
        // don't open bogus pages
        if ( !ContentManager.INSTANCE.canServeURL(url) && !url.startsWith("data:image") && !url.startsWith("javascript:") ) {
            // confirm it's not a request into a zip for chapters (and for the fonts at weird locations)
            EPubItem item = ContentManager.INSTANCE.epubItemFromURL( url );
            if ( item == null || item.isChapter() ) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Fixed-layout pages keep their own scale, so there is no zoom to reset.
     */
    @Override
    public void resetZoom()
    {
    	//Do Nothing
    }

    /**
     * A relative href is matched as written. An absolute href is matched only if the
     * ContentManager serves it, mapped to an item path. Anything else opens externally. Example:
     * "chapter2.xhtml#p5" becomes "chapter2.xhtml" and matches an item path ending in
     * "/chapter2.xhtml". "#note" returns false, because the link points into the page already
     * shown.
     */
    @Override
    public boolean goToLink( final String href ) {
        boolean result = false;
        Uri hrefURI = Uri.parse(href);
        String page = null;
        if ( hrefURI.isRelative()){
            page = href;
        } else {
        	if ( ContentManager.INSTANCE.canServeURL(href) ) {
        		page = ContentManager.INSTANCE.itemPathFromURL(href);
        	}
        }

        if ( !TextUtils.isEmpty(page)) {
            // strip anchor tags and only use the page part
            int localOffset = page.lastIndexOf('#');
            if ( localOffset > 0 ) {
                page = page.substring( 0, localOffset );
            } else if (localOffset == 0) {
                // if it's all an anchor, we're already on the page
                return result;
            }

            // The toc index is used as the chapter number, and the first matching item wins.
            for ( int i = 0; i < toc.size(); i++ ) {
                EPubItem item = toc.getEPubItem(i);
                boolean isLinkMatch;
                if (hrefURI.isRelative()) {
                    isLinkMatch = item.getFullPath().endsWith(File.separator + page);
                } else {
                	isLinkMatch = page.endsWith(item.getFullPath());
                }

                if (isLinkMatch) {
                    final int newSpreadNumber = convertChapterNumberToSpreadNumber( i );
                    // The jump is posted to the UI thread, and true is returned before it runs,
                    // even if the spread turns out not to change.
                    runOnUiThread(() -> updateCurrentSpread( newSpreadNumber, true ));

                    return true;
                }
            }

            // so it's a link, but we couldn't find it, so fall back on the store
            if (getDataManager().getLibraryItem().isPreview() && !PriceProvider.getInstance().isFree(content.getId())){
                NavigationHelper.INSTANCE.launchLockedChapterActivity(this, content);
            } else if (getDataManager().getLibraryItem().isPreview()){
                DialogFactory.getDownloadFreeContentDialog(this, content).show(this);
            }
            // An in-book link with no match still counts as handled. Previews go to the
            // locked-chapter screen when the item is not free, or to the download dialog when it
            // is free. Full copies get no feedback.
            result = true;
        } else {
            // href isn't pointing to an item in this book, so open it externally
            try {
                // If starting the activity throws, for example because no activity can handle the
                // URI, the error is logged and false is returned.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(hrefURI);
                startActivity(intent);
                result = true;
            } catch ( Exception e ) {
                Log.e( getClass().getName(), "Can't open external link: " + href, e );
            }
        }
        return result;
    }

    /**
     * Shows the saved dog-ear for this web view, if there is one, and then scales it to the page.
     */
    public void updateDogEarsOnChapterLoaded( FLEPubWebView webview ) {
        dogearController.showDogearIfExists(webview);
        webviewController.updateDogEarScale(webview);
    }

    @Override
    protected BookmarkSyncer.UseRemoteBookmarkConfirmationListener getRemoteBookmarkConfirmationListener() {
        // Accepting the remote bookmark stores it on the library item, converts it to a chapter
        // and then to a spread, and jumps there without a history entry before the base listener
        // finishes.
        return new BookmarkSyncer.BookmarkConfirmationListener() {
            @Override
            protected void onUseRemoteBookmarkConfirmed(boolean showVisual) {
                getDataManager().getLibraryItem().setBookmark(bookmark);
                int currentChapter = Helper.getChapterNumberFromBookmark(bookmark, toc);
                final int spreadNum = convertChapterNumberToSpreadNumber( currentChapter );
                updateCurrentSpread(spreadNum, false);
                super.onUseRemoteBookmarkConfirmed(showVisual);
            }
        };
    }

	@Override
	protected void stopChapterLoading() {
		// Assumes an active web view exists, and stops only its content from loading.
		webviewController.getActiveWebView().getContentView().stopLoading();
	}
}
