/*
 * Runs a vertical navigation panel over the reader whose height moves between zero (collapsed), an
 * expanded height and the visible window height (full screen), and which shows one
 * table-of-contents view at a time: a stack bar of articles, a grid, or on phones a scrubber.
 * collapse, expand and expandToFullScreen check the current screenState and start a height and
 * translation animation through runAnimation. screenState itself changes only when that animation
 * ends, in ScreenStateAnimationHelper, which also picks the default TOC view, hides TOC views on
 * collapse and notifies the registered listener. Taps on the stack bar, the grid or the scrubber
 * end in readerView calls that jump to an article and page. The constructor builds every child
 * view in buildUI, and the other methods rely on those views.
 */
package com.mirivio.android.reading.zave.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aquafadas.dp.reader.engine.ReaderView;
import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.dp.reader.model.Article;
import com.aquafadas.dp.reader.model.Constants;
import com.aquafadas.dp.reader.model.LayoutDescription;
import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.Spread;
import com.mirivio.android.Application;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.common.ClickablePageHistoryViewController;
import com.mirivio.android.reading.common.PageHistoryViewController;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.common.Scrubber;
import com.mirivio.android.reading.zave.ZAveViewer;
import com.mirivio.android.reading.zave.ui.stackbar.PagedView;
import com.mirivio.android.reading.zave.ui.stackbar.StackBar;
import com.mirivio.android.settings.ZAveSettingView;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.ViewFader;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.views.AbstractSeekbar;
import com.mirivio.android.views.CustomSeekbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own buttons, to page changes in the stack bar and to stack bar item taps, so one
 * object routes all navigation input.
 */
@SuppressLint("ViewConstructor")
public class ArticleNavigationContainer extends LinearLayout implements View.OnClickListener, PagedView.OnPagedViewChangeListener, StackBar.OnClickStackBarListener {
    /**
     * COLLAPSED targets height 0, EXPANDED targets getExpandedHeight, and EXPANDED_FULLSCREEN
     * targets the visible window height from getFullScreenHeight.
     */
    public static enum ScreenState {
        EXPANDED,
        COLLAPSED,
        EXPANDED_FULLSCREEN
    }
    /**
     * Which TOC view is currently shown; for NONE, getTOCView returns null.
     */
    public static enum TocType {
        NONE,
        STACK,
        GRID,
        SCRUBBER
    }
    
    /**
     * Started fires when the animation begins, while screenState still holds the old state; Ended
     * fires after screenState has been set to the new state.
     */
    public static interface OnScreenStateChangedListener {
        void onScreenStateChangeStarted(ScreenState newState);
        void onScreenStateChangeEnded(ScreenState newState);
    }
    
    private ZAveViewer viewer;
    private ReaderView readerView;
    private OnScreenStateChangedListener listener;

    private View settingsBar;
    private View scrubberBar;
    private Scrubber scrubberInterface;
    private PageHistoryViewController historicalBack;
    
    private View stackViewBtn;
    private View gridViewBtn;
    private View closeBtn;
    private TextView titleView;
    private View headerContainerView;
    private ZAveSettingView settingView;
    
    private StackBar stackView;
    private ViewSwitcherAnimation stackToGridSwitcher;
    private GridViewController gridViewController;
    private LinearLayout stackItems;
    private ZAveScrubberToast scrubberToast;

    private ViewFaderAnimation articleTitleAnimationHandler;
    private CustomSeekbar stackSeekbar;
    private ViewToggleAnimation settingsBarContainerViewAnimationHandler;

    private ImageView dropShadow;
    
    /**
     * Set at the start of switchViews, before the fade finishes, so button states follow the view
     * being faded in.
     */
    private TocType tocType = TocType.NONE;
    /**
     * Assigned only when a screen-state animation ends, so during an animation it still holds the
     * previous state and the guards in collapse, expand and expandToFullScreen compare against
     * that.
     */
    private ScreenState screenState;
    private ScreenStateAnimationHelper screenStateAnimationHelper;

    /**
     * Stays 0 until onImmersiveMode reads the device's horizontal navigation bar height.
     */
    private int navigationBarHeight = 0;
    private int settingsBarHeight = 0;
    private int articleTitleHeight = 0;
    private int scrubberHeight = 0;
    private int dropShadowHeight = 0;
    /**
     * Compared against each new configuration so the grid is reloaded only on a real rotation.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    
    private TextView articleTitleFullView;
    private TextView articleAuthorFullView;
    private View articleTitleContainerView;

    /**
     * Lazy cache built by getArticleTitles and dropped in onConfigurationChanged.
     */
    private List<ArticleTitleInfo> articleTitles;
    
