/*
 * Runs an EPUB 3 reading screen where a web view controller renders one chapter at a time and this
 * activity tracks which chapter is open, handles turns between pages and chapters, follows links
 * and keeps the bookmark up to date. During setup, controllers for annotations, comments, search,
 * dog-ears and page transitions are created and registered on two dispatchers, one for viewer
 * lifecycle events and one for page turns. Each chapter load runs in the same order: start loading
 * (input blocked), the web view loads, onChapterLoaded (input released), then onPageChanged after
 * each page move. The shared state that ties these steps together is the current chapter number,
 * its EPubItem, a pending-reload flag and a temporary finger-driven page turn.
 */
package com.mirivio.android.reading.epub3;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.OptionsMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Anchor;
import com.mirivio.android.content.Comment;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.content.library.item.ProgressEstimator;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.dictionary.DictionaryPopup;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.BookmarkHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.reading.AbstractEPubViewer;
import com.mirivio.android.reading.EpubAppearance;
import com.mirivio.android.reading.callbacks.BaseContentViewerListener;
import com.mirivio.android.reading.callbacks.ContentViewerLifecycleDispatcher;
import com.mirivio.android.reading.callbacks.PageTransitionViewerListener;
import com.mirivio.android.reading.common.AbstractEPubViewerOverlayDelegate;
import com.mirivio.android.reading.common.BookmarkSyncer;
import com.mirivio.android.reading.common.CommentsIndicatorController;
import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;
import com.mirivio.android.reading.common.PageInformationView;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.common.PulseAnimatedIndicatorController;
import com.mirivio.android.reading.common.WritingMode;
import com.mirivio.android.reading.data.ChapterSocialReadingDataUpdateHandler;
import com.mirivio.android.reading.data.CommentPageMap;
import com.mirivio.android.reading.dogear.DogEarController;
import com.mirivio.android.reading.epub3.textselection.AnnotationsController;
import com.mirivio.android.reading.epub3.textselection.TextSelectionActionController;
import com.mirivio.android.reading.epub3.textselection.TextSelectionPopupController;
import com.mirivio.android.reading.epub3.textselection.ui.TextSelectionPopup;
import com.mirivio.android.reading.server.ContentManager;
import com.mirivio.android.relatedreading.FrictionlessReadingController;
import com.mirivio.android.screens.SignInPurchaseDelegate;
import com.mirivio.android.settings.EPub3SettingsManager;
import com.mirivio.android.settings.SettingsManager;
import com.mirivio.android.share.ShareableQuote;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.JavaScriptHelper;
import com.mirivio.android.util.PageNumber;
import com.mirivio.android.views.SeekbarIndicator;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Reading activity for EPUB 3 content. Most of its work is handed to the controllers created in
 * doPostOnCreateTasks, so the fields below stay null until that method has run.
 */
public class EPub3Viewer extends AbstractEPubViewer {
    /**
     * Created in doPostOnCreateTasks and used for delayed link navigation and for deferring a
     * pending reload until the current page change has finished.
     */
    private Handler handler;

    /**
     * Used in place of headerTextView whenever the book is not Japanese; it shows the volume
     * title, and the footer shows chapter information.
     */
    protected PageInformationView header;
    protected PageInformationView footer;
    /**
     * Used only for Japanese books, where it shows the content title instead of the header and
     * footer views.
     */
    private TextView headerTextView;
    private View screenshotContainer;
    private View blankPage;
    private View sepiaOverlay;
    private EPub3WebViewController webviewController;
    private TextSelectionActionController textSelectionActionController;
    private AnnotationsController annotationsController;
    private EPub3PageInformationViewController pageInformationViewController;
    private ViewGroup ePubContainer;
    private PulseAnimatedIndicatorController<Volume> pulseAnimatedIndicatorController;
    private CommentsIndicatorController commentsIndicatorController;
    private DogEarController dogEarController;
    /**
     * Index into toc of the chapter being shown. It starts at -1, so the first goToPage call
     * always takes the loadChapter branch.
     */
    private int currentChapterNumber;
    /**
     * Set when a reload is requested while a chapter is still loading. onPageChanged checks it and
     * reposts reloadCurrentContent instead of treating the page as settled.
     */
    private boolean pendingChapterReload;
    private EPubItem currentChapterEPubItem;
    private EpubAppearance currentAppearance;
    private EPub3Overlay overlay;
    private BannerController bannerController;
    /**
     * Non-null only from tempGoForward/tempGoBack until finishTempPageTurn. While it is set,
     * onPageChanged skips onPageLoaded.
     */
    private TempPageTurn tempPageTurn;
    private PageTransitionViewerListener pageTransitionController;
    private SearchBarController searchBarController;
    /**
     * Separate from lifecycleDispatcher, so listeners can be told about web-view page moves
     * without the full lifecycle notification. TempPageTurn uses this difference.
     */
    private ContentViewerLifecycleDispatcher<Volume> pageTurnDispatcher;
    private SeekbarIndicator brightnessIndicator;
    private boolean isFrictionlessReadingEnabled;
	private TextSelectionPopupController textSelectionPopupController;

    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
	protected AnalyticsConstants.AnalyticEvent getAnalyticStartEvent() {
		return AnalyticsConstants.AnalyticEvent.OPEN_CONTENT_EPUB3;
	}

	@Override
	protected AnalyticsConstants.AnalyticEvent getAnalyticsStopEvent() {
		return AnalyticsConstants.AnalyticEvent.LEAVE_CONTENT_EPUB3;
	}

    @Override
    protected void doOnCreateTasks() {
        // Read once at creation and consulted later by isFrictionlessReadingSupported when the
        // banner is chosen.
        isFrictionlessReadingEnabled = contentProvider.isFrictionlessReadingEnabled(content.getId());
    }

