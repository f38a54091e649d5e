/*
 * Shows a downloadable magazine document inside the shared content-viewer activity. onCreate sets
 * up decrypted stream access and parses the document in the background. onAVEDocumentParsed then
 * builds the reader, overlay, navigation container and guided-reading views. As pages are
 * selected, PageChangeListener keeps the page history, the bookmark and the spread index up to
 * date, and downloadPageIfNecessary makes sure the shown page's resources are available or are
 * being downloaded first. Page counts per article are cached as running totals in
 * cumulativePageCounts. Chapter and book progress come from those totals, and the cache is reset
 * on each configuration change.
 */
package com.mirivio.android.reading.zave;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aquafadas.dp.reader.engine.ITouchEventWell;
import com.aquafadas.dp.reader.engine.OnPageChangeListener;
import com.aquafadas.dp.reader.engine.ReaderView;
import com.aquafadas.dp.reader.engine.ReaderViewAbs;
import com.aquafadas.dp.reader.engine.ZaveDownloadManager;
import com.aquafadas.dp.reader.engine.navigation.LayoutContainer;
import com.aquafadas.dp.reader.engine.navigation.OnCatchEventWellListener;
import com.aquafadas.dp.reader.engine.navigation.OnPageIndexChangeListener;
import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.dp.reader.model.Article;
import com.aquafadas.dp.reader.model.Constants;
import com.aquafadas.dp.reader.model.LayoutDescription;
import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.Status.LoadState;
import com.aquafadas.dp.reader.model.locations.ReaderLocation;
import com.aquafadas.dp.reader.parser.AVEDocumentController;
import com.aquafadas.utils.cache.BitmapCache;
import com.aquafadas.utils.crypto.InputStreamFactory;
import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.OptionsMenuDelegate;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.crypto.Crypto2;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadType;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.BookmarkHelper;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.common.AbstractEPubViewerOverlayDelegate;
import com.mirivio.android.reading.common.BookmarkSyncer;
import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;
import com.mirivio.android.reading.common.PageHistoryViewController;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.common.Scrubber;
import com.mirivio.android.reading.zave.ui.ArticleNavigationContainer;
import com.mirivio.android.reading.zave.ui.ProgressiveOverlayFactory;
import com.mirivio.android.reading.zave.ui.guidednav.GuidedNavigationController;
import com.mirivio.android.reading.zave.ui.guidednav.GuidedView;
import com.mirivio.android.settings.SettingView;
import com.mirivio.android.settings.SettingsManager;
import com.mirivio.android.settings.ZAveSettingView;
import com.mirivio.android.settings.ZAveSettingViewListener;
import com.mirivio.android.settings.ZAveSettingsManager;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.ui.ViewFader;
import com.mirivio.android.util.Base64;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity for the document; it also listens for the end of document parsing and for state changes
 * of the bottom navigation container.
 */
public class ZAveViewer extends AbstractContentViewer<Magazine> implements AVEDocumentController.OnAVEDocumentParsedListener, ArticleNavigationContainer.OnScreenStateChangedListener {


    private static final String LOG_TAG = ZAveViewer.class.getSimpleName();

    /**
     * Parsed document; null until onAVEDocumentParsed reports success, so most reader-dependent
     * methods assume buildUI has already run.
     */
    private AVEDocument aveDocument;
    private ReaderView readerView;
    private View settingAnchorView;
    private ArticleNavigationContainer articleNavigationContainer;
    private GuidedNavigationController readerGuidedNavigation;
    private GuidedView guidedView;
    private View overlay;
    private ViewFader overlayFader;

    private AVEDocumentController aveDocController;


    private PageChangeListener pageChangeListener;
    /**
     * Index of the visible screen within the current spread. getInitialPageReference sets it from
     * a bookmark, the page listeners update it, and updateBookmark writes it into the bookmark
     * tag.
     */
    private int spreadIndex;
    /**
     * Running page totals per article, built lazily by getCumulativePageCounts. For articles of 4,
     * 6 and 2 pages it holds [4, 10, 12].
     */
    private int[] cumulativePageCounts;
    private int previousPage;

    /**
     * Set at the end of buildUI; showOverlay and hideOverlay do nothing until it is true, because
     * the overlay views do not exist before parsing completes.
     */
    private boolean isUIBuilt;

    private ZaveDownloadManager zaveDownloadManager;
    private String documentPath;
    private ZaveViewerInputListener inputListener;
    private DownloadStatusListener downloadStatusListener;
    /**
     * Every listener registered by the download-start runnable in downloadPageIfNecessary, kept so
     * onDestroy can unregister those still attached.
     */
    private final List<DownloadStatusListener> downloadStartingListeners = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inputListener = new ZaveViewerInputListener(this);