    /**
     * pageNum is the 1-based running page number of the article's first page.
     */
    protected static class ArticleTitleInfo {
        public final String title;
        public final int pageNum;

        public ArticleTitleInfo(String title, int pageNum) {
            this.title = title;
            this.pageNum = pageNum;
        }
    }
    
    public ArticleNavigationContainer(ZAveViewer activity, final ReaderView readerView) {
        super(activity);
        this.viewer = activity;
        this.readerView = readerView;
        screenStateAnimationHelper = new ScreenStateAnimationHelper();
        orientation = getResources().getConfiguration().orientation;
        buildUI();
    }
    
    /**
     * Animates from the current layout height down to 0. Leaving full screen also toggles the
     * settings header back, undoing the toggle made on the way in.
     */
    public void collapse() {
        if (getLayoutParams() != null && (isExpanded() || isFullScreenExpanded())) {
            settingView.closeActive();
            runAnimationOut(getLayoutParams().height);
            dropShadow.setVisibility(View.VISIBLE);
            if (isFullScreenExpanded()) {
                settingsBarContainerViewAnimationHandler.toggleVisibility();
            }
        }
    }

    /**
     * Works from collapsed or full screen; runAnimation picks the grow or shrink path by comparing
     * the current height with the expanded height.
     */
    public void expand() {
        if (getLayoutParams() != null && (isCollapsed() || isFullScreenExpanded())) {
            dropShadow.setVisibility(View.VISIBLE);
            runAnimationIn(getExpandedHeight());
        }
    }

    /**
     * The target height includes the status bar and navigation bar, because the status bar is
     * hidden first.
     */
    public void expandToFullScreen() {
        if (getLayoutParams() != null && (isCollapsed() || isExpanded())) {
            settingView.closeActive();
            viewer.hideStatusBar();
            dropShadow.setVisibility(View.GONE);
            runAnimationFullScreenIn(getFullScreenHeight(true));
        }
    }
    
    /**
     * Example with illustrative values on a phone: settings bar 48, drop shadow 10, nav bar 0 and
     * scrubber 48 (scrubberHeight equals settingsBarHeight) give 106. Tablets add the article
     * title height and the stack bar height instead of the scrubber.
     */
    public int getExpandedHeight() {
        int expandedHeight = settingsBarHeight + dropShadowHeight + navigationBarHeight;
        
        if (DeviceUtil.isTabletDevice()) {
            expandedHeight += articleTitleHeight + getResources().getDimensionPixelOffset(R.dimen.zave_stackbar_height);
        } else {
            expandedHeight += scrubberHeight;
        }
        return expandedHeight;
    }
    
    /**
     * The visible display frame excludes the system bars. Example: top 50 and bottom 1150 give
     * 1100; with includeNavBar, a 50 status bar and a 96 nav bar are added back, giving 1246.
     */
    private int getFullScreenHeight(final boolean includeNavBar) {
        Rect rect = new Rect();
        Window window = ((Activity) getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int heightAccountingForBothBars = rect.bottom - rect.top;
        return !includeNavBar ? heightAccountingForBothBars : heightAccountingForBothBars + DeviceUtil.getSystemStatusBarHeight(viewer) + navigationBarHeight;
    }
    
    /**
     * Cleared so the next title lookup rebuilds page numbers from the layout chosen under the new
     * configuration.
     */
    @Override
    protected void onConfigurationChanged(final Configuration newConfig) {
        articleTitles = null;
        
        // Grid data depends on the orientation, so it is reloaded only when the orientation
        // actually changed.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            gridViewController.setData(getContext(), readerView.getAVEDocument());
        }
        
        // The full-screen height includes the nav bar only before KitKat and below 600dp smallest
        // width; a collapsed panel keeps its height of 0.
        if (screenState == ScreenState.EXPANDED_FULLSCREEN && getLayoutParams() != null) {
            updateHeight(getFullScreenHeight(!DeviceFactory.INSTANCE.isKitKatOrLater() && !DeviceFactory.INSTANCE.isSmallestWidth600dp(getContext())));
        } else if (screenState == ScreenState.EXPANDED && getLayoutParams() != null) {
            updateHeight(getExpandedHeight());
        }
        super.onConfigurationChanged(newConfig);
    }

    public boolean isCollapsed() {
        return screenState == ScreenState.COLLAPSED;
    }

    public boolean isExpanded() {
        return screenState == ScreenState.EXPANDED;
    }
    
    public boolean isFullScreenExpanded() {
        return screenState == ScreenState.EXPANDED_FULLSCREEN;
    }
    
    /**
     * Resetting to NONE lets the next expand pick a default TOC view again in
     * ScreenStateAnimationHelper.
     */
    private void hideTOCViews() {
        hideTOCView(tocType);
        tocType = TocType.NONE;
    }
    
