/*
 * Shows the details of one content item, named by the ContentID intent extra, under a toolbar and
 * a paged set of tabs. There is always a content tab, and a table of contents tab is added when
 * allowAllTabs holds. On each start the activity selects the saved or default tab and loads the
 * content on a background task. onContentLoaded then builds the pager adapter, hands the item to
 * the tab controllers and sends analytics for a fresh launch. The chosen tab and whether ePub data
 * must still be fetched survive recreation through the saved state. disableReloadContentOnStart
 * skips one reload together with its matching stop handling.
 */
package com.mirivio.android.itemdetails;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.mirivio.android.Application;
import com.mirivio.android.OptionsMenuDelegate;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.screens.AppCompatKoboActivity;
import com.mirivio.android.screens.SignInPurchaseDelegate;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.SimplePagerAdapter;
import com.mirivio.android.util.ConnectionUtil;

public class ItemDetailsActivity extends AppCompatKoboActivity {

    /**
     * Tab positions shift by one in the Japan build: the table of contents is index 0 there and 1
     * otherwise.
     */
    public static final int TAB_INDEX_TOC = Application.IS_JAPAN_APP ? 0 : 1;

    public static final int TAB_INDEX_ANNOTATIONS = Application.IS_JAPAN_APP ? 1 : 2;

    /**
     * Evaluates to 0 in either build, since TAB_INDEX_TOC is itself 0 in the Japan build.
     */
    private static final int DEFAULT_TAB =
            Application.IS_JAPAN_APP ? TAB_INDEX_TOC : 0;

    @Bind(R.id.item_details_loading_spinner)
    View mLoadingSpinner;

    @Bind(R.id.item_details_toolbar)
    Toolbar mToolbar;

    @Bind(R.id.item_details_tab_strip)
    PagerSlidingTabStrip mTabStrip;

    @Bind(R.id.item_details_view_pager)
    ViewPager mViewPager;

    /**
     * Null until the first successful load; onPostExecute relies on that to decide whether to show
     * an error dialog, and allowAllTabs needs it to be non-null.
     */
    protected ContentHolderInterface<Content> mContent;
    private String screen, origin;
    private boolean shouldSendAnalytics;