        // The save path depends on whether the library item is a preview; the same path is given
        // to both the stream factory and the document controller.
        documentPath = EPubUtil.getInstance().getEPubSavePath(content.getId(), getDataManager().getLibraryItem().isPreview() ? 2 : 3);
        String base64Key = null;
        String rawKey = content.getDecryptKey();
        // With no decrypt key, base64Key stays null and the stream factory is set up without one.
        if (!TextUtils.isEmpty(rawKey)) {
            byte[] key = Crypto2.extractKey(false, rawKey);
            base64Key = Base64.encodeBytes(key);
        }

        // The stream factory must be set up before parsing starts, since the controller reads the
        // document from the same path.
        InputStreamFactory.getInstance(documentPath, base64Key);
        aveDocController = new AVEDocumentController(this, documentPath);
        aveDocController.setOnDocumentParsedListener(this);
        // Parsing runs asynchronously; the UI is only built from the onAVEDocumentParsed callback.
        aveDocController.parseDocumentAsync();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Drops the cached page totals so the next call rebuilds them, calling getBestLayout again
        // under the new configuration.
        cumulativePageCounts = null;
        if (inputListener != null)
            inputListener.onConfigurationChanged(newConfig);

        if (readerGuidedNavigation != null)
            readerGuidedNavigation.onConfigurationChanged(newConfig);

        super.onConfigurationChanged(newConfig);