    /**
     * Clears the content of the given view before hiding it; for NONE nothing is cleared.
     */
    private void hideTOCView(TocType type) {
        if (type == TocType.STACK) {
            stackView.clear();
        } else if (type == TocType.GRID) {
            gridViewController.clear();
        } else if (type == TocType.SCRUBBER) {
            scrubberToast.clear();
        }
        Helper.setViewVisibility(getTOCView(type), View.GONE);
    }
    
    /**
     * scrubberBar is set only on phones, so SCRUBBER maps to null on other devices.
     */
    private View getTOCView(TocType type) {
        return type == TocType.STACK ? stackItems : type == TocType.GRID ? gridViewController.getView() : type == TocType.SCRUBBER ? scrubberBar : null;
    }
    
    /**
     * Tablets get the stack bar; phones get the settings bar and scrubber. Returns true only when
     * a different TOC view was switched in.
     */
    private boolean showExpandedView() {
        boolean showingNewTOC;
        if (DeviceUtil.isTabletDevice()) {
            showingNewTOC = showStackView();
        } else {
            settingsBar.setVisibility(View.VISIBLE);
            scrubberBar.setVisibility(View.VISIBLE);
            showingNewTOC = showScrubberView();
        }
        
        return showingNewTOC;
    }
    
    /**
     * No-op when the stack is already shown; otherwise loads the document's best layout and
     * articles and positions the bar on the reader's current article, page and page within the
     * spread before fading it in.
     */
    private boolean showStackView() {
        boolean showingNewTOC = false;
        if (tocType != TocType.STACK) {
            showingNewTOC = true;
            stackView.setStackBarDescription(readerView.getAVEDocument().getBestLayout(getContext()), readerView.getAVEDocument().getArticles(), false);
            stackView.setPosition(readerView.getCurrentArticleIndex(), readerView.getCurrentPageIndex(), false, readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread());
            switchViews(TocType.STACK);
        }
        return showingNewTOC;
    }
    
    /**
     * Reloads the scrubber toast only when switching to it from another TOC view.
     */
    private boolean showScrubberView() {
        boolean showingNewTOC = false;
        if (tocType != TocType.SCRUBBER) {
            showingNewTOC = true;
            scrubberToast.setData(readerView.getAVEDocument(), isShowingMagDocument());
            switchViews(TocType.SCRUBBER);
        }
        return showingNewTOC;
    }
    