    private TableOfContentsController<Content> mTocController;
    ContentTabController mContentTabController;
    SimplePagerAdapter mViewPagerAdapter;
    /**
     * Cleared by disableReloadContentOnStart for one stop/start cycle; onStart sets it back to
     * true, so the start after that reloads again.
     */
    private boolean mShouldReloadContentOnStart = true;
    /**
     * True on a fresh launch and restored from the saved state otherwise; loadContent keeps it
     * true until a Volume reports valid ePubs.
     */
    private boolean mShouldFetchEPubData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_details_activity);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);

        final String contentId = getIntent().getStringExtra("ContentID");
        mContentTabController = new ContentTabController(this, contentId, mViewPager);

        // A null bundle means a fresh launch, so analytics are sent and ePub data is fetched. On
        // recreation the saved tab index is copied into the intent, where selectTab reads it, and
        // analytics are not sent again.
        if (savedInstanceState == null) {
            shouldSendAnalytics = true;
            mShouldFetchEPubData = true;
        } else {
            shouldSendAnalytics = false;
            getIntent().putExtra("SAVED_TAB_INDEX", savedInstanceState
                    .getInt("SAVED_TAB_INDEX", 0));
            mShouldFetchEPubData = savedInstanceState.getBoolean("SHOULD_FETCH_EPUB_DATA", true);
            mContentTabController.onRestoreInstanceState(savedInstanceState);
        }
        screen = getIntent().getStringExtra("Screen");
        origin = getIntent().getStringExtra("Origin");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Must run after mContent is set, because allowAllTabs reads it; building the contents view
     * also creates mTocController on first use.
     */
    protected SimplePagerAdapter getTabAdapter() {
        return allowAllTabs() ?
                new SimplePagerAdapter(mContentTabController.getView(), createTableOfContentsView()) :
                new SimplePagerAdapter(mContentTabController.getView());
    }

    protected String[] getTabTitles() {
        return new String[] { getString(R.string.item_details), getString(R.string.information_page_contents_tab) };
    }

    void setupTabPagerAndStrip() {
        mViewPager.setAdapter(mViewPagerAdapter);
        mTabStrip.setViewPager(mViewPager);
    }

    // Here the controllers are responsible for their own lifecycle
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mContentTabController != null) {
            // Passes along whether this destroy is part of a configuration change.
            mContentTabController.onDestroyActivity(isChangingConfigurations());
        }

        if (mTocController != null) {
            mTocController.onDestroyActivity();
        }
    }

    // Here the controllers are responsible for their own lifecycle
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped when the reload was disabled, which pairs with onStart then skipping the reload.
        if (mContentTabController != null && mShouldReloadContentOnStart) {
            mContentTabController.onStopActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Normally reselects the tab and reloads on every start; after disableReloadContentOnStart
        // it skips this once and sets the flag back to true.
        if (mShouldReloadContentOnStart) {
            selectTab();
            loadContent();
        } else {
            mShouldReloadContentOnStart = true;
        }

        // Here the controllers are responsible for their own lifecycle
        if (mTocController != null) {
            mTocController.onStartActivity();
        }
    }

    private void selectTab() {
        // Falls back to DEFAULT_TAB when no saved index was put into the intent.
        int startTabIndex = getIntent().getIntExtra("SAVED_TAB_INDEX", DEFAULT_TAB);
        mViewPager.setCurrentItem(startTabIndex, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SAVED_TAB_INDEX", mViewPager.getCurrentItem());
        outState.putBoolean("SHOULD_FETCH_EPUB_DATA", mShouldFetchEPubData);
        mContentTabController.onSaveInstanceState(outState);
    }

    private void loadContent() {
        // createResult runs on a background task and onPostExecute runs afterwards with its value;
        // a null result means loading failed.
        new AsyncResultTask<ContentHolderInterface<Content>>() {
            @Override
            protected ContentHolderInterface<Content> createResult() {
                final String contentId = getIntent().getStringExtra("ContentID");
                ContentHolderInterface result;
                // Try to get the detailed content for the book, fetching ePub data if still needed.
                // If that fails, retry once without fetching ePub data.
                try {
                    // If this throws, a second attempt without ePub data runs only when the flag
                    // is still true at that point, and for a Volume the flag may already have been
                    // updated before the failure. With the flag false, for example, a failure
                    // gives null directly.
                    Content content = contentProvider.getContentWithEPubData(contentId, mShouldFetchEPubData, true);
                    if (content.getType() == ContentType.Volume) {
                        // Keep fetching ePub data until the volume has valid ePubs
                        mShouldFetchEPubData = !((Volume) content).hasValidEPubs();
                    }
                    // Prefers the library item for this content and falls back to the bare content
                    // when there is none.
                    result = SaxLiveContentProvider.getInstance().getLibraryItem(content, true);
                    if (result == null) {
                        result = content;
                    }
                } catch (Exception e) {
                    if (mShouldFetchEPubData) {
                        try {
                            Content content = contentProvider.getContentWithEPubData(contentId, false, true);
                            result = SaxLiveContentProvider.getInstance().getLibraryItem(content, true);
                            if (result == null) {
                                result = content;
                            }
                        } catch (Exception e2) {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(ContentHolderInterface<Content> contentHolder) {
                mLoadingSpinner.setVisibility(View.GONE);

                // A failed load, or a magazine in the Japan build, counts as an error. A dialog
                // appears only if nothing was loaded earlier: a connection-error dialog when
                // offline and a generic message otherwise. If content was already shown, the
                // screen stays as it is.
                if (contentHolder == null || (Application.IS_JAPAN_APP && contentHolder.getContent().getType() == ContentType.Magazine)) {
                    if (mContent == null && !ConnectionUtil.INSTANCE.isConnected()) {
                        DialogFactory.getConnectionErrorDialog(ItemDetailsActivity.this, null, true)
                                .show(ItemDetailsActivity.this);
                    } else if (mContent == null) {
                        DialogFactory
                                .getMessageDialog(ItemDetailsActivity.this, null, getString(R.string.item_details_error_message),
                                        getString(R.string.close_upper), null, true)
                                .show(ItemDetailsActivity.this);
                    }
                } else {
                    onContentLoaded(contentHolder);
                }
            }
        }.submit();
    }

    /**
     * True for a library item when the user is not anonymous, or when BookHelper reports the id as
     * openable; mContent must not be null here.
     */
    boolean allowAllTabs() {
        return (mContent instanceof LibraryItem && !UserProvider.getInstance().isAnonymousUser()) ||
            BookHelper.isOpenable(mContent.getId());
    }

    /**
     * Order matters: mContent is set first because getTabAdapter and allowAllTabs read it, and the
     * adapter must exist before setupTabPagerAndStrip attaches it. selectTab runs again now that
     * the pager has an adapter.
     */
    protected void onContentLoaded(ContentHolderInterface<Content> contentHolder) {
        mContent = contentHolder;
        mViewPagerAdapter = getTabAdapter();
        mViewPagerAdapter.setViewTitles(getTabTitles());

        setupTabPagerAndStrip();
        selectTab();

        // The open animation is turned off when the pager starts on a non-default tab or the item
        // is a magazine.
        if (mViewPager.getCurrentItem() != DEFAULT_TAB || contentHolder.getContent().getType() == ContentType.Magazine) {
            mContentTabController.setShouldPlayAnimationOnOpen(false);
        }

        invalidateOptionsMenu();
        // Only a LibraryItem is passed to the contents controller, which getTabAdapter created
        // through createTableOfContentsView when the same check held; the tab strip is shown only
        // in that case.
        if (contentHolder instanceof LibraryItem) {
            LibraryItem<Content> libraryItem = ((LibraryItem) contentHolder);
            mContentTabController.onContentLoaded(libraryItem);
            if (allowAllTabs()) {
                mTocController.onContentLoaded(libraryItem);
                mTabStrip.setVisibility(View.VISIBLE);
            }
        } else {
            mContentTabController.onContentLoaded(mContent);
        }
        if (shouldSendAnalytics && mContent != null) {
            // Do not send analytics if not loaded
            Analytics.trackLibraryItemDetail(mContent, origin, screen);
        }
    }

    /**
     * Creates the controller lazily, so repeated adapter rebuilds reuse one controller and its
     * view.
     */
    View createTableOfContentsView() {
        if (mTocController == null) {
            mTocController = new TableOfContentsController<>(this);
        }
        return mTocController.getView();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses the publication name for a magazine and the content title otherwise; before any
        // load the title is left unchanged.
        if (mContent != null) {
            String title;
            if (mContent.getContent().getType() == ContentType.Magazine) {
                title = ((Magazine)mContent.getContent()).getPublicationName();
            } else {
                title = mContent.getContent().getTitle();
            }

            setTitle(title);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected OptionsMenuDelegate initOptionsMenuDelegate() {
        return new ItemDetailsActivityOptionsMenuDelegate(this);
    }

    @Override
    public String getTrackingPageName() {
        return AnalyticsConstants.AnalyticPageView.LIBRARY_DETAIL.getUrl();
    }

    public ContentHolderInterface<? extends Content> getContent() {
        return mContent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gives the sign-in/purchase delegate the first chance to handle each result.
        SignInPurchaseDelegate delegate = new SignInPurchaseDelegate(this, null, new SignInPurchaseDelegate.SignInPurchaseDelegateAdapter(this), true);
        if (!delegate.onActivityResult(requestCode, resultCode, data)) {
            // Not a sign-in/purchase activity result, so continue through the chain
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Makes the next onStart skip selecting the tab and reloading, and makes the onStop before it
     * skip the content controller's stop handling.
     */
    void disableReloadContentOnStart() {
        mShouldReloadContentOnStart = false;
    }
}