        if (DeviceFactory.INSTANCE.isKitKatOrLater()) {
            onImmersiveMode(DeviceUtil.isImmersiveMode(this));
        }
        // Waits for the root view's next layout pass, then for the reader view's own next layout,
        // and refreshes the reader once. Each listener removes itself so this runs only once per
        // configuration change. The outer listener stays attached until a reader view exists.
        mainLayout.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (readerView != null) {
                    mainLayout.getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    readerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            if (readerView != null) {
                                readerView.forceRefresh();
                                readerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
                }
            }
        });
    }

    public void onBackPressed() {
        // While the navigation container is expanded to full screen, Back collapses it instead of
        // leaving the viewer.
        if (articleNavigationContainer != null && articleNavigationContainer.isFullScreenExpanded()) {
            articleNavigationContainer.collapse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onAVEDocumentParsed(boolean isDocumentParsing, AVEDocument aveDocument) {
        if (isDocumentParsing) {
            this.aveDocument = aveDocument;
            buildUI();
            updateBookmark();
        } else {
            Log.e(LOG_TAG, "Document parsing failed.");
            BookHelper.removeBookFromDevice(content, () ->
                    DownloadManager.getInstance().addAheadOfAllActiveDownloads(content.getId(), true, null));
            finish();
        }
    }

    public void buildUI() {
        // Adds the reader at index 0 behind the overlay, the navigation container at index 2, and
        // the guided view on top.
        FrameLayout mainContainer = (FrameLayout) mainLayout.findViewById(R.id.zave_main_container);
        mainContainer.findViewById(R.id.loading_spinner).setVisibility(View.GONE);


        // The download manager must exist before downloadPageIfNecessary is called below, since
        // that method uses it straight away.
        initZaveDownloadManager();
        ReaderView.setProgressBarFactory(new ProgressiveOverlayFactory());
        overlay = mainContainer.findViewById(R.id.zave_overlay);
        // The overlay consumes every touch. It closes the overlay only on finger-up while the
        // navigation container is expanded.
        overlay.setOnTouchListener((v, event) -> {
            if (isNavigationContainerActive() && event.getAction() == MotionEvent.ACTION_UP)
                hideOverlay();
            return true;
        });
        overlayFader = new ViewFader(350);

        readerView = new ReaderView(this, aveDocument);
        mainContainer.addView(readerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        hideStatusBar();

        // Must run after readerView is created, since it can resolve an anchor through the reader.
        // It also sets spreadIndex, which the next line reads.
        PageReference initialPage = getInitialPageReference();
        readerView.goToPageInSpreadInArticle(initialPage.chapter, initialPage.page, spreadIndex, null);
        downloadPageIfNecessary(initialPage);

        // The listener starts at the initial page, so the first page selection can add that page
        // to the history. It is registered both for page selection and for spread-position changes
        // in the current layout container.
        pageChangeListener = new PageChangeListener(initialPage);
        readerView.addPageChangeListener(pageChangeListener);
        LayoutContainer c = readerView.getCurrentLayoutContainer();
        if (c != null)
            c.setPageIndexChangeListener(pageChangeListener);

        // A download already queued for this content gets the status listener that keeps the
        // current page's load state in sync.
        if (DownloadManager.getInstance().isDownloadInQueue(content.getId())) {
            initDownloadListener();
        }

        articleNavigationContainer = new ArticleNavigationContainer(this, readerView);

        // Zero height at first, so the container starts collapsed at the bottom; expand and
        // collapse change its size later.
        LinearLayout.LayoutParams navigationContainterLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        articleNavigationContainer.setLayoutParams(navigationContainterLayoutParams);

        articleNavigationContainer.setOnScreenStateChangedListener(this);

        if (DeviceFactory.INSTANCE.isKitKatOrLater()) articleNavigationContainer.onImmersiveMode(DeviceUtil.isImmersiveMode(this));

        mainContainer.addView(articleNavigationContainer, 2, (new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                0, Gravity.BOTTOM)));

        int navBarHeight = getResources().getDimensionPixelSize(R.dimen.zave_guided_reading_nav_bar_height);
        guidedView = new GuidedView(this, navBarHeight);
        mainContainer.addView(guidedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Guided navigation drives the reader and guided view. Gestures it catches are passed to
        // CatchEventWellListener, which turns confirmed single taps into tap actions.
        readerGuidedNavigation = new GuidedNavigationController(content, aveDocument, readerView, guidedView, new CatchEventWellListener());
        guidedView.addControlListener(readerGuidedNavigation);
        settingAnchorView = findViewById(R.id.setting_main_anchor_container);
        isUIBuilt = true;
    }

    /**
     * Resolves the starting position in this order: an anchor location from the intent, then
     * chapter and progress from the intent or bookmark, then an exact position parsed from the
     * bookmark tag. Needs readerView and the parsed document.
     */
    protected PageReference getInitialPageReference() {
        int chapter, page, pageCount;
        double progress;

        ReaderLocation rl = ReaderLocation.decode(getIntent().getStringExtra("CHAPTER_ANCHOR_INTENT_PARAM"));
        if (rl != null) {
            int[] pos = readerView.goToLocation(rl);
            if (pos != null) {
                // The array from goToLocation gives the chapter in slot 0, the page in slot 1 and
                // the value passed as page count in slot 2, in the same argument order
                // PageReference gets elsewhere here.
                return new PageReference(pos[1], pos[2], pos[0]);
            }
        }

        Pair<Integer, Boolean> chapterInfo = getInitialChapter(getIntent());
        // A negative chapter from getInitialChapter is clamped to the first article.
        chapter = (chapterInfo.first < 0) ? 0 : chapterInfo.first;
        progress = getInitialProgress(getIntent(), chapterInfo.second);
        pageCount = getPageCount(chapter);
        // Progress is mapped onto the last page index and truncated. With 6 pages and progress
        // 0.5, page = (6 - 1) * 0.5 = 2.5, which becomes page 2.
        page = (int) ((pageCount - 1.0) * progress);

        // parsing zave bookmark format ^\s*(versionNumber\s*,)?\s*(articleIndex)\s*/\s*(startPageIndex)\s*/\s*(whichScreenOnSpread)\s*$
        spreadIndex = 0;
        // Only when the chapter came from the bookmark does its tag override chapter, page and
        // spread index. For tag "1,3/5/1" these become chapter 3, page 5, spread 1. A tag that
        // does not match keeps the progress-based values.
        if (chapterInfo.second && getDataManager().getLibraryItem().isBookmarked()) {
            String tagID = getDataManager().getLibraryItem().getBookmark().getTagId();
            if (!TextUtils.isEmpty(tagID)) {
                Matcher m = Pattern.compile("^\\s*([0-9]+\\s*,)?\\s*([0-9]+)\\s*/\\s*([0-9]+)\\s*/\\s*([0-9]+)\\s*$").matcher(tagID);
                if (m.matches()) {
                    chapter = Integer.parseInt(m.group(2));
                    page = Integer.parseInt(m.group(3));
                    spreadIndex = Integer.parseInt(m.group(4));
                }
            }
        }

        return new PageReference(page, pageCount, chapter);
    }

    /**
     * Returns the intent's chapter progress. When that extra is absent (-1), it uses the
     * bookmark's chapter progress, but only if defaultToBookmark is set and a bookmark exists. A
     * null bookmark progress or no source at all yields 0.
     */
    protected double getInitialProgress(Intent intent, boolean defaultToBookmark) {
        double result = intent.getDoubleExtra("CHAPTER_PROGRESS_INTENT_PARAM", -1);
        if (result == -1 && getDataManager().getLibraryItem().isBookmarked() && defaultToBookmark) {
            Bookmark bookmark = getDataManager().getLibraryItem().getBookmark();
            result = (bookmark.getChapterProgress() == null) ? 0 : bookmark.getChapterProgress();
        }
        if (result == -1)
            result = 0;
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (readerView != null)
            readerView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (readerView != null)
            readerView.onResume();
        // On resume, requests the last known page again, in case its resources are still missing
        // or a download must restart.
        if (pageChangeListener != null)
            downloadPageIfNecessary(pageChangeListener.getLastPosition());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (readerView != null)
            readerView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (readerView != null)
            readerView.onStop();
    }

    @Override
    protected AnalyticsConstants.AnalyticEvent getAnalyticStartEvent() {
        return AnalyticsConstants.AnalyticEvent.OPEN_CONTENT_ZAVE;
    }

    @Override
    protected AnalyticsConstants.AnalyticEvent getAnalyticsStopEvent() {
        return AnalyticsConstants.AnalyticEvent.LEAVE_CONTENT_ZAVE;
    }

    @Override
    public void finish() {
        super.finish();
        // Releases the reader and the stream factory as soon as the activity finishes, before
        // onDestroy runs.
        if (readerView != null)
            readerView.release();
        InputStreamFactory.release();
    }

    @Override
    protected void onDestroy() {
        // Every release step is guarded or idempotent at this level, so it also works when parsing
        // never finished and the UI was never built.
        super.onDestroy();
        if (readerView != null) {
            readerView.release();
            readerView.onDestroy();
        }

        InputStreamFactory.release();
        BitmapCache.getInstance(this).clear();

        if (articleNavigationContainer != null) {
            articleNavigationContainer.clear();
        }

        // Unregisters the persistent status listener and every download-start listener, so
        // download callbacks stop reaching this activity once it is destroyed.
        if (downloadStatusListener != null) {
            DownloadListenerManager.getInstance().removeDownloadStatusListener(downloadStatusListener, content.getId());
            downloadStatusListener = null;
        }
        for (DownloadStatusListener listener : downloadStartingListeners) {
            DownloadListenerManager.getInstance().removeDownloadStatusListener(listener, content.getId());
        }
        downloadStartingListeners.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the reader. readerView must already exist here.
        readerView.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes any overlay and stops guided reading before jumping. An anchor location wins; only if
     * it is absent or cannot be resolved is the chapter extra used.
     */
    @Override
    protected void handleNewIntent(Intent intent) {
        if (isAnyOverlayActive()) {
            hideOverlay();
        }
        super.handleNewIntent(intent);
        stopAnyGuidedReading();
        int chapter = intent.getIntExtra("CURRENT_CHAPTER_INTENT_PARAM", -1);
        ReaderLocation rl = ReaderLocation.decode(intent.getStringExtra("CHAPTER_ANCHOR_INTENT_PARAM"));
        if ((rl == null || readerView == null || readerView.goToLocation(rl) == null) && chapter != -1) {
            addCurrentPageToHistory();
            if (readerView != null && aveDocument != null) {
                final int size = aveDocument.getArticles().size();
                // Clamps the requested chapter into the valid article range. With 5 articles,
                // chapter 9 goes to article 4, and -3 goes to article 0.
                readerView.goToPageInArticle(Math.min(size - 1, Math.max(0, chapter)), 0);
            }
        }
    }

    @Override
    public void addCurrentPageToHistory() {
        // page changed listener handles adding to history
    }

    @Override
    public void onTocButtonClicked(View view) {
        super.onTocButtonClicked(view);
    }

    @Override
    public void showOverlay(InteractionType interactionType) {
        if(!isUIBuilt)
            return;

        super.showOverlay(interactionType);

        // Brings the navigation container to the front and expands it only if it is not already
        // expanded, then fades the overlay in.
        if (!isNavigationContainerActive()) {
            getNavigationContainer().bringToFront();
            getNavigationContainer().expand();
        }
        Helper.setViewVisibility(overlay, View.VISIBLE);
        overlayFader.fade(overlay, true);
    }

    @Override
    public void hideOverlay() {
        if(!isUIBuilt)
            return;

        super.hideOverlay();

        // Collapsing the container also triggers onScreenStateChangeEnded, which updates the
        // bookmark skipped while the overlay was up.
        if (isNavigationContainerActive()) {
            getNavigationContainer().collapse();
        }

        fadeOutAndHideOverlay();
    }

    public void stopAnyGuidedReading() {
        if (readerGuidedNavigation != null) readerGuidedNavigation.stopAnyGuidedReading();
    }

    private void fadeOutAndHideOverlay() {
        // The overlay is set to GONE only after the fade-out finishes, so it keeps catching
        // touches while it fades.
        overlayFader.fade(overlay, false, () -> {
            Helper.setViewVisibility(overlay, View.GONE);
        });
    }

    /**
     * Counts the navigation container as an overlay as well, so bookmark updates and new-intent
     * handling treat an expanded container like any other overlay.
     */
    public boolean isAnyOverlayActive() {
        return isNavigationContainerActive() || super.isAnyOverlayActive();
    }

    protected boolean isNavigationContainerActive() {
        // Active means expanded either partly or to full screen. Returns false before buildUI
        // creates the container.
        return getNavigationContainer() != null && (getNavigationContainer().isExpanded() || getNavigationContainer().isFullScreenExpanded());
    }

    private ArticleNavigationContainer getNavigationContainer() {
        return articleNavigationContainer;
    }

    protected Scrubber setupScrubber() {
        return getNavigationContainer().getScrubber();
    }

    /**
     * Jumps to a page picked from the page history without adding the page being left back into
     * the history.
     */
    public void goToPage(PageReference pageReference) {
        pageChangeListener.doNotAddNextPageToHistory();
        readerView.goToPageInArticle(pageReference.chapter, pageReference.page);
    }

    public void goToArticleFromScrubber(int article) {
        readerView.goToPageInArticle(article, 0);
    }

    @Override
    protected BookmarkSyncer.UseRemoteBookmarkConfirmationListener getRemoteBookmarkConfirmationListener() {
        return null;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.zave_viewer;
    }

    @Override
    public void goBack() {
        // Taps are ignored while the guided view shows its FTE. In detect or guided-reading mode,
        // stepping goes to the guided controller; otherwise the reader turns one page.
        if (!guidedView.isFTEShowing()) {
            if (readerGuidedNavigation != null && (readerGuidedNavigation.isDetectMode() || readerGuidedNavigation.isGuidedReadingMode())) {
                readerGuidedNavigation.goToPrevious();
            } else if (readerView != null) {
                readerView.previous(true);
            }
        }
    }

    @Override
    public void goForward() {
        // Mirrors goBack, going forward through the guided controller or the reader.
        if (!guidedView.isFTEShowing()) {
            if (readerGuidedNavigation != null && (readerGuidedNavigation.isDetectMode() || readerGuidedNavigation.isGuidedReadingMode())) {
                readerGuidedNavigation.goToNext();
            } else if (readerView != null) {
                readerView.next(true);
            }
        }
    }

    @Override
    protected AbstractEPubViewerOverlayDelegate createOverlayDelegate() {
        return null;
    }

    @Override
    protected SettingsManager createSettingsManager() {
        return new ZAveSettingsManager(this);
    }

    @Override
    protected SettingView setupSettings() {
        LayoutInflater inflater = getLayoutInflater();
        SettingView view = (SettingView) inflater.inflate(R.layout.zave_settings, null);
        view.setup(new ZAveSettingViewListener(this), createSettingsManager());
        return view;
    }

    @Override
    public synchronized ZAveSettingView getSettings() {
        return (ZAveSettingView) super.getSettings();
    }

    @Override
    protected CurrentChapterLocationDelegate createLocationDelegate() {
        return new ZAveCurrentChapterLocationDelegate(this);
    }

    @Override
    public void setPulseVisible(boolean enabled) {
    }

    @Override
    public void handleDisplayAnnotationsIcon() {

    }

    /**
     * Builds a reference from the reader's current article and page, with that article's page
     * count from the cached totals.
     */
    public PageReference getPageReference() {
        int articleIndex = readerView.getCurrentArticleIndex();
        return new PageReference(readerView.getCurrentPageIndex(), getPageCount(getChapterNumber()), articleIndex);
    }

    /**
     * Equals the number of articles, because the totals array has one entry per article.
     */
    public int getChapterCount() {
        return getCumulativePageCounts().length;
    }

    public int getChapterNumber() {
        return readerView.getCurrentArticleIndex();
    }

    public int getPageCount() {
        return getPageCount(getChapterNumber());
    }

    /**
     * Subtracts the previous running total from this article's total. With totals [4, 10, 12],
     * article 1 has 10 - 4 = 6 pages. A negative index is treated as article 0.
     */
    private int getPageCount(int chapterNumber) {
        int prevPageCount = (chapterNumber > 0) ? getCumulativePageCounts()[chapterNumber - 1] : 0;
        chapterNumber = (chapterNumber < 0) ? 0 : chapterNumber;
        return getCumulativePageCounts()[chapterNumber] - prevPageCount;
    }

    public int getPageNumber() {
        return readerView.getCurrentPageIndex();
    }

    public int getSpreadIndex() {
        return spreadIndex;
    }

    public AVEDocument getAveDocument() {
        return this.aveDocument;
    }

    /**
     * Measures progress at the middle of the page. With totals [4, 10, 12], chapter 1 page 2 gives
     * (4 + 2 + 0.5) / 12 ≈ 0.54.
     */
    public double getBookProgress(PageReference pageReference) {
        int bookPages = getCumulativePageCounts()[getChapterCount() - 1];
        int chapterPages = (pageReference.chapter > 0) ? getCumulativePageCounts()[pageReference.chapter - 1] : 0;
        return (chapterPages + pageReference.page + 0.5) / bookPages;
    }

    /**
     * Synchronized so the lazy build and the reset in onConfigurationChanged do not see a
     * half-filled array. Pages are counted in the layout getBestLayout picks for this context.
     */
    private synchronized int[] getCumulativePageCounts() {
        if (cumulativePageCounts == null) {
            List<Article> articles = readerView.getAVEDocument().getArticles();
            cumulativePageCounts = new int[articles.size()];
            LayoutDescription layoutDesc = readerView.getAVEDocument().getBestLayout(this);
            for (int articleIndex = 0, count; articleIndex < articles.size(); articleIndex++) {
                // Each entry adds the article's page count to the previous running total. Pages of
                // 4, 6 and 2 give [4, 10, 12].
                count = (articleIndex > 0) ? cumulativePageCounts[articleIndex - 1] : 0;
                count += articles.get(articleIndex).getLayout(layoutDesc).getPages().size();
                cumulativePageCounts[articleIndex] = count;
            }
        }
        return cumulativePageCounts;
    }

    @Override
    protected int getChapterNumberFromBookmark(Bookmark bookmark) {
        return bookmark.getChapterNumber() == null ? 0 : bookmark.getChapterNumber();
    }

    @Override
    public EPubInfo.PageProgression getPageProgression() {
        return EPubInfo.PageProgression.LEFT_TO_RIGHT;
    }

    @Override
    protected PageHistoryViewController setupPageHistoryView() {
        // Devices with a smallest width of at least 600dp show page history inside the settings
        // view; smaller ones use the navigation container's history view.
        return  DeviceFactory.INSTANCE.isSmallestWidth600dp(this) ? getSettings().getHistoricalBack().getPageHistoryViewController() : getNavigationContainer().getPageHistoryView();
    }

    private void trackPageTurn() {
        // Derives a page number from the article index and spread index and keeps it as
        // previousPage when it changes.
        int newPage = readerView.getCurrentArticleIndex() * 2 + spreadIndex - 1;
        if (newPage != previousPage) {
            previousPage = newPage;
        }
    }

    /**
     * Tracks the last shown position between page selections. doNotAdd suppresses exactly one
     * history entry and is reset after the next selection.
     */
    private class PageChangeListener implements OnPageChangeListener, OnPageIndexChangeListener {
        private PageReference lastPosition;
        private boolean doNotAdd;

        public PageChangeListener(PageReference initialPage) {
            lastPosition = initialPage;
        }

        public PageReference getLastPosition() {
            return lastPosition;
        }

        public void doNotAddNextPageToHistory() {
            doNotAdd = true;
        }

        @Override
        public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean viewChangedByGesture, final ReaderViewAbs.NavigationDirection direction) {
            Log.d("Downloader|ProgressiveDownloader", String.format(Locale.US, "Page selected: article[%d]-page[%d]", articleIndex, pageIndex));
            PageReference newPosition = new PageReference(pageIndex, getPageCount(articleIndex), articleIndex);
            downloadPageIfNecessary(newPosition);
            // Page or article turns made by gesture only notify the lifecycle dispatcher. A
            // gesture seek, or any change not made by gesture, adds the position being left to the
            // history unless suppressed.
            if (viewChangedByGesture) {
                switch (direction) {
                    case BACKWARDARTICLE:
                    case BACKWARDPAGE:
                        lifecycleDispatcher.onGoBackward(ZAveViewer.this);
                        break;
                    case FORWARDARTICLE:
                    case FORWARDPAGE:
                        lifecycleDispatcher.onGoForward(ZAveViewer.this);
                        break;
                    case SEEKTO:
                        if (lastPosition != null && !doNotAdd)
                            addPageToHistory(lastPosition);
                        break;
                    default:
                        break;
                }
            } else if (lastPosition != null && !doNotAdd) {
                addPageToHistory(lastPosition);
            }
            lastPosition = newPosition;
            doNotAdd = false;
            // look for next page info within layout container, so registering the Listener
            LayoutContainer layoutContainer = readerView.getCurrentLayoutContainer();
            layoutContainer.setPageIndexChangeListener(this);
            spreadIndex = layoutContainer.getCurrentPageIndexInSpread();
            // While an overlay is open the bookmark is not written; it catches up when the
            // navigation container collapses.
            if (!isAnyOverlayActive()) {
                updateBookmark();
            }
            onPageLoaded();
        }

        @Override
        public void onPageIndexChange(LayoutContainer aveLayoutContainer, int position) {
            // Fires only when the visible screen within the spread really changes, so a repeated
            // position does not write a new bookmark.
            if (spreadIndex != position) {
                spreadIndex = position;
                if (!isAnyOverlayActive()) {
                    updateBookmark();
                }
            }
        }
    }

    /**
     * Handles three cases. If the page's resources are available, the download manager is moved to
     * this page. If there is no connection, an error dialog is shown and the page's load state is
     * reset. Otherwise the download is requested, after a mobile-data prompt if one is needed.
     */
    private void downloadPageIfNecessary(PageReference pageReference) {
        final Page page = getPageAt(pageReference);
        if (page != null && page.getStatus() != null && page.getStatus().isResourcesAvailable()) {
            zaveDownloadManager.changeCurrentPage(page);
        } else if (!(LiveContentRepository.getInstance().isConnected())) {
            Log.e(LOG_TAG, "No Connectivity. Cannot download volume:" + content.getId());
            DialogFactory.getConnectionErrorDialog(this).show(this);
            if (page != null && page.getStatus() != null)
                page.getStatus().setState(LoadState.None);
        } else {


            // The runnable runs once the user allows the download, or straight away if no prompt
            // is needed.
            UIHelper.INSTANCE.show3GDownloadDialogIfNeeded(this, new Runnable() {
                DownloadStatusListener downloadStartingListener;

                @Override
                public void run() {
                    // If this runnable runs again, the listener from the earlier run is removed
                    // first, so only one start listener is waiting at a time.
                    if (downloadStartingListener != null) {
                        DownloadListenerManager.getInstance().removeDownloadStatusListener(downloadStartingListener, content.getId());
                    }

                    downloadStartingListener = new DownloadStatusListener() {
                        @Override
                        public void onStatusChanged(String volumeID, DownloadStatus status, DownloadProgress progress) {
                            // Waits for the download to become active, then recreates the download
                            // manager. Only when its current task is valid does it unregister
                            // itself and move the manager to this page; otherwise it stays
                            // registered for the next status change.
                            if (status == DownloadStatus.ACTIVE) {
                                initZaveDownloadManager();
                                if (zaveDownloadManager.isCurrentTaskValid()) {
                                    DownloadListenerManager.getInstance().removeDownloadStatusListener(downloadStartingListener, content.getId());
                                    zaveDownloadManager.changeCurrentPage(page);
                                    Log.d("Downloader|ProgressiveDownloader", String.format(Locale.US, "Starting download: Playback head: article[%d]-page[%s]", page.getArticleIndex(), page.getPageIndex()));
                                }
                            }
                        }

                        @Override
                        public void onOpenableChanged(String volumeID, boolean isOpenable) {

                        }
                    };
                    DownloadListenerManager.getInstance().addDownloadStatusListener(downloadStartingListener, content.getId());
                    downloadStartingListeners.add(downloadStartingListener);
                    initDownloadListener();
                    // Puts this content ahead of all active downloads and passes the page's
                    // resource name along with the request.
                    DownloadManager.getInstance().addAheadOfAllActiveDownloads(content.getId(), true, page.getResourceName());

                    // Marks the page as loading right after the request, so the reader shows it as
                    // in progress before any status callback arrives.
                    page.getStatus().setState(LoadState.Loading);
                }
            }, null, DownloadType.MAGAZINE);

        }
    }

    /**
     * Maps a chapter/page reference to the document's page. Needs the parsed document.
     */
    private Page getPageAt(PageReference pageReference) {
        Article article = aveDocument.getArticle(pageReference.chapter);
        return article.getPage(this, pageReference.page);
    }

    private void initZaveDownloadManager() {
        zaveDownloadManager = new ZaveDownloadManager(this, aveDocument, content.getId());
    }

    /**
     * Creates and registers at most one persistent status listener while the field is non-null.
     * The listener always acts on the page at the listener's last known position, not on the page
     * that started the download.
     */
    private void initDownloadListener() {
        if (downloadStatusListener == null) {
            downloadStatusListener = new DownloadStatusListener() {
                DownloadStatus previousStatus = null;
                @Override
                public void onStatusChanged(String volumeID, DownloadStatus status, DownloadProgress progress) {

                    Page page = getPageAt(pageChangeListener.getLastPosition());
                    // Every ACTIVE update keeps the page marked as loading. The manager is
                    // recreated only when ACTIVE follows a different status, so repeated ACTIVE
                    // progress updates do not reset it.
                    if (status == DownloadStatus.ACTIVE) {
                        page.getStatus().setState(LoadState.Loading);
                        if (DownloadStatus.ACTIVE != previousStatus) {
                            // Only handle the call if it is the first time we see the ACTIVE status.
                            initZaveDownloadManager();
                            if (zaveDownloadManager.isCurrentTaskValid()) {
                                zaveDownloadManager.changeCurrentPage(page);
                                Log.d("Downloader|ProgressiveDownloader", String.format(Locale.US, "Playback head: article[%d]-page[%s]", page.getArticleIndex(), page.getPageIndex()));
                            }
                        }
                    } else {
                        // Any other status clears the page's loading state. COMPLETE also
                        // unregisters the listener, since no further updates are needed.
                        page.getStatus().setState(LoadState.None);
                        if (status == DownloadStatus.COMPLETE) {
                            DownloadListenerManager.getInstance().removeDownloadStatusListener(downloadStatusListener, content.getId());
                        }
                    }
                    previousStatus = status;
                }

                @Override
                public void onOpenableChanged(String volumeID, boolean isOpenable) {

                }
            };
            DownloadListenerManager.getInstance().addDownloadStatusListener(downloadStatusListener, content.getId());
        }
    }

    @Override
    public void onScreenStateChangeStarted(ArticleNavigationContainer.ScreenState newState) {
        // Full-screen expansion hides the action bar and status bar, a plain expand brings the
        // action bar back if hidden, and a collapse starts fading the overlay out.
        if (newState == ArticleNavigationContainer.ScreenState.EXPANDED_FULLSCREEN && getActionBarController().isShowing()) {
            setActionBarAndAttachedViewsVisible(false);
            hideStatusBar();
        } else if (newState == ArticleNavigationContainer.ScreenState.EXPANDED && !getActionBarController().isShowing()) {
            setActionBarAndAttachedViewsVisible(true);
        } else if (newState == ArticleNavigationContainer.ScreenState.COLLAPSED) {
            fadeOutAndHideOverlay();
        }
    }

    @Override
    public void onScreenStateChangeEnded(ArticleNavigationContainer.ScreenState newState) {
        // A bookmark update skipped while the container was open is made once it has fully
        // collapsed.
        if (newState == ArticleNavigationContainer.ScreenState.COLLAPSED) {
            updateBookmark();
        }
    }

    /**
     * Stores both progress values from the location delegate and a tag that
     * getInitialPageReference can parse back. Article 3, page 5, spread 1 gives "1,3/5/1".
     */
    public void updateBookmark() {
        double chapterProgress = getCurrentChapterLocationDelegate().getProgress();
        double bookProgress = getCurrentChapterLocationDelegate().getBookProgress();
        int article = readerView.getCurrentArticleIndex();
        int page = readerView.getCurrentPageIndex();
        String tagID = "1," + article + "/" + page + "/" + spreadIndex;
        BookmarkHelper.updateLocalBookmark(bookmarkThreadPoolExecutor, getDataManager().getLibraryItem(), null, tagID, bookProgress, chapterProgress, getChapterNumber(), null);
        trackPageTurn();
    }

    @Override
    protected OptionsMenuDelegate initOptionsMenuDelegate() {
        return new ZAveViewerOptionsMenuDelegate(this);
    }

    @Override
    protected void stopChapterLoading() {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onImmersiveMode(boolean isImmersiveMode) {
        super.onImmersiveMode(isImmersiveMode);

        if (articleNavigationContainer != null) articleNavigationContainer.onImmersiveMode(isImmersiveMode);

        // Outside immersive mode, the settings anchor gets right padding equal to the vertical
        // navigation bar width, so it is not drawn under that bar.
        if (settingAnchorView != null) {
            if (isImmersiveMode) {
                settingAnchorView.setPadding(0, 0, 0, 0);
            }
            else {
                settingAnchorView.setPadding(0, 0, DeviceUtil.getVerticalNavigationBarWidth(), 0);
            }
        }
    }

    private class CatchEventWellListener implements OnCatchEventWellListener {

        @Override
        public void onCatchBeginGesture(LayoutContainer layoutContainer, ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point p) {
            // Only confirmed single taps are handled; their point is cast to whole pixels and
            // passed to the input listener's tap handling.
            if (type.equals(ITouchEventWell.GestureType.SingleTapUpConfirmed) && inputListener != null) {
                inputListener.handleTapAction((int) p.x, (int) p.y);
            }
        }

        @Override
        public void onCatchEndGesture(LayoutContainer layoutContainer, ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {

        }
    }
}