    /**
     * Hides the bars only while the panel is expanded or full screen.
     */
    public void onShowFullSettings() {
        if (getLayoutParams() != null && (isExpanded() || isFullScreenExpanded())) {
            settingsBar.setVisibility(View.GONE);
            scrubberBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * The grid is positioned by article and by the page index within the current spread.
     */
    private boolean showGridView() {
        boolean showingNewTOC = false;
        if (tocType != TocType.GRID) {
            showingNewTOC = true;
            gridViewController.setData(getContext(), readerView.getAVEDocument());
            gridViewController.setPosition(readerView.getCurrentArticleIndex(), readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread());
            switchViews(TocType.GRID);
        }
        return showingNewTOC;
    }
    
    /**
     * original is captured before tocType changes so that the end callback hides the old view, not
     * the one just shown.
     */
    private void switchViews(TocType switchTo) {
        TocType original = tocType;
        tocType = switchTo;
        stackToGridSwitcher.switchViews(getTOCView(original), getTOCView(switchTo), () -> hideTOCView(original));
        updateTOCButtonStates();
    }
    
    /**
     * While expanded both buttons stay enabled; otherwise the button of the view already shown is
     * disabled. Example: full screen showing the grid disables the grid button and leaves the
     * stack button enabled.
     */
    private void updateTOCButtonStates() {
        if (stackViewBtn != null) {
            stackViewBtn.setEnabled(isExpanded() || tocType != TocType.STACK);
        }
        
        if (gridViewBtn != null) {
            gridViewBtn.setEnabled(isExpanded() || tocType != TocType.GRID);
        }
    }
    
    /**
     * Only the full-screen grid scrolls its selection into view, after each state change.
     */
    private void updateTOCSelection() {
        if (tocType == TocType.GRID && isFullScreenExpanded()) {
            gridViewController.ensureSelectionVisible();
        }
    }

    @Override
    public void onClick(final View v) {
        // toggleFullScreenDisplay only starts the animation, and screenState is not yet updated,
        // so the TOC view is switched at once while the panel grows.
        switch (v.getId()) {
            case R.id.zave_button_stack_view:
                if (!isShowingPDFDocument()) {
                    if (!isFullScreenExpanded()) {
                        toggleFullScreenDisplay();
                    }
                    showStackView();
                }
                break;
            // For PDFs the grid button acts only when not already full screen; for other documents
            // it also switches from the stack to the grid inside full screen.
            case R.id.zave_button_grid_view:
                if (isShowingPDFDocument()) {
                    if (!isFullScreenExpanded()) {
                        toggleFullScreenDisplay();
                        showGridView();
                    }
                } else {
                    if (!isFullScreenExpanded()) {
                        toggleFullScreenDisplay();
                    }
                    showGridView();
                }
                break;
            case R.id.zave_button_close:
                collapse();
                break;
            default: 
                break;
        }
    }
    
    /**
     * Also called by the grid with a null view, page index 0 and the tapped fraction as
     * locationInPage.
     */
    @Override
    public void onPagedItemClick(final View view, final int articleIdx, final int pageIdx, final double locationInPage) {
        if (isFullScreenExpanded()) {
            collapse();
        } else if (viewer != null) {
            viewer.hideOverlay();
        }
        
        viewer.stopAnyGuidedReading();
        
        Article article = viewer.getAveDocument().getArticle(articleIdx);
        Page page = article.getPage(getContext(), pageIdx);

        // For a multi-page spread, the tapped fraction picks the page. Example: 2 pages and 0.7
        // give 1.4, so index 1; a fraction of 1.0 gives 2, which is clamped to 1.
        int pageIndexInSpread = 0;
        if (page instanceof Spread) {
            int numberOfPagesInSpread = ((Spread) page).getPages().size();
            if (numberOfPagesInSpread > 1) {
                pageIndexInSpread = (int) (numberOfPagesInSpread * locationInPage);
                pageIndexInSpread = Math.max(0, Math.min(numberOfPagesInSpread - 1, pageIndexInSpread));
            }
        }

        readerView.goToPageInSpreadInArticle(articleIdx, pageIdx, pageIndexInSpread, null);
    }
    
    /**
     * The header/settings toggle runs on every call, whatever the state, and collapse toggles it
     * back when leaving full screen.
     */
    public void toggleFullScreenDisplay() {
        if (isExpanded()) {
            expandToFullScreen();
        } else if (isFullScreenExpanded()) {
            expand();
        }
        settingsBarContainerViewAnimationHandler.toggleVisibility();
    }
    
    /**
     * Empties only the stack and grid content; tocType and visibility are left unchanged.
     */
    public void clear() {
        stackView.clear();
        gridViewController.clear();
    }

    /**
     * Needs layout params to be set, which is why the public state methods check getLayoutParams
     * first.
     */
    private void updateHeight(final int height) {
        getLayoutParams().height = height;
        requestLayout();
    }

    /**
     * Starts COLLAPSED. Children are added top to bottom: drop shadow, settings bar, then a
     * weighted container that holds the stack items, grid and phone scrubber.
     */
    protected void buildUI() {
        screenState = ScreenState.COLLAPSED;
        setOrientation(VERTICAL);
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        
        // The phone scrubber row reuses the settings bar height, which feeds getExpandedHeight.
        settingsBarHeight = getResources().getDimensionPixelOffset(R.dimen.zave_settings_bar_height);
        scrubberHeight = settingsBarHeight;
        articleTitleHeight = getResources().getDimensionPixelOffset(com.garridex.readerlibrary.R.dimen.spec_size_35);
        dropShadowHeight = getResources().getDimensionPixelSize(com.garridex.readerlibrary.R.dimen.spec_size_31);

        dropShadow = new ImageView(getContext());
        dropShadow.setScaleType(ImageView.ScaleType.FIT_XY);
        dropShadow.setImageResource(R.drawable.navigation_top_shadow);

        LayoutParams dropShadowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(dropShadow, dropShadowParams);
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The settings bar layout is attached directly to this container, after the drop shadow.
        settingsBar = inflater.inflate(R.layout.zave_settings_bar, this);

        stackViewBtn = settingsBar.findViewById(R.id.zave_button_stack_view);
        stackViewBtn.setOnClickListener(this);
        
        gridViewBtn = settingsBar.findViewById(R.id.zave_button_grid_view);
        gridViewBtn.setOnClickListener(this);

        closeBtn = settingsBar.findViewById(R.id.zave_button_close);
        closeBtn.setOnClickListener(this);

        titleView = (TextView)settingsBar.findViewById(R.id.zave_title);
        titleView.setText(viewer.getContent().getTitle());

        headerContainerView = settingsBar.findViewById(R.id.zave_settings_full_view_header_ref);

        // The viewer's settings view is given this container as its navigator and nested in the
        // settings bar.
        settingView = viewer.getSettings();
        settingView.setNavigator(this);
        
        ViewGroup settingsContainer = (ViewGroup)settingsBar.findViewById(R.id.zave_settings_container);
        settingsContainer.addView(settingView);

        FrameLayout stackViewContainer = new FrameLayout(getContext());
        // Height 0 with weight 1 makes this container fill whatever height the other children
        // leave.
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
        stackViewContainer.setBackgroundColor(getResources().getColor(R.color.almost_black));
        this.addView(stackViewContainer, param);

        stackItems = new LinearLayout(getContext());
        stackItems.setOrientation(LinearLayout.VERTICAL);
        stackItems.setVisibility(View.GONE);
        stackViewContainer.addView(stackItems);

        // Only show the article title for non PDF documents
        if(isShowingPDFDocument()) {
            // PDF documents have no stack view button
            Helper.setViewVisibility(stackViewBtn, View.GONE);
        } else {
            // Inflated against stackItems only for its layout params, then added by hand so its
            // gravity can be set first.
            articleTitleContainerView = inflater.inflate(R.layout.zave_article_title_full_view, stackItems, false);

            articleTitleFullView = (TextView) articleTitleContainerView.findViewById(R.id.zave_article_title);
            setArticleTitleOnFullView(0);

            articleAuthorFullView = (TextView) articleTitleContainerView.findViewById(R.id.zave_article_author);
            articleAuthorFullView.setText(viewer.getContent().getAuthor());

            Helper.setViewVisibility(articleTitleContainerView, View.GONE);

            LinearLayout.LayoutParams articleTitleContainerViewLayoutParams = (LinearLayout.LayoutParams) articleTitleContainerView.getLayoutParams();
            // Keep it at the bottom
            articleTitleContainerViewLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            stackItems.addView(articleTitleContainerView, articleTitleContainerViewLayoutParams);

            articleTitleAnimationHandler = new ViewFaderAnimation(articleTitleContainerView, stackView, 350);
        }

        // Created after the title section, so the title sits above the stack bar inside
        // stackItems.
        stackView = new StackBar(getContext(), isShowingMagDocument());
        stackView.setBackgroundColor(Color.TRANSPARENT);
        stackView.setOnClickStackBarListener(this);
        stackView.setOnPageChangeListener(this);

        stackItems.addView(stackView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // On tablets, scrubber moves are mirrored into whichever TOC view is shown; with no TOC
        // view they are ignored.
        if (DeviceUtil.isTabletDevice()) {
            scrubberInterface = pageReference -> {
                int currentSpreadPageIndex = readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread();
                switch (tocType) {
                    case STACK:
                        stackView.setPosition(pageReference.chapter, pageReference.page, true, currentSpreadPageIndex);
                        break;
                    case GRID:
                        gridViewController.setPosition(pageReference.chapter, currentSpreadPageIndex);
                        break;
                    default:
                        break;
                }
            };
        }
        
        gridViewController = new GridViewController(getContext(), isShowingMagDocument());
        // A grid selection reuses the stack bar tap path, with the fraction deciding the page
        // within the spread.
        gridViewController.setSelectionListener((articleIndex, percentage) -> onPagedItemClick(null, articleIndex, 0, percentage));
        View gridView = gridViewController.getView();
        gridView.setVisibility(View.GONE);
        stackViewContainer.addView(gridView);

        int numOfArticles = viewer.getAveDocument().getArticles().size();

        if (isShowingMagDocument()) {
            // The maximum is the article count minus 1, so progress is an article index. Only user
            // drags scroll the stack bar, which keeps it from reacting to its own updates made in
            // onPageChanged.
            stackSeekbar = (CustomSeekbar) inflater.inflate(R.layout.zave_carousel_scrubber, stackItems, false);
            stackItems.addView(stackSeekbar);
            stackSeekbar.setMax(numOfArticles - 1);
            stackSeekbar.setOnAbstractSeekbarChangeListener(new AbstractSeekbar.OnAbstractSeekbarChangeAdapter() {
                @Override
                public void onProgressChanged(final AbstractSeekbar seekbar, final int progress, final boolean fromUser) {
                    if (fromUser) {
                        stackView.scrollToArticle(progress, true);
                    }
                }
            });
        }

        // Phones get the scrubber row, a toast inflated from the viewer's stub, and a history back
        // control.
        if (DeviceUtil.isPhoneDevice()) {
            inflater.inflate(R.layout.zave_scrubber, stackViewContainer);
            scrubberBar = stackViewContainer.findViewById(R.id.scrubber_bar);

            ZAveScrubber zaveScrubber = (ZAveScrubber) stackViewContainer.findViewById(R.id.zave_scrubber);
            zaveScrubber.setMax(numOfArticles - 1);
            zaveScrubber.setProgress(viewer.getChapterNumber());

            ViewStub scrubberStub = (ViewStub) viewer.findViewById(R.id.scrubber_toast_stub);
            scrubberToast = (ZAveScrubberToast) scrubberStub.inflate();
            scrubberToast.setData(readerView.getAVEDocument(), isShowingMagDocument());
            zaveScrubber.setToast(scrubberToast);

            zaveScrubber.setDelegate(new ZAveScrubber.ZAveScrubberDelegate() {
                @Override
                public void onToastActivity(final boolean active) {
                    // The drop shadow is hidden while the toast is active so it does not show
                    // through.
                    dropShadow.setVisibility(active ? INVISIBLE : VISIBLE);
                }

                @Override
                public void onScrubbedToArticle(final int article) {
                    viewer.goToArticleFromScrubber(article);
                }
            });
            
            scrubberInterface = zaveScrubber;
            
            View hBackView = stackViewContainer.findViewById(R.id.historical_back);
            historicalBack = new ClickablePageHistoryViewController(viewer, hBackView);
        }

        // First view is the header and second is the settings view; each toggleVisibility swaps
        // which one is visible.
        settingsBarContainerViewAnimationHandler = new ViewToggleAnimation(headerContainerView, settingView, 350);

        // Assigned here, after stackView exists, so the stack bar is the secondary view that moves
        // while the title fades.
        articleTitleAnimationHandler = new ViewFaderAnimation(articleTitleContainerView, stackView, 350);
        
        stackToGridSwitcher = new ViewSwitcherAnimation(350);
        
        // Hidden at start, so the first toggle fades the header in and the settings view out.
        Helper.setViewVisibility(headerContainerView, View.GONE);
    }

    private boolean isShowingPDFDocument() {
        return this.readerView.getAVEDocument().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf;
    }

    private boolean isShowingMagDocument() {
        return this.readerView.getAVEDocument().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag;
    }

    /**
     * Starts from the current measured height.
     */
    protected void runAnimationFullScreenIn(final int finalHeight) {
        runAnimation(getHeight(), finalHeight, ScreenState.EXPANDED_FULLSCREEN);
    }

    protected void runAnimationIn(final int finalHeight) {
        runAnimation(getHeight(), finalHeight, ScreenState.EXPANDED);
    }

    /**
     * Starts from the layout-params height and targets 0.
     */
    protected void runAnimationOut(final int currentHeight) {
        runAnimation(currentHeight, 0, ScreenState.COLLAPSED);
    }

    /**
     * Growing: the height is set to the target at once, and the content is pushed down by the
     * difference and slides back to 0. Example: 0 to 300 sets height 300 and animates translationY
     * from 300 to 0. Shrinking: the content slides down by the difference and the smaller height
     * is applied only at the end. Example: 300 to 0 animates translationY to 300, then resets it
     * to 0 and sets height 0.
     */
    protected void runAnimation(final int fromHeight, final int toHeight, final ScreenState toState) {
        ViewPropertyAnimator animator = animate().setDuration(350L);

        if (fromHeight <= toHeight) {
            setTranslationY(toHeight - fromHeight);
            // Entering full screen on KitKat or later, the right padding set for the vertical nav
            // bar shrinks linearly to 0. Example: padding 96 at interpolated time 0.5 gives 48.
            if (toState == ScreenState.EXPANDED_FULLSCREEN && DeviceFactory.INSTANCE.isKitKatOrLater() && getPaddingRight() != 0) {
                final double origPadding = getPaddingRight();
                Animation paddingAnimation = new Animation() {
                    @Override
                    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
                        int newPadding = (int)(origPadding * (1f - interpolatedTime));
                        setPadding(0, 0, newPadding, 0);
                    }
                };
                paddingAnimation.setDuration(350L);
                startAnimation(paddingAnimation);
            }
            animator.translationY(0f).setListener(new ScreenStateAnimatorListener(toState));
            updateHeight(toHeight);
        } else {
            animator.translationY(fromHeight - toHeight).setListener(
                new ScreenStateAnimatorListener(toState) {
                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        super.onAnimationEnd(animation);
                        setTranslationY(0);
                        updateHeight(toHeight);
                    }
                });
        }
    }
    
    /**
     * On tablets this is the lambda built in buildUI; on phones it is the ZAveScrubber.
     */
    public Scrubber getScrubber() {
        return scrubberInterface;
    }
    
    /**
     * Set only on phones.
     */
    public PageHistoryViewController getPageHistoryView() {
        return historicalBack;
    }
    
    public void setOnScreenStateChangedListener(final OnScreenStateChangedListener listener) {
        this.listener = listener;
    }
    
    /**
     * toIndex is used as an article index. The seekbar follows the stack bar only while the user
     * is not dragging it, so a drag is not overridden.
     */
    @Override
    public void onPageChanged(final PagedView pagedView, final int fromIndex, final int toIndex) {
        setArticleTitleOnFullView(toIndex);
        
        if (isShowingMagDocument() && !stackSeekbar.isTrackingTouch()) {
            stackSeekbar.setProgress(toIndex);
        }
    }

    @Override
    public void onStartTracking(final PagedView pagedView) {}

    @Override
    public void onStopTracking(final PagedView pagedView) {}
    
    /**
     * articleTitleFullView is null for PDFs. An empty result, which only happens for an
     * out-of-range index, keeps the previous text.
     */
    private void setArticleTitleOnFullView(final int articleIdx) {
        if (articleTitleFullView != null) {

            String title = getArticleTitle(articleIdx);
            if(!TextUtils.isEmpty(title)) {
                articleTitleFullView.setText(title);
            }
        }
    }

    /**
     * Returns null for an out-of-range index. An empty title falls back to the page_x string with
     * the article's first page number.
     */
    public String getArticleTitle(final int articleIndex) {
        String title = null;
        List<ArticleTitleInfo> articleTitles = getArticleTitles();
        if (!articleTitles.isEmpty() && articleIndex >= 0 && articleIndex < articleTitles.size()) {
            title = articleTitles.get(articleIndex).title;
            if (TextUtils.isEmpty(title)) {
                int pageNum = articleTitles.get(articleIndex).pageNum;
                title = getResources().getString(R.string.page_x, Integer.toString(pageNum));
            }
        }
        return title;
    }
    
    /**
     * Re-reads the nav bar height used by getExpandedHeight and getFullScreenHeight and lifts the
     * scrubber toast above it. The right padding for a vertical nav bar applies only outside full
     * screen.
     */
    public void onImmersiveMode(final boolean isImmersive) {
        navigationBarHeight = DeviceUtil.getHorizontalNavigationBarHeight();
        
        if (scrubberToast != null) {
            MarginLayoutParams params = (MarginLayoutParams) scrubberToast.getLayoutParams();
            getResources().getDimensionPixelSize(R.dimen.zave_settings_bar_height_2x);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.zave_settings_bar_height_2x) + navigationBarHeight;
        }
        
        if (isFullScreenExpanded()) {
            setPadding(0, 0, 0, 0);
        } else {
            setPadding(0, 0, DeviceUtil.getVerticalNavigationBarWidth(), 0);
        }
    }
    