    @Override
    protected void doPostOnCreateTasks() {
        // Bound to the thread that runs this method, which is the UI thread during activity setup,
        // so posted runnables run there.
        handler = new Handler();

        // Must run before the EPub3PageInformationViewController is built below, because that
        // constructor receives header and footer, which are assigned here.
        setupHeaderFooter();
        webviewController = new EPub3WebViewController(this, mainLayout);
        // Input is swallowed until the first chapter finishes loading. onStopChapterLoading turns
        // it back on.
        webviewController.getInputListener().setConsumeInput(true);
        textSelectionPopupController = webviewController.createTextSelectionPopupController();
        webviewController.setLoadHandler(new EPub3ChapterDataLoadHandler());
        textSelectionActionController = new TextSelectionActionController(this);

        pageTurnDispatcher = new ContentViewerLifecycleDispatcher<Volume>();

        annotationsController = new AnnotationsController(this);
        // Controllers that need both lifecycle and page-turn events are registered on both
        // dispatchers. Ones registered on only one dispatcher receive only that dispatcher's
        // events.
        lifecycleDispatcher.addOnViewerListener(annotationsController);
        pageTurnDispatcher.addOnPageTurnListener(annotationsController);

        Epub3SearchController searchController = Epub3SearchController.INSTANCE.connect(this);
        lifecycleDispatcher.addOnViewerListener(searchController);
        lifecycleDispatcher.addOnChapterLoadListener(searchController);

        ePubContainer = (ViewGroup)mainLayout.findViewById(R.id.ePub3Container);
        screenshotContainer = ePubContainer.findViewById(R.id.epub3_viewer_screenshot_container);
        overlay = (EPub3Overlay)mainLayout.findViewById(R.id.epub3_overlay);
        overlay.setViewer(this, content);
        sepiaOverlay = findViewById(R.id.sepia_overlay);
        // header and footer may still be null here, either for Japanese books or when the layout
        // lacks those views.
        pageInformationViewController = new EPub3PageInformationViewController(header, footer, this);
        pulseAnimatedIndicatorController = new PulseAnimatedIndicatorController<Volume>(this, getCurrentChapterLocationDelegate());
        commentsIndicatorController = new CommentsIndicatorController(this, getCurrentChapterLocationDelegate());
        lifecycleDispatcher.addOnViewerListener(commentsIndicatorController);
        pageTurnDispatcher.addOnPageTurnListener(commentsIndicatorController);

        searchBarController = new SearchBarController(this);
        lifecycleDispatcher.addOnChapterLoadListener(searchBarController);

        pageTurnDispatcher.addOnPageTurnListener(searchBarController);
        dogEarController = new DogEarController(this, new Epub3DogEarDelegate(this, getCurrentChapterLocationDelegate()));
        lifecycleDispatcher.addOnViewerListener(dogEarController);

        pageTurnDispatcher.addOnPageTurnListener(dogEarController);

        pageTransitionController = new PageTransitionViewerListener(this);
        lifecycleDispatcher.addOnViewerListener(pageTransitionController);
        pageTurnDispatcher.addOnPageTurnListener(pageTransitionController);
        // -1 matches no toc index, so the initial navigation in initialize loads a chapter instead
        // of paging inside the empty web view.
        currentChapterNumber = -1;
        // Needs webviewController, pageInformationViewController, the sepia overlay and
        // textSelectionPopupController, all set above. Moving this call earlier would dereference
        // null fields.
        setAppearance();
        initialize();
        syncLocalAndRemoteBookmarks();

        // The first-time reading guide for anonymous users is launched only while its shown-flag
        // preference is still false.
        if (UserProvider.getInstance().isAnonymousUser() && !SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_ANONYMOUS_FTE.get()) {
            NavigationHelper.INSTANCE.launchReadingExperienceFTE(this);
        }

        // Preview items and anonymous users always get the preview banner. Frictionless reading is
        // considered only otherwise, so at most one banner controller exists and it may stay null.
        if (getDataManager().getLibraryItem().isPreview() || UserProvider.getInstance().isAnonymousUser()) {
            bannerController = new PreviewBannerController(this);
        } else if (isFrictionlessReadingSupported()) {
            bannerController = new FrictionlessReadingController(this);
        }
    }

    @Override
    public boolean canShowBannerView() {
        // Banners appear only while this screen is displayed and the settings report active, with
        // no settings panel open and the scrubber not in use.
        return isCurrentlyDisplayed() && getSettings().isActive() && !getSettings().isShowingPanel() && !getScrubber().isActive();
    }

    private boolean isFrictionlessReadingSupported() {
        // All four conditions must hold. Its only caller here already excludes previews, so the
        // preview test matters only for other callers.
        return isFrictionlessReadingEnabled
                && !UserProvider.getInstance().isUserChild()
                && !getDataManager().getLibraryItem().isPreview()
                && !content.isSideloaded();

    }

    @Override protected View getViewToAlignToActionBarBottom() {
        return mainLayout.findViewById(R.id.actionbar_bottom_container);
    }

    public void onCommentsOptionsChange(){
        // The indicator is refreshed only for content that supports social reading.
        if (content.isSocialReadingSupported()) {
            commentsIndicatorController.updateCommentsIndicator();
        }
    }

    public void onShowBTBChange() {
        pulseAnimatedIndicatorController.updatePulseIndicatorStatus();
    }

    BannerController getBannerController() {
        return bannerController;
    }

    public TextSelectionPopupController getTextSelectionPopupController() {
		return textSelectionPopupController;
	}

	public TextSelectionActionController getTextSelectionActionController(){
        return textSelectionActionController;
    }

    public AnnotationsController getAnnotationsController() {
        return annotationsController;
    }

    public EPub3WebViewController getWebviewController() {
        return webviewController;
    }