    /**
     * pageNum counts the pages of each article's best layout. Example: articles with 3 and 2 pages
     * get numbers 1 and 4.
     */
    private List<ArticleTitleInfo> getArticleTitles() {
        if (articleTitles == null) {
            AVEDocument document = viewer.getAveDocument();
            List<Article> list = document.getArticles();
            List<ArticleTitleInfo> items = new ArrayList<ArticleTitleInfo>(list.size());
            int pageNum = 1;
            for (Article article : list) {
                items.add(new ArticleTitleInfo(article.getTitle(), pageNum));
                LayoutDescription ld = article.getBestLayout(viewer);
                List<Page> pages = article.getLayout(ld).getPages();
                pageNum += pages.size();
            }
            articleTitles = items;
        }
        return articleTitles;
    }
    
    /**
     * Fades one view out and another in, then runs a one-shot callback on the first animation end
     * reported after switchViews. A later switchViews replaces any callback not yet run.
     */
    private static class ViewSwitcherAnimation extends ViewFader {
        private Runnable onAnimationEnd = null;
        
        public ViewSwitcherAnimation (final int duration) {
            super(duration);
        }
        
        public void switchViews(final View fadeOutView, final View fadeInView, final Runnable onAnimationEnd) {
            this.onAnimationEnd = onAnimationEnd;
            fade(fadeOutView, false);
            fade(fadeInView, true);
        }
        
        @Override
        public void handleAppearingAnimationEnd(final View view, final boolean isViewAppearing) {
            super.handleAppearingAnimationEnd(view, isViewAppearing);
            if (onAnimationEnd != null) {
                onAnimationEnd.run();
                onAnimationEnd = null;
            }
        }
    }
    
    /**
     * Fades out whichever of the two views is visible and fades in the other. If the first view is
     * not visible, the second fades out and the first fades in.
     */
    private static class ViewToggleAnimation extends ViewSwitcherAnimation {
        private View firstView;
        private View secondView;

        public ViewToggleAnimation(final View firstView, final View secondView, final int duration) {
            super(duration);
            this.firstView = firstView;
            this.secondView = secondView;
        }

        public void toggleVisibility() {
            View fadeOutView = firstView.getVisibility() == View.VISIBLE ? firstView : secondView;
            switchViews(fadeOutView, firstView.getVisibility() == View.VISIBLE ? secondView : firstView, null);
        }
    }
    
    /**
     * Fades one view and moves a secondary view alongside it. When the view starts appearing, the
     * secondary view's Y translation is animated using the full-view title height over 350 ms;
     * after the view has disappeared, it is reset with zero duration.
     */
    private static class ViewFaderAnimation extends ViewFader {
        protected View view;
        protected View secondaryView;