    private void initialize() {
        // The spinner stays up until the first chapter reports it has loaded.
        webviewController.showSpinner();

        // Navigation waits for the first layout pass so the web view has real dimensions before
        // pages are computed. The listener removes itself so the initial jump happens only once.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                goToPageFromBookmarkOrIntent(getIntent());
            }
        });
        onPageTransitionChange();
    }

    @Override
    protected SettingsManager createSettingsManager() {
        return new EPub3SettingsManager(this);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A fresh delegate is built for each result just to test whether the request code belongs
        // to the sign-in or purchase flow. Those results go to the banner controller, if one
        // exists, and then still pass through the request-code checks below.
        SignInPurchaseDelegate signInPurchaseDelegate = new SignInPurchaseDelegate(this, null, new SignInPurchaseDelegate.SignInPurchaseDelegateAdapter(this), true);

        if (signInPurchaseDelegate.handlesRequestCode(requestCode)) {
            if (bannerController != null) {
                bannerController.onActivityResult(requestCode, resultCode, data);
            }
        }
		if (requestCode == 234) {
			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				Iterable<Comment> comments = (Iterable<Comment>)data
						.getSerializableExtra("com.mirivio.android.reading.epub3.EPub3Viewer.newComments");
				// Only top-level comments are added to the social reading data, with replies
				// skipped. The indicator is refreshed after each one is added. This assumes the
				// extra is present whenever the result is OK.
				for (Comment comment : comments) {
					if (!comment.isReply()) {
						dataManager.getSocialReadingData().addTopLevelComment(comment);
						commentsIndicatorController.updateCommentsIndicator();
					}
				}
			}
		} else if (requestCode == 194 || requestCode == 199) {
            // Both request codes are note-editing returns that the text selection action
            // controller handles itself.
            textSelectionActionController.onAddNoteActivityReturned(requestCode, resultCode, data);
		} else if (requestCode == 273) {
			if (resultCode == 6) {
				// The quote is shared only for this specific result code. Any other result code
				// from that request is ignored.
				ShareableQuote quote = data.getParcelableExtra("SHAREABLE_QUOTE_EXTRA");
				quote.share(this);
			}
		} else {
            // Request codes not matched here are handled by the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

    private double getInitialProgress(Intent intent, boolean useBookmark) {
        // -1 is the "not supplied" sentinel for the intent extra. It is replaced by the bookmark's
        // chapter progress only when useBookmark is true and the item is bookmarked.
        double result = -1;

        result = intent.getDoubleExtra("CHAPTER_PROGRESS_INTENT_PARAM", result);
        if (result == -1 && getDataManager().getLibraryItem().isBookmarked() && useBookmark) {
            Bookmark bookmark = getDataManager().getLibraryItem().getBookmark();

            if (bookmark.getChapterProgress() == null) {
                // A bookmark without chapter progress starts at the beginning of the chapter.
                result = 0.0;
            } else {
                result = bookmark.getChapterProgress();
            }
        }

        // With no intent value and no bookmark value, the start of the chapter is used, so the
        // result is never -1. The only caller here passes useBookmark false, so it gets either the
        // intent value or 0.0.
        if (result == -1) {
            result = 0.0;
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Before the first chapter has loaded there is no laid-out web content to reflow, so only
        // the default handling runs.
        if (!hasLoaded()) {
            super.onConfigurationChanged(newConfig);
        } else {
            if (bannerController != null) {
                bannerController.onConfigurationChanged();
            }

            // Any in-progress finger drag is cancelled and the spinner shown before the superclass
            // and the overlay react. The web view controller then reflows the chapter for the new
            // configuration.
            webviewController.getInputListener().cancelFingerTracking();
            webviewController.showSpinner();
            super.onConfigurationChanged(newConfig);
            overlay.onConfigurationChanged();
            webviewController.onConfigurationChanged();
        }
    }

    @Override
    protected void onPause() {
        //Make sure we don't keep scrolling when we get interrupted.
        if (webviewController != null) {
            // webviewController is null if the activity pauses before doPostOnCreateTasks has run.
            webviewController.getInputListener().cancelScroll();
            webviewController.getInputListener().cancelFingerTracking();

			//Stop audio playback
            webviewController.getContentView().loadUrl(JavaScriptHelper.INSTANCE.encode("stopAudioPlayback", "getKoboInternal().stopAudioPlayback()"));
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (webviewController != null) {
            // Undoes the cancelScroll done in onPause.
            webviewController.getInputListener().resumeScroll();
        }
        super.onResume();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.epub3_viewer;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The book search help dialog is the only id this class builds itself. All other ids
            // go to the superclass.
            case R.id.fte_message_book_search_help:
                return UIHelper.INSTANCE.getFTEDialog(this, R.layout.fte_dialog_small_layout, R.string.booksearch_fte_for_tap_on_search);
            default: return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Controllers are torn down only after a successful load. Before that, destroy is not
        // called on the web view controller here.
        if (hasLoaded()) {
            if (webviewController != null) {
                webviewController.destroy();
            }
            if (bannerController != null) {
                bannerController.onDestroy();
            }
        }
    }

    private void setupHeaderFooter() {
        // Japanese books use a single title header and no footer. Other books show the volume
        // title in the header and chapter info in the footer. Either view can be missing from the
        // layout, hence the null checks.
        if (isJapanese()) {
            headerTextView = (TextView)findViewById(R.id.epub3_chapter_header_japonese);
            if (headerTextView != null) {
                headerTextView.setVisibility(View.VISIBLE);
                headerTextView.setText(content.getTitle());
            }
        } else {
            header = (PageInformationView)findViewById(R.id.epub_chapter_header);
            if (header != null) {
                header.setVisibility(View.VISIBLE);
                header.setVolumeTitleVisibility(View.VISIBLE);
                header.setChapterInfoVisibility(View.GONE);
            }
            footer = (PageInformationView)findViewById(R.id.epub_chapter_footer);
            if (footer != null) {
                footer.setVisibility(View.VISIBLE);
                footer.setChapterInfoVisibility(View.VISIBLE);
                footer.setVolumeTitleVisibility(View.GONE);
            }
        }
    }

    void updateHeaderFooterVisibility(boolean show) {
        // Visibility is toggled only on screens at least 600dp wide; narrower screens keep
        // whatever state they have. Views are made INVISIBLE rather than GONE so the layout does
        // not shift.
        if (DeviceFactory.INSTANCE.isSmallestWidth600dp(this)) {
            int state = show ? View.VISIBLE : View.INVISIBLE;
            if (isJapanese()) {
                if (headerTextView != null) {
                    // On the first chapter (index 0) the Japanese title header stays hidden even
                    // when showing is requested. updatePageInformationView applies the same rule.
                    if (show && currentChapterNumber == 0) {
                        headerTextView.setVisibility(View.INVISIBLE);
                    } else {
                        headerTextView.setVisibility(state);
                    }
                }
            } else {
               if (header != null) {
                   header.setVisibility(state);
               }
               if (footer != null) {
                   footer.setVisibility(state);
               }
            }
        }
    }

    @Override
    public void goForward() {
        // Turns requested while a page transition is still running are dropped rather than queued.
        if (!pageTransitionController.isBusy()) {
            // When the web view has no further page, the turn crosses into the next chapter,
            // opened at its first page. checkChapter decides whether that chapter may be opened;
            // if not, nothing is dispatched. Both dispatchers are notified before the load or the
            // page move starts.
            if (!webviewController.canPageForward()) {
                int newChapter = ( currentChapterNumber + 1);
                if (checkChapter(newChapter)) {
                    lifecycleDispatcher.onGoForward(this);
                    pageTurnDispatcher.onGoForward(this);
                    loadChapter(newChapter, PageNumber.FIRST, null, false);
                }
            } else {
                lifecycleDispatcher.onGoForward(this);
                pageTurnDispatcher.onGoForward(this);
                webviewController.pageForward();
            }
        }
    }

    @Override
    public void goBack() {
        if (!pageTransitionController.isBusy()) {
            // The mirror of goForward: the previous chapter is opened at its LAST page. newChapter
            // >= 0 is tested before checkChapter, so at chapter 0 nothing happens.
            if (!webviewController.canPageBackward()) {
                int newChapter = currentChapterNumber - 1;
                if (newChapter >= 0 && checkChapter(newChapter)) {
                    lifecycleDispatcher.onGoBackward(this);
                    pageTurnDispatcher.onGoBackward(this);
                    loadChapter(newChapter, PageNumber.LAST, null, false);
                }
            } else {
                lifecycleDispatcher.onGoBackward(this);
                pageTurnDispatcher.onGoBackward(this);
                webviewController.pageBackward();
            }
        }
    }

    /**
     * Starts a finger-driven turn whose outcome is settled later by finishTempPageTurn. The object
     * replaces any earlier one.
     */
    void tempGoForward() {
        tempPageTurn = new TempPageTurn(true);
        tempPageTurn.go();
    }

    void tempGoBack() {
        tempPageTurn = new TempPageTurn(false);
        tempPageTurn.go();
    }

    void abortTempPageTurnTransition() {
        // Valid only between tempGoForward/tempGoBack and finishTempPageTurn, because tempPageTurn
        // is null outside that window.
        tempPageTurn.abortTransition();
    }

    void finishTempPageTurn(boolean success, boolean doNavigate) {
        tempPageTurn.finish(success, doNavigate);
        // Clearing the field lets onPageChanged call onPageLoaded again on later page changes.
        tempPageTurn = null;
    }

    TempPageTurn getTempPageTurn() {
        return tempPageTurn;
    }

    /**
     * This will reload the current chapter and replace the current PageNumber with the one at the
     * same location as before.
     */
    public void reloadCurrentContent() {
        // The current progress within the chapter becomes the PageNumber, so after reflow the
        // reader lands at the same relative position rather than the same page index.
        reloadCurrentContent(PageNumber.fromProgress(webviewController.getCurrentProgress()));
    }

    /**
     * This will reload the current chapter and replace the current PageNumber with the one at the
     * same location as before.
     */
    void reloadCurrentContent( PageNumber pageNum){
        webviewController.showSpinner();
        // setAppearance touches views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setAppearance();
            }
        });

        //this means we wait for OnChapterLoaded before we loadChapter.
        if (!isChapterLoadingInProgress()) {
            //make sure we update view size.
            webviewController.setPageDimensions(false);
            // If a load is already running, the reload is deferred: onPageChanged sees
            // pendingChapterReload after that load settles and calls reloadCurrentContent again.
            pendingChapterReload = false;
            //reloadchapter
            loadChapter(currentChapterNumber, pageNum, null, true);
        } else {
            pendingChapterReload = true;
        }
    }

    private void loadChapter(int index, PageNumber pageNum, String tagId, boolean isReload) {
    	// Selection overlays belong to the old chapter's layout, so they are removed before new
    	// content arrives.
    	if (textSelectionPopupController != null) {
			textSelectionPopupController.removeSelectionOverlays();
		}
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPageHistoryView().hide();
            }
        });
        // onStartChapterLoading runs before the chapter number changes. It blocks input, so no tap
        // acts on the half-loaded chapter.
        onStartChapterLoading();
        // The number and EPubItem are updated before the web view starts loading, so load
        // callbacks such as EPub3ChapterDataLoadHandler read the new chapter.
        currentChapterNumber = index;
        currentChapterEPubItem = toc.getEPubItem(index);
        // A reload passes false here, and a fresh load passes true.
        webviewController.setPageDimensions(!isReload);
        webviewController.loadChapter(currentChapterEPubItem.getFullPath(), pageNum, tagId, isReload);
    }

    @Override
    protected void onStartChapterLoading() {
        super.onStartChapterLoading();
        updateSearchBar();
        webviewController.getInputListener().setConsumeInput(true);
    }

    @Override
    public void onStopChapterLoading() {
        // Input is released before the superclass finishes its own loading teardown.
        webviewController.getInputListener().setConsumeInput(false);
        super.onStopChapterLoading();
    }

    @Override
    protected void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);
        // -1 means the new intent names no chapter. In that case the only action is a bookmark
        // sync.
        int chapter = intent.getIntExtra("CURRENT_CHAPTER_INTENT_PARAM", -1);
        if(chapter != -1) {
            hideOverlay();
            // The page being left is recorded in history first, so the reader can return to it.
            addCurrentPageToHistory();
            goToPageFromIntent(intent, chapter);
            return;
        }
        syncLocalAndRemoteBookmarks();
    }

    @Override
    protected void goToChapter(int position, boolean goToEndOfChapter) {
        // Jumping to a chapter opens either its first or its last page and updates the bookmark.
        goToPage(position, goToEndOfChapter ? PageNumber.LAST : PageNumber.FIRST, null, true);
    }

    private void goToPageFromBookmarkOrIntent(Intent intent) {
        // The superclass decides whether the start position comes from the saved bookmark (second
        // value true) or from the intent's chapter (first value).
        final Pair<Integer, Boolean> chapterData = getInitialChapter(intent);
        final boolean usedBookmark = chapterData.second;

        if (usedBookmark) {
            goToPageFromBookmark();
        } else {
            final int chapter = chapterData.first;
            goToPageFromIntent(intent, chapter);
        }
    }

    private void goToPageFromIntent(Intent intent, int chapter) {
        double progress = this.getInitialProgress(intent, false);
        String anchor = this.getInitialAnchor(intent);
        String tagId = intent.getStringExtra("TAG_ID_INTENT_PARAM");
        // Set when navigation comes from the annotations list. In that case the chapter bookmark's
        // tag is not substituted below.
        Boolean fromAnnotations = intent.getBooleanExtra("FromAnnotation",false);

        // Anchor precedence: the initial anchor from the intent, then the intent's tag id, then
        // the bookmark's tag id when this chapter holds the bookmark and the jump is not from
        // annotations. Empty strings are treated as absent.
        if(TextUtils.isEmpty(anchor)){
            anchor = (!TextUtils.isEmpty(tagId)) ? tagId : null;
        }
        if(anchor == null && !fromAnnotations){
            final LibraryItem<Volume> libraryItem = getDataManager().getLibraryItem();
            if (libraryItem.isChapterBookmarked(chapter)) {
                anchor = libraryItem.getBookmark().getTagId();
            }
        }
        // Progress comes from the intent only, because getInitialProgress is called with
        // useBookmark false, so it defaults to 0.0.
        goToPage(chapter, PageNumber.fromProgress(progress), anchor, true);
    }

    private void goToPageFromBookmark() {
        final Bookmark bookmark = getDataManager().getLibraryItem().getBookmark();
        final int chapter = Helper.getChapterNumberFromPath(bookmark.getChapterPath(), toc);
        // Missing chapter progress becomes 0, and a negative stored value is raised to 0.
        double progress = Math.max(bookmark.getChapterProgress() == null ? 0 : bookmark.getChapterProgress(), 0);
        String tagId = bookmark.getTagId();
        goToPage(chapter, PageNumber.fromProgress(progress), tagId, true);
    }

    @Override
    public void goToPage(PageReference pageReference) {
        //This is a bit of a roundabout, imprecise approximation of a position number from a pageReference,
        //since PageReferences operate on pageNumbers rather than percentages (like goToPage).
        double progress = (pageReference.page + 0.5) / pageReference.pageCount; //move halfway into the page so we don't "round down" to the wrong page
        goToPage(pageReference.chapter, PageNumber.fromProgress(Math.max(progress, 0)), null, true);
    }

    void goToLinkDelayed(final String href, long delayMilliseconds) {
        // Runs goToLink on the handler's thread after the given delay. The href is captured at
        // call time.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                goToLink(href);
            }
        }, delayMilliseconds);
    }

    @Override
    public boolean goToLink(String href) {
        Uri hrefURI = Uri.parse(href);
        String page = null;
        // A relative href is treated as a path inside the book. An absolute one is used only if
        // the local content server can serve it, and is then turned into an item path. Otherwise
        // page stays null and the external-link branch below runs.
        if (hrefURI.isRelative()) {
            page = href;
        } else {
            if (ContentManager.INSTANCE.canServeURL(href)) {
                page = ContentManager.INSTANCE.itemPathFromURL(href);
            }
        }

        if (!TextUtils.isEmpty(page)) {
            // Example: "ch2.xhtml#sec1" gives page "ch2.xhtml" and anchor "sec1". A leading '#'
            // (index 0) is a fragment in the current chapter, and the jump happens at once without
            // a toc search.
            int localOffset = page.lastIndexOf('#');

            String anchor = null;
            if (localOffset > 0) {
                anchor = page.substring(localOffset+1);
                page = page.substring(0, localOffset);
            } else if (localOffset == 0) {
                String fragment = page.substring(1);
                addCurrentPageToHistory();
                goToPage(currentChapterNumber, PageNumber.UNKNOWN, fragment, true);
                return true;
            }

            // Each toc item is checked in order and the first match wins. For relative links the
            // item path must end with a separator plus the link, raw or URI-decoded; for example
            // "/book/OEBPS/ch2.xhtml" matches "ch2.xhtml". For server URLs the link path must end
            // with the item path.
            for (int chapter = 0; chapter < toc.size(); chapter++) {
                final EPubItem item = toc.getEPubItem(chapter);
                String fullItemPath = item.getFullPath();

                boolean isLinkMatch = false;
                if (hrefURI.isRelative()) {
                    isLinkMatch = fullItemPath.endsWith(File.separator + page) || fullItemPath.endsWith(File.separator + Uri.decode(page));
                } else {
                    isLinkMatch = page.endsWith(fullItemPath) || Uri.decode(page).endsWith(fullItemPath);
                }

                if (isLinkMatch) {
                    addCurrentPageToHistory();
                    goToPage(chapter, PageNumber.UNKNOWN, anchor, true);
                    return true;
                }
            }

            // In a preview or for an anonymous user, an unmatched link is taken as pointing at a
            // chapter outside the sample. A paid title shows the locked-chapter screen, and a free
            // one asks the user to create an account. Either way the link counts as handled.
            boolean isPreview = getDataManager().getLibraryItem().isPreview() || UserProvider.getInstance().isAnonymousUser();
            if (isPreview) {
                if (!PriceProvider.getInstance().isFree(content.getId())) {
                    NavigationHelper.INSTANCE.launchLockedChapterActivity(this, content);
                } else {
                    NavigationHelper.INSTANCE.showCreateAccountToKeepReadingDialog(this, content);
                }
                return true;
            }

            // Only reached for a full copy when no chapter matches; the method then returns false.
            Log.e(getClass().getName(), "Could not load \"" + href + "\" as an internal link.");
        } else {
            // This special link shows the mark-as-finished dialog. Confirming it records analytics
            // with progress as a rounded percent (0.457 becomes 46), marks the book finished and
            // may prompt for a review.
            if (href.equals("kobo://closeButton")) {
              DialogFactory.getMarkAsClosedDialog(this, new Runnable() {
                @Override
                public void run() {
                  Analytics.trackMarkAsFinished(AnalyticsConstants.Origin.EndOfBookButton, AnalyticsConstants.AnalyticPageView.READING_EXPERIENCE.getUrl(), getContent().getId(), Math.round(getDataManager().getLibraryItem().getProgress() * 100.0));
                  BookHelper.markAsFinished(EPub3Viewer.this.contentProvider,EPub3Viewer.this.getDataManager().getLibraryItem(), false);
                  NavigationHelper.INSTANCE.tryWriteReviewAfterBookClosed(EPub3Viewer.this, EPub3Viewer.this.content);
                }
              }).show(this);
              return true;
            }

            // Any other link is handed to the system as a VIEW intent. If no activity can handle
            // it, the exception is logged and the method returns false.
            try {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setData(hrefURI);
                startActivity(viewIntent);
                return true;
            } catch (Exception e) {
                Log.e(getClass().getName(), "Can't open external link: " + href, e);
            }
        }

        return false;
    }

    public void goToPage(int chapter, String anchor) {
       goToPage(chapter, PageNumber.UNKNOWN,anchor,true);
    }

    public void goToPage(int chapter, PageNumber pageNum, String anchor, boolean shouldUpdateBookmark) {
        if (webviewController != null) {
            // Within the current chapter the web view moves directly. Otherwise a chapter load
            // starts, and shouldUpdateBookmark only reaches the web view in the same-chapter case.
            if (chapter == currentChapterNumber) {
                webviewController.goToPage(pageNum, anchor, shouldUpdateBookmark);
            } else {
                loadChapter(chapter, pageNum, anchor, false);
            }
        }
    }

    @Override
    public void showScrubber() {
        hideSearchBar();
        super.showScrubber();
        // Older platforms (before KitKat) also show the tap overlay with the scrubber.
        if(!DeviceFactory.INSTANCE.isKitKatOrLater()) {
            showOverlay(InteractionType.TAP);
        }
        overlay.showOverlay();

        // On wide screens the page history view returns to its primary position while the scrubber
        // is up.
        if(DeviceFactory.INSTANCE.isSmallestWidth600dp(this)){
            getPageHistoryView().moveToPrimaryPosition();
        }
        // The banner is hidden so it does not cover the scrubber.
        if (bannerController != null) {
            bannerController.hideView();
        }
    }

    @Override
    public PageReference getPageReference() {
        // Page number and count stay 0 before the web view controller exists, so callers get
        // chapter-only information at that point.
        int currentPageNumber = 0, currentChapterPageCount = 0;
        if(webviewController!=null){
            currentPageNumber= webviewController.getCurrentPageNumber();
            currentChapterPageCount =webviewController.getCurrentChapterPageCount();
        }
        return new PageReference(currentPageNumber, currentChapterPageCount, currentChapterNumber);
    }

    @Override
    public void hideOverlay() {
        super.hideOverlay();
        if(overlay!= null && overlay.isOverlayActive()){
            overlay.hideOverlay();
        }

        // The page history view is repositioned and the web view redrawn on every call, even when
        // the overlay was not active.
        getPageHistoryView().moveToPrimaryPosition();
        if (webviewController != null) {
            webviewController.invalidate();
        }
    }

    @Override
    protected void setActionBarAndAttachedViewsVisible(boolean isVisible) {
        super.setActionBarAndAttachedViewsVisible(isVisible);
        if (bannerController != null) {
            // The banner follows the action bar, shown and hidden with it.
            if(isVisible) {
                bannerController.showView();
            } else {
                bannerController.hideView();
            }
        }
    }

    public void onChapterLoaded(int webViewCurrentChapterPageCount){
        if (content.isSocialReadingSupported()) {
            // The comment-to-page map is rebuilt with the new page count, because comment
            // positions depend on pagination.
            CommentPageMap.INSTANCE.buildCommentMap(dataManager.getSocialReadingData().getTopLevelComments().values(), webViewCurrentChapterPageCount);
            if (SettingsProvider.BooleanPrefs.SETTINGS_SHOW_BTB.get()) {
                //need this to let reading mode repopulate indicator views.
                Intent broadcastIntent = new Intent(ChapterSocialReadingDataUpdateHandler.SOCIAL_DATA_UPDATED_ACTION);
                // The broadcast is limited to this app's package. The extra marks it as a
                // reading-mode refresh rather than a data change.
                broadcastIntent.setPackage(Application.getContext().getPackageName());
                broadcastIntent.putExtra("IS_READING_MODE_CHANGE_EVENT", true);
                Application.getContext().sendBroadcast(broadcastIntent);
            }
        }

        if (annotationsController != null) {
            annotationsController.onPageLoaded(this);
        }
        //turn off spinner and accept input.
        onStopChapterLoading();
        // The page history view is shown from the UI thread, because this callback may arrive from
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getPageHistoryView().show();
            }
        });
    }

    void updatePageInformationView() {
        if (isJapanese()) {
            if (headerTextView != null) {
                // The Japanese title header shows only on wide screens and never on chapter 0.
                if (DeviceFactory.INSTANCE.isSmallestWidth600dp(this) && currentChapterNumber > 0) {
                    headerTextView.setVisibility(View.VISIBLE);
                } else {
                    headerTextView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            pageInformationViewController.setHeaderInformation();
            pageInformationViewController.setFooterInformation();
        }
    }

    /**
     * Performs some onPageChanged set of tasks.
     * @param updateBookmark writes a bookmark
     */
    void onPageChanged(boolean updateBookmark) {
        updatePageInformationView();
        // Bookmark writing goes through updateBookmark, which skips it while the overlay is active
        // or the chapter is locked.
        if (updateBookmark) {
            updateBookmark();
        }
        removeSelectionOverlaysIfShowing();
        // A deferred reload takes priority: the page-loaded notifications are skipped and the
        // reload is posted so it runs after this callback returns.
        if (pendingChapterReload) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reloadCurrentContent();
                }
            });
        } else {
            pageTurnDispatcher.onPageLoaded(this);
            // During a finger-driven turn, TempPageTurn.finish sends the page-loaded notification
            // to lifecycleDispatcher itself. This viewer-level step waits until tempPageTurn is
            // cleared.
            if ( tempPageTurn == null ) {
                onPageLoaded();
            }
        }
    }

    public String getCurrentChapterName() {
        String desiredChapterTitle = null;
        // A title from the TOC anchor nearest the current page is preferred. If there is none, the
        // chapter's own valid title is used. The result is null when neither exists.
        if (currentChapterEPubItem.hasAnchors()) {
            String anchorId = webviewController.getChapterTocAnchorIdFromCurrentPage();

            if (!TextUtils.isEmpty(anchorId)) {
                Anchor anchor = currentChapterEPubItem.getAnchorByValue(anchorId);
                if (anchor != null && !TextUtils.isEmpty(anchor.getTitle())) {
                    desiredChapterTitle = anchor.getTitle();
                }
            }
        }
        if (TextUtils.isEmpty(desiredChapterTitle) && currentChapterEPubItem.hasValidTitle()) {
            desiredChapterTitle = currentChapterEPubItem.getTitle();
        }
        return desiredChapterTitle;
    }

    @Override
    protected int getTocSize(){
        return toc.size();
    }

    int getCurrentChapterPageCount(){
        return webviewController.getCurrentChapterPageCount();
    }

    @Override
    public int getCurrentTocPosition(){
        return this.currentChapterNumber;
    }

    public int getCurrentChapterPageNumber(){
        return webviewController.getCurrentPageNumber();
    }

    public double getBookProgress(PageReference pageReference) {

        // The book's total content size. When it is 0, position is estimated from the chapter
        // index alone.
        long contentByteSizeSum = toc.getContentByteSizeSum();

        double bookProgress;

        // The last page of the last chapter always counts as the end of the book.
        if (pageReference.chapter == getTocSize() - 1 && webviewController.getCurrentPageNumber() == getCurrentChapterPageCount() - 1) {
            bookProgress = 1.0;
        } else {
            if (contentByteSizeSum > 0.0) {
                double contentByteSize = 0.0;
                // For the open chapter, the cumulative size up to the previous chapter is added to
                // the read share of this chapter's size. Example: a cumulative value of 100 bytes
                // and a 200-byte chapter at progress 0.5 give (100 + 100) / 600 = 0.33 in a
                // 600-byte book.
                if (pageReference.chapter == currentChapterNumber) {
                    int tocSize = toc.getEPubItems().size();

                    if (pageReference.chapter > 0 && pageReference.chapter < tocSize + 1) {
                        contentByteSize = toc.getContentByteSizeSum(pageReference.chapter - 1);
                    }

                    if (-1 < pageReference.chapter && pageReference.chapter < tocSize) {
                        // Add the read share of the current chapter's size.
                        double chapterProgress = webviewController.getProgress(pageReference.page);
                        contentByteSize += toc.getEPubItem(pageReference.chapter).getSize() * chapterProgress;
                    }
                } else {
                    // For a chapter that is not open, only the toc's cumulative size for that
                    // chapter is used, with no progress within it.
                    contentByteSize = toc.getContentByteSizeSum(pageReference.chapter);
                }
                bookProgress = (contentByteSize / toc.getContentByteSizeSum());
            } else {
                // Example: chapter index 2 in a 4-chapter book gives (2 + 0.5) / 4 = 0.625.
                bookProgress = (pageReference.chapter + 0.5) / toc.size();
            }
        }

        // The result is clamped to the range 0 to 1.
        return Math.min(Math.max(bookProgress, 0), 1);
    }

    void updateBookmark() {
        if (needToBookmark(currentChapterNumber)) {
            saveBookmark();
        }
    }

    void onSaveBookmark(String tagId) {
        // Collects the TOC anchor, the progress within the chapter, the book progress and the
        // chapter path at the moment of saving. The helper writes the local bookmark using the
        // bookmark thread pool.
        String chapterAnchorId = webviewController.getChapterTocAnchorIdFromCurrentPage();
        double chapterProgress = webviewController.getCurrentProgress();
        double bookProgress = getCurrentChapterLocationDelegate().getBookProgress();
        String chapterPath = content.getChapterRelativePath(currentChapterNumber);
        BookmarkHelper.updateLocalBookmark(bookmarkThreadPoolExecutor, getDataManager().getLibraryItem(), chapterPath, tagId, bookProgress, chapterProgress, currentChapterNumber, chapterAnchorId);
    }

    private boolean needToBookmark(int currentChapterNumber) {
        // No bookmark is written while the overlay is showing or when the chapter is locked for
        // this reader.
        return !overlay.isOverlayActive() && !EPubUtil.getInstance().isChapterLocked(toc.getEPubItem(currentChapterNumber).getFullPath());
    }

    @Override
    public void showOverlay(InteractionType interaction) {
        super.showOverlay(interaction);

        // Settings get the interaction only when the settings screen is not already active.
        if (!isSettingsActive()) {
            getSettings().onShowOverlay(interaction);
        }

        // The pulse first-time flag is cleared once the reader has turned at least two pages with
        // the overlay shown, outside the Japan app and for non-child users. After that it is never
        // set back here.
        if (!Application.IS_JAPAN_APP && !UserProvider.getInstance().isUserChild() &&
                SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PULSE.get() && ((BaseContentViewerListener) getContentViewerListener()).getPageTurnCount() >= 2) {
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PULSE.put(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search bar first, and only leaves the screen when no search bar is
        // shown.
        if (searchBarController != null && searchBarController.isShown()) {
            hideSearchBar();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // While a settings popup is showing, no options menu is prepared.
        if (getSettings().isShowingPopup()) {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected OptionsMenuDelegate initOptionsMenuDelegate() {
        return new EPub3ViewerOptionsMenuDelegate(this);
    }

    public void setAppearance() {
        // Applies the appearance saved in the settings helper.
        setAppearance(mSettingsHelper.getAppearance());
    }

    /**
     * Only switching into or out of night mode requires a full content reload.
     */
    public boolean isAppearanceReloadRequired(EpubAppearance newAppearance) {
        // This must be checked before setAppearance, which overwrites currentAppearance. For
        // example, sepia to night returns true, and sepia to the default returns false.
        return newAppearance != currentAppearance && (newAppearance == EpubAppearance.NIGHT_MODE || currentAppearance == EpubAppearance.NIGHT_MODE);
    }

    /**
     * currentAppearance is set first, so getAppearance reports the new value even while the views
     * are still updating.
     */
    public void setAppearance(EpubAppearance newAppearance) {
        currentAppearance = newAppearance;
        final boolean isNightMode = (newAppearance == EpubAppearance.NIGHT_MODE);
        getSettings().setNightMode(isNightMode);
        getScrubber().setNightMode(isNightMode);

        // Night mode gets the dark background. Every other appearance, sepia included, gets the
        // standard background here.
        this.screenshotContainer.setBackgroundColor(getResources().getColor(getBackgroundResourceColorForAppearance(newAppearance)));
        webviewController.setAppearance(newAppearance);
        pageInformationViewController.setAppearance(newAppearance);
        if (sepiaOverlay != null) {
            // Sepia is shown through a separate overlay view that is visible only in sepia mode.
            sepiaOverlay.setVisibility(newAppearance == EpubAppearance.SEPIA_MODE ? View.VISIBLE : View.GONE);
        }

        // The blank page shown during chapter turns takes the loading color for the appearance, so
        // it matches the page it covers.
        getBlankPage().setBackgroundResource(getChapterLoadingResourceColorForAppearance(newAppearance));
        // Open text selection and dictionary popups are refreshed so their styling follows the new
        // mode.
        TextSelectionPopup popup = textSelectionPopupController.getTextSelectionPopup();
        if (popup != null) {
            popup.onReadingModeChange();
        }
        DictionaryPopup dictionaryPopup = textSelectionPopupController.getDictionaryPopup();
        if (dictionaryPopup != null) {
            dictionaryPopup.updateAppearance();
        }
        if (bannerController != null) {
            bannerController.updateViewAppearance();
        }
    }

    /** Keeps the screen in its current orientation, as during a page turn. */
    private void lockOrientation() {
        pageTransitionController.lockOrientation();
    }

    /** Goes back to the orientation the reading settings ask for. */
    private void unlockOrientation() {
        onOrientationSettingChange();
    }

    private View getBlankPage() {
        // Looked up lazily and cached.
        if (blankPage == null) {
            blankPage = findViewById(R.id.blank_page);
        }

        return blankPage;
    }

    public EpubAppearance getAppearance() {
        return currentAppearance;
    }

    int getBackgroundResourceColorForAppearance(EpubAppearance appearance) {
        if (appearance == EpubAppearance.NIGHT_MODE) {
            return R.color.reading_background_night;
        }

        return R.color.reading_background;
    }

    public int getChapterLoadingResourceColorForAppearance(EpubAppearance appearance) {
        // Unlike getBackgroundResourceColorForAppearance, sepia gets its own solid color here.
        // Every appearance except night and sepia uses the standard background.
        int colorRes = R.color.reading_background;
        switch (appearance) {
            case NIGHT_MODE:
                colorRes =  R.color.reading_background_night;
                break;
            case SEPIA_MODE:
                colorRes =  R.color.reading_sepia_color_solid;
                break;
            default:
                break;
        }
        return colorRes;
    }

    public EPubItem getCurrentChapterEPubItem() {
        return currentChapterEPubItem;
    }


    DogEarController getDogEarController() { return dogEarController; }

    @Override
    protected BookmarkSyncer.UseRemoteBookmarkConfirmationListener getRemoteBookmarkConfirmationListener() {
        return new BookmarkSyncer.BookmarkConfirmationListener() {
            @Override
            protected void onUseRemoteBookmarkConfirmed(boolean showVisual) {
                // The remote bookmark replaces the local one and the bookmarked chapter number is
                // recomputed before navigating, so goToPageFromBookmark reads the new values.
                getDataManager().getLibraryItem().setBookmark(bookmark);
                ProgressEstimator.initBookmarkedChapterNumber(getDataManager().getLibraryItem());
                goToPageFromBookmark();
                super.onUseRemoteBookmarkConfirmed(showVisual);
            }
        };
    }

    void toggleDogear() {
        dogEarController.toggle();
    }

    @Override
    public boolean removeSelectionOverlaysIfShowing() {
        // Returns false when there is no popup controller or nothing was removed.
        return textSelectionPopupController != null && textSelectionPopupController.removeSelectionOverlays();
    }

    @Override
    public void setPulseVisible(boolean visible) {
        if (visible) {
            this.pulseAnimatedIndicatorController.updatePulseIndicatorStatus();
        } else {
            this.pulseAnimatedIndicatorController.hidePulseIndicatorStatus();
        }
    }

    @Override
    public void handleDisplayAnnotationsIcon() {
        // nothing to do in the EPUB3 viewer
    }

    public boolean isClosing() {
        // Always reports false.
        return false;
    }

    void showSearchBar() {
        // The overlay is hidden first so the search bar is not covered.
        hideOverlay();
        searchBarController.show();
        getPageHistoryView().show();
    }

    void updateSearchBar() {
        if (searchBarController != null) {
            searchBarController.update();
        }
    }

    @Override
    public View getAnchorView(int anchoredDialogId) {
        View view;
        switch (anchoredDialogId) {
            // The comments pulse first-time dialog is anchored to the pulse icon. All other
            // dialogs use the superclass anchor.
            case R.id.fte_comments_pulse_dialog:
                view = findViewById(R.id.btb_icon);
                break;
            default :
                view = super.getAnchorView(anchoredDialogId);
                break;
        }
        return view;
    }

    @Override protected CurrentChapterLocationDelegate createLocationDelegate() {
        return new Epub3CurrentChapterLocationDelegate(this);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The selection popup controller sees each touch first. The normal dispatch runs only if
		// it does not consume the event.
		return (textSelectionPopupController != null && textSelectionPopupController.dispatchTouchEvent(ev)) ? true : super.dispatchTouchEvent(ev);
	}

	@Override
	protected AbstractEPubViewerOverlayDelegate createOverlayDelegate() {
		return new EPub3OverlayDelegate(this);
	}

	void loadImageViewer(String src) {
		// An empty source is logged and the viewer is not opened.
		if (TextUtils.isEmpty(src)) {
			Log.e(getClass().getName(), "No image source provided.");
		} else {
			removeSelectionOverlaysIfShowing();
			Intent intent = new Intent(this, ImageViewer.class);

			// Sources not starting with "http" (which also covers https) are resolved against the
			// current chapter's folder. Example: chapter "/b/OEBPS/text/ch1.xhtml" with
			// "../img/a.jpg" becomes "/b/OEBPS/img/a.jpg" after canonicalization, then it is
			// mapped to the web view's custom path.
			if (!src.startsWith("http")) {
				String fullChapterPath = currentChapterEPubItem.getFullPath();
				File file = new File(fullChapterPath);							//Build the full url from base path of current file (chapter)
				File imageFile = new File(file.getParentFile(), src);

				try {
					intent.setData(Uri.parse(webviewController.getCustomPath(imageFile.getCanonicalPath())));
				} catch (IOException e) {
					Log.e(EPub3Viewer.class.getSimpleName(), "Couldn't find Image path.", e);
					// If the path cannot be resolved, the image viewer is not started.
					return;
				}
			} else {
				intent.setData(Uri.parse(src));
			}
			startActivity(intent);
		}
	}

	public void onPageTransitionChange() {
		pageTransitionController.onPageTransitionChange();
	}

    public ViewGroup getePubContainer() {
        return ePubContainer;
    }

    public View getScreenshotContainer() {
        return screenshotContainer;
    }

    @Override
    public boolean allowsSearch() {
        // Search is offered whenever content has been set.
        return content != null;
    }

    @Override
    public void onSearchButtonClicked() {
        super.onSearchButtonClicked();
        hideSearchBar();
        // The search bar is closed and book search starts in the current chapter's decoded path.
        NavigationHelper.INSTANCE.launchBookSearchActivity(this, null, content.getId(), currentChapterEPubItem.getDecodedFullPath());
    }

    public void hideSearchBar() {
        if (searchBarController != null) {
            searchBarController.close();
        }
    }

    @Override
    public boolean isPageTransitionControllerBusy() {
        return pageTransitionController.isBusy();
    }

    @Override
    protected void stopChapterLoading() {
        // Abandons the web view's in-progress load.
        webviewController.getContentView().stopLoading();
    }

    SeekbarIndicator getBrightnessIndicator() {
        // Looked up lazily and cached.
        if (brightnessIndicator == null) {
            brightnessIndicator = (SeekbarIndicator) findViewById(R.id.brightness_indicator);
        }
        return brightnessIndicator;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onImmersiveMode(boolean isImmersive) {
        super.onImmersiveMode(isImmersive);
        if (overlay != null) {
            // In immersive mode the overlay loses its right and bottom padding. Otherwise the
            // padding matches the navigation bar's width and height, so overlay controls are not
            // hidden behind it.
            if (isImmersive) {
                overlay.setPadding(overlay.getPaddingLeft(), overlay.getPaddingTop(), 0, 0);
            } else {
                overlay.setPadding(overlay.getPaddingLeft(), overlay.getPaddingTop(), DeviceUtil.getVerticalNavigationBarWidth(), DeviceUtil.getHorizontalNavigationBarHeight());
            }
        }
    }

    public boolean isSearchBarShowing() {
        return searchBarController != null && searchBarController.isShown();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (bannerController != null) {
            // The banner is hidden when the activity stops. The true argument is passed on to the
            // banner's own hideView.
            bannerController.hideView(true);
        }
    }

    @Override
    protected void saveBookmark() {
        // Bookmark saving starts from the web view controller's tag-id lookup for the current
        // page. onSaveBookmark is the method here that takes a tag id and writes the local
        // bookmark.
        if (webviewController != null) {
            webviewController.getTagIdFromCurrentPage();
        }
    }

    public boolean allowPictureQuotes(){
        // Picture quotes are limited to horizontal, left-to-right text in books that are neither
        // Japanese nor Chinese.
        return !webviewController.isVertical() && !isPageProgressionRightToLeft() && !isJapanese() && !isChinese();
    }

    boolean showPictureQuoteFTE(final Runnable callback) {
        // Returns true only when the one-time dialog is shown. Callers then continue through the
        // callback instead of acting at once. The flag is cleared right after showing, so the
        // dialog appears at most once.
        if (content.isSocialEnabled() && allowPictureQuotes() && SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PICTURE_QUOTE.get() && !UserProvider.getInstance().isAnonymousUser()) {
            // While the dialog is up, immersive-mode exit handling is suppressed and orientation
            // is locked. Both are undone before the callback runs, whether the dialog is dismissed
            // with its button or cancelled.
            setSuppressExitImmersiveModeResponse(true);
            lockOrientation();
            View photoQuoteFTE = getLayoutInflater().inflate(R.layout.photo_quote_fte, null);
            final Runnable onFTEClose = new Runnable() {
                @Override
                public void run() {
                    setSuppressExitImmersiveModeResponse(false);
                    unlockOrientation();
                    callback.run();
                }
            };
            final DialogInterface.OnCancelListener onFTECancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onFTEClose.run();
                }
            };
            DialogFactory.getCustomOneButtonDialog(photoQuoteFTE, getString(R.string.picture_quote_fte_got_it), onFTEClose, onFTECancel).show(this);
            SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_FOR_PICTURE_QUOTE.put(false);
            return true;
        }
        return false;
    }

    /**
     * Tracks one finger-driven turn. Within a chapter the web view pages right away and is paged
     * back if the drag is abandoned. At a chapter edge, the blank page is shown under the
     * transition and the real chapter load waits until the turn completes.
     */
    class TempPageTurn {

        private final boolean forward;
        /**
         * Set by go() when the turn crosses a chapter edge, which changes how finish behaves.
         */
        private boolean isChapterTurn;

        TempPageTurn(boolean forward) {
            this.forward = forward;
        }

        boolean go() {
            // Returns false when there is no page or chapter in that direction.
            return forward ? goForward() : goBack();
        }

        boolean goForward() {
            boolean result = true;
            if (!webviewController.canPageForward()) {
                int newChapter = (currentChapterNumber + 1);
                // At a chapter edge the next chapter is not loaded yet. Only the transition
                // controller is told, with the blank page standing in for the coming chapter.
                if (checkChapter(newChapter)) {
                    isChapterTurn = true;
                    pageTransitionController.onGoForward(EPub3Viewer.this);
                    getBlankPage().setVisibility(View.VISIBLE);
                    pageTransitionController.onPageLoaded(EPub3Viewer.this);
                } else {
                    result = false;
                }
            } else {
                // Within a chapter only the page-turn dispatcher is notified now.
                // lifecycleDispatcher hears about the turn in finish, and only if it completes.
                pageTurnDispatcher.onGoForward(EPub3Viewer.this);
                webviewController.pageForward();
            }
            return result;
        }

        boolean goBack() {
            boolean result = true;
            if (!webviewController.canPageBackward()) {
                int newChapter = (currentChapterNumber - 1);
                // Unlike the forward case, this edge check uses only newChapter >= 0, without
                // checkChapter.
                if (newChapter >= 0) {
                    isChapterTurn = true;
                    pageTransitionController.onGoBackward(EPub3Viewer.this);
                    getBlankPage().setVisibility(View.VISIBLE);
                    pageTransitionController.onPageLoaded(EPub3Viewer.this);
                } else {
                    result = false;
                }
            } else {
                pageTurnDispatcher.onGoBackward(EPub3Viewer.this);
                webviewController.pageBackward();
            }
            return result;
        }

        void abortTransition() {
            getBlankPage().setVisibility(View.INVISIBLE);
            // Ends finger tracking as not completed and hides the blank page.
            pageTransitionController.onFinishFingerTracking(EPub3Viewer.this, false);
        }

        void finish(boolean isCompletedTransition, boolean doNavigate) {
            if (forward) {
                if (!isChapterTurn) {
                    if (isCompletedTransition) {
                        // A completed in-chapter turn is now reported to lifecycleDispatcher,
                        // which go() skipped.
                        lifecycleDispatcher.onGoForward(EPub3Viewer.this);
                        lifecycleDispatcher.onPageLoaded(EPub3Viewer.this);
                    } else if (pageTransitionController.isBusy()){
                        // For an abandoned in-chapter turn, this inner goBack pages the web view
                        // back, but only while the transition controller is still busy.
                        goBack();
                    }
                } else {
                    if (isCompletedTransition) {
                        // Once the transition controller is ready, the viewer's own goForward
                        // loads the next chapter and the blank page is then hidden.
                        pageTransitionController.runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                EPub3Viewer.this.goForward();
                                getBlankPage().setVisibility(View.INVISIBLE);
                            }
                        });

                    } else {
                        getBlankPage().setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // The mirror of the forward branch. An abandoned backward turn is undone with this
                // inner goForward.
                if (!isChapterTurn) {
                    if (isCompletedTransition) {
                        lifecycleDispatcher.onGoBackward(EPub3Viewer.this);
                        lifecycleDispatcher.onPageLoaded(EPub3Viewer.this);
                    } else if (pageTransitionController.isBusy()){
                        goForward();
                    }
                } else {
                    if (isCompletedTransition) {
                        pageTransitionController.runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                EPub3Viewer.this.goBack();
                                getBlankPage().setVisibility(View.INVISIBLE);
                            }
                        });
                    } else {
                        getBlankPage().setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Finger tracking is finished only when the caller asks for navigation, passing along
            // whether the turn completed.
            if (doNavigate) {
                pageTransitionController.onFinishFingerTracking(EPub3Viewer.this, isCompletedTransition);
            }
        }

        boolean isChapterTurn() {
            return isChapterTurn;
        }

    }

    /**
     * Carries the per-chapter highlights, TOC anchors and default writing mode from this viewer to
     * the web view controller while a chapter is set up.
     */
    static class EPub3ChapterSetupData implements EPub3WebViewController.ExtraLoadHandler.ChapterSetupData {
        public Collection<Highlight> highlights;
        public Collection<Anchor> anchors;
        WritingMode defaultWritingMode;
    }

    /**
     * The hooks through which the web view controller pulls this viewer's data during a chapter
     * load. They read currentChapterEPubItem, which loadChapter sets before the load starts.
     */
    class EPub3ChapterDataLoadHandler implements EPub3WebViewController.ExtraLoadHandler {
            
        @Override
        public void loadDataForChapter() {
            // The social reading data is refreshed before the highlight list, and both are ready
            // before getDataForChapterSetup reads the highlights.
            setAndUpdateChapterSocialReadingData();
            annotationsController.updateShownHighlights();
        }

        @Override
        public ChapterSetupData getDataForChapterSetup() {
            EPub3ChapterSetupData setupData = new EPub3ChapterSetupData();
            setupData.highlights = annotationsController.getShownHighlights();
            setupData.defaultWritingMode = webviewController.getWritingMode();
            setupData.anchors = currentChapterEPubItem.getAnchorsList();
            return setupData;
        }

        @Override
        public void loadDataOnPostChapterLoad() {
            // Dog-ear page mapping can only be built once the chapter is paginated.
            dogEarController.initializePageMapping();
        }

        private void setAndUpdateChapterSocialReadingData() {
          // Social data is fetched only when social reading mode is allowed. The chapter path
          // comes from the location delegate's chapter number, and the result is stored in the
          // shared comment page map.
          if (allowsSocialReadingMode()) {
            String chapterPath = content.getChapterRelativePath(getCurrentChapterLocationDelegate().getChapterNumber());
            dataManager.setAndUpdateChapterSocialReadingData(chapterPath, null, CommentPageMap.INSTANCE);
          }
        }
    }
}