        public ViewFaderAnimation(final View view, final View secondaryView, final int duration) {
            super(duration);
            this.view = view;
            this.secondaryView = secondaryView;
        }

        public void fade(final boolean fadeIn) {
            fade(view, fadeIn);
        }

        @Override
        public void handleAppearingAnimationStart(final View view, final boolean isViewAppearing) {
            super.handleAppearingAnimationStart(view, isViewAppearing);

            if (isViewAppearing) {
                if(secondaryView != null) {
                    int deltaY = Application.getContext().getResources().getDimensionPixelSize(R.dimen.zave_article_title_full_view_height);
                    animateYTranslation(secondaryView, -deltaY, 0, 350L);
                }
            }
        }

        @Override
        public void handleAppearingAnimationEnd(final View view, final boolean isViewAppearing) {
            super.handleAppearingAnimationEnd(view, isViewAppearing);

            if (!isViewAppearing) {
                if(secondaryView != null) {
                    animateYTranslation(secondaryView, 0, 0, 0L);
                }
            }
        }
    }
    
    /**
     * Connects each runAnimation to ScreenStateAnimationHelper and carries the target state,
     * because screenState still holds the old state until the end.
     */
    private class ScreenStateAnimatorListener extends AnimatorListenerAdapter {
        private ScreenState newState;
        
        public ScreenStateAnimatorListener(final ScreenState newState) {
            this.newState = newState;
        }
        
        @Override
        public void onAnimationEnd(final Animator animation) {
            screenStateAnimationHelper.onAnimationEnd(newState);
        }
        
        @Override
        public void onAnimationStart(final Animator animation) {
            // For magazines the title fades in only when heading to full screen. When leaving full
            // screen, which screenState still shows here, the stack bar slides up by the title
            // height.
            if (isShowingMagDocument()) {
                articleTitleAnimationHandler.fade(newState == ScreenState.EXPANDED_FULLSCREEN);

                if (screenState == ScreenState.EXPANDED_FULLSCREEN) {
                    stackView.setTranslationY(0);
                    stackView.animate().setDuration(350L)
                            .translationY(-articleTitleContainerView.getHeight());
                }
            }
            screenStateAnimationHelper.onAnimationStart(newState);
        }
    }
    
    /**
     * Runs the side effects of a state change at animation start and end. screenState is assigned
     * only in onAnimationEnd.
     */
    private class ScreenStateAnimationHelper {
        private void onAnimationStart(final ScreenState newState) {
            if (newState == ScreenState.EXPANDED_FULLSCREEN) {
                // The carousel seekbar becomes visible when entering full screen and is hidden
                // again when full screen is left.
                Helper.setViewVisibility(stackSeekbar, View.VISIBLE);
            }
            
            // Reaching EXPANDED with no TOC view shown picks the default view; for PDFs it also
            // swaps the stack button for the grid button.
            if (newState == ScreenState.EXPANDED && tocType == TocType.NONE) {
                if (isShowingPDFDocument()) {
                    Helper.setViewVisibility(gridViewBtn, View.VISIBLE);
                    Helper.setViewVisibility(stackViewBtn, View.GONE);
                }
                showExpandedView();
            }
            
            if (listener != null) {
                listener.onScreenStateChangeStarted(newState);
            }
        }

        private void onAnimationEnd(final ScreenState newState) {
            // screenState still holds the old state here, so this matches the end of a transition
            // out of full screen.
            if (screenState == ScreenState.EXPANDED_FULLSCREEN) {
                Helper.setViewVisibility(stackSeekbar, View.GONE);
            }
            if (DeviceUtil.isTabletDevice()) {
                stackView.onAttachCustomScrubber(newState == ScreenState.EXPANDED_FULLSCREEN);
                if (isShowingMagDocument()) {
                    stackView.setShowPageText(newState == ScreenState.EXPANDED);
                }
            }
            // Assigned before the TOC hide, listener, button and selection steps so they all see
            // the new state.
            screenState = newState;
            if (screenState == ScreenState.COLLAPSED) {
                hideTOCViews();
            }
            if (listener != null) {
                listener.onScreenStateChangeEnded(screenState);
            }
            updateTOCButtonStates();
            updateTOCSelection();
        }
    }
}
