/*
 * Builds the home screen: a recently-read strip, which becomes a single large card when it holds
 * exactly one item, then a column of carousels (recommendations, up to three related-reads
 * carousels and a top-50 list), all under a loading overlay that blocks scrolling until content
 * arrives. Broadcasts, first attachment and library-sync results mark data dirty, and
 * updateViewsIfDirty then reloads current reads in the background. Only after those land are
 * carousels created and populated, because the related-reads carousels are keyed to the first
 * three current reads. The inflated layout is cached in a field and reused when the view is
 * recreated, and it is re-laid out on orientation changes.
 */
package com.mirivio.android.screens.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DownloadListenerManager;
import com.garridex.readerlibrary.util.DownloadStatusListener;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.helpers.LocalDataHelper;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.library.EmptyStateBuilder;
import com.mirivio.android.library.sync.LibrarySyncManager;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.sync.components.updates.LibrarySyncEvent;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.screens.BlueFTEActivity;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.sideloading.ImportSideLoadedItemsTask;
import com.mirivio.android.taplytics.TaplyticsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.RxHelper;
import com.mirivio.android.views.AutoSpanGridView;
import com.mirivio.android.views.EmptyStateRecyclerView;
import com.mirivio.android.views.cards.CurrentReadCardViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class NewHomeFragment extends MainNavFragment implements DownloadStatusListener {

    private static final String TAG = NewHomeFragment.class.getSimpleName();

    /**
     * Horizontal list of current reads; the count listener hides it and shows
     * currentReadsSingleStateViewHolder instead when exactly one item is present.
     */
    private EmptyStateRecyclerView currentReadsView;
    private List<Content> merchItems = null;
    /**
     * Filled with exactly three carousels by createCarousels; loadCarousels pairs index i with
     * adapter item i, for i from 0 to 2.
     */
    private List<RelatedReadsCarousel> mRelatedReadsCarousels = new ArrayList<>(3);
    private RecommendationsCarousel mRecommendationsCarousel;
    private Top50Carousel mTop50Carousel;
    /**
     * Both dirty flags are set by the receiver and by first attachment, and are cleared at the
     * start of the load that consumes them.
     */
    private boolean areRecentReadsDirty = false;
    private boolean areRecommendationsDirty = false;
    private View loadingView;
    private ViewGroup mCarouselContainer;
    private View mStoreBanner;
    /**
     * Returned by the scroll view's touch listener, so touches are consumed while true; it becomes
     * false only after the overlay's fade-out ends or is cancelled.
     */
    private boolean isLoading = true;
    /**
     * Written in onPause and compared in onCreateView; -1 until the first pause, so a cached
     * layout is re-laid out only if the orientation differs from what it was when the fragment was
     * last paused.
     */
    private int previousOrientation = -1;
    /**
     * Gate for updateLoadingScreen: until this is true, neither the overlay slide nor the fade
     * runs, so the overlay stays up.
     */
    boolean areCurrentReadsLoaded = false;
    private FrameLayout layout;
    /**
     * Passed to every carousel in turn while populating or refiltering, so carousels later in the
     * order see what earlier ones recorded in it.
     */
    private CarouselContentsFilter mCarouselContentsFilter;
    private SubscriptionFooterHandler mSubscriptionFooterHandler;
    private View mScrollView;
    private CurrentReadsAdapter currentReadsAdapter;
    /**
     * Non-null once populateCurrentRead has built the single-item card and added it to
     * currentReadsContainer.
     */
    private CurrentReadCardViewHolder currentReadsSingleStateViewHolder;
    private ViewGroup currentReadsContainer;
    private View currentReadsHeader;
    /**
     * Holds the active library-sync subscription; replaced on resume and on manual refresh, and
     * unsubscribed on pause.
     */
    private Subscription mLibrarySyncSubscription;
    private final Action1<LibrarySyncEvent<?>> mLibrarySyncListener = new NewHomeLibrarySyncListener(this);

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateViews = true;

            // Profile-loaded broadcasts are ignored unless they carry the loyalty-type-changed
            // extra set to true; every other listed action updates the views.
            if(UserProvider.LOADED_USER_PROFILE.equals(action)
                    && !intent.getBooleanExtra("LOYALTY_TYPE_CHANGED_INTENT_PARAM", false)) {
                updateViews = false;
            }

            if(updateViews) {
                // Clearing local data puts the screen back into its initial loading state: the
                // overlay returns to top margin 0, fully opaque and visible, so the next load can
                // slide and fade it again.
                if(LocalDataHelper.CLEAR_LOCAL_DATA_ACTION.equals(action)) {
                    if(merchItems != null) {
                        merchItems.clear();
                    }
                    isLoading = true;
                    areCurrentReadsLoaded = false;
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)loadingView.getLayoutParams();
                    layoutParams.topMargin = 0;
                    loadingView.setLayoutParams(layoutParams);
                    loadingView.setAlpha(1);
                    loadingView.setVisibility(View.VISIBLE);
                }


                // Only the recommendations action marks just the carousels; every other action
                // marks recent reads, which through updateViewsIfDirty reloads current reads and
                // then the carousels.
                if("com.mirivio.android.tw.RecommendationsChangedAction".equals(action)) {
                    areRecommendationsDirty = true;
                } else {
                    areRecentReadsDirty = true;
                }

                // Reload immediately only while attached and while the hosting activity is
                // displayed; otherwise the flags stay set and onResume applies them.
                if(isAdded() && getKoboActivity().isCurrentlyDisplayed()) {
                    updateViewsIfDirty();
                }

                // A subscription-status change also rebuilds the footer, in addition to the reload
                // above.
                if("KOBO_SUBSCRIPTION_STATUS_CHANGED".equals(action)) {
                    setupSubscriptionFooter();
                }
            }
        }
    };

    /**
     * On the first call this inflates and wires the whole layout. The store banner is set up
     * before setupCurrentReads because the empty-state listener toggles mStoreBanner. Later calls
     * return the same cached view tree.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(layout == null) {
            layout = (FrameLayout)inflater.inflate(R.layout.new_home_layout, container, false);
            mScrollView = layout.findViewById(R.id.home_scroll_view);
            // Returning true consumes the touch, so the user cannot scroll the partly built page
            // while the overlay is showing.
            mScrollView.setOnTouchListener((v, event) -> {
                    //Block touch events while loading
                    return isLoading;
            });
            loadingView = layout.findViewById(R.id.home_loading_view);

            setupStoreBanner();

            mCarouselContainer = (ViewGroup) layout.findViewById(R.id.carousel_container);
            setupLoading(layout);
            setupCurrentReads();
            setupSubscriptionFooter();
        } else if(previousOrientation != getResources().getConfiguration().orientation) {
            reloadOnConfigurationChanged();
        }

        return layout;
    }

    /**
     * Compound drawables come back as left, top, right and bottom, so index 1 is the top drawable;
     * the layout is expected to supply an AnimationDrawable there, which is started here.
     */
    private void setupLoading(View layout) {
        TextView loadingAnim = (TextView) layout.findViewById(R.id.home_loading_animation);
        ((AnimationDrawable)loadingAnim.getCompoundDrawables()[1]).start();
    }

    /**
     * Guarded because this also runs from the broadcast receiver, when the fragment may be
     * detached. The handler is created once, and every call releases it and then runs handleFooter
     * again.
     */
    private void setupSubscriptionFooter() {
        Activity activity = getActivity();
        if(activity != null && isAdded()) {
            if (mSubscriptionFooterHandler == null) {
                mSubscriptionFooterHandler = new SubscriptionFooterHandler(activity, layout, mScrollView);
            }

            mSubscriptionFooterHandler.release();
            mSubscriptionFooterHandler.handleFooter();
        }
    }

    /**
     * A buttonStringId of -1 means the header has no button, so the button is set to GONE and the
     * listener is ignored; current reads passes -1 with a null listener.
     */
    private View setHeaderText(int headerId, int titleStringId, int buttonStringId,
            View.OnClickListener clickListener) {
        View header = layout.findViewById(headerId);
        TextView title = (TextView) header.findViewById(R.id.title);
        title.setText(titleStringId);
        TextView button = (TextView) header.findViewById(R.id.button);
        if (buttonStringId != -1) {
            button.setText(buttonStringId);
            button.setOnClickListener(clickListener);
        } else {
            button.setVisibility(View.GONE);
        }
        return header;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with removeDownloadStatusListener in onDestroy.
        DownloadListenerManager.getInstance().addDownloadStatusListener(this);

        // The adapter is null only on the first attachment; marking both flags dirty makes the
        // onResume that follows load everything.
        if(currentReadsAdapter == null) {
            currentReadsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            currentReadsAdapter = new CurrentReadsAdapter(getActivity());
            currentReadsView.setAdapter(currentReadsAdapter);
            areRecommendationsDirty = true;
            areRecentReadsDirty = true;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirivio.android.tw.BookProgressChanged");
        filter.addAction(SaxLiveContentProvider.VOLUME_REMOVED_FROM_LIBRARY_ACTION);
        filter.addAction(ImportSideLoadedItemsTask.VOLUMES_IMPORTED_ACTION);
        filter.addAction("com.mirivio.android.tw.BookAddedToLibrary");
        filter.addAction("com.mirivio.android.tw.currentReadChangedAction");
        filter.addAction("com.mirivio.android.tw.BookClosed");
        filter.addAction("com.mirivio.android.tw.RecommendationsChangedAction");
        filter.addAction("com.mirivio.android.tw.DateLastReadChanged");
        filter.addAction(UserProvider.LOADED_USER_PROFILE);
        filter.addAction(LocalDataHelper.CLEAR_LOCAL_DATA_ACTION);
        filter.addAction("KOBO_SUBSCRIPTION_STATUS_CHANGED");
        // Unregistered in onDestroy via Helper.unregisterBroadcastReceivers.
        Helper.registerBroadcastReciever(getActivity(), receiver, filter);

        showFteIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any earlier sync subscription is dropped first so only one listener receives events;
        // onBackpressureBuffer queues events if the listener falls behind.
        RxHelper.unsubscribe(mLibrarySyncSubscription);
        mLibrarySyncSubscription = LibrarySyncManager.INSTANCE.doLibrarySyncIfNeeded()
                .onBackpressureBuffer()
                .compose(RxHelper.getAsyncToUiTransformer())
                .subscribe(mLibrarySyncListener, RxHelper.errorAction(TAG, "Error doing library sync"));
        // Applies any changes flagged while the fragment was not resumed.
        updateViewsIfDirty();
    }

    private void updateViewsIfDirty() {
        // Either flag triggers the full chain: current reads first, then the carousels that depend
        // on them.
        if(areRecentReadsDirty || areRecommendationsDirty) {
            loadCurrentReadsAndCarousels();
        } else if(areRecommendationsDirty) {
            loadCarousels();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DownloadListenerManager.getInstance().removeDownloadStatusListener(this);
        Helper.unregisterBroadcastReceivers(getActivity(), receiver);

        if (mSubscriptionFooterHandler != null) {
            mSubscriptionFooterHandler.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recorded so onCreateView can tell whether the cached layout now faces another
        // orientation.
        previousOrientation = getResources().getConfiguration().orientation;
        RxHelper.unsubscribe(mLibrarySyncSubscription);
    }

    /**
     * The flag is cleared before the asynchronous load starts, so a broadcast arriving mid-load
     * sets it again and causes another reload rather than being lost.
     */
    void loadCurrentReadsAndCarousels() {
        areRecentReadsDirty = false;
        new CurrentReadsLoader(this).submit();
    }

    /**
     * Static and holding only a weak reference, so a pending load does not keep a destroyed
     * fragment alive; results are dropped if the fragment is gone or detached.
     */
    private static final class CurrentReadsLoader extends AsyncResultTask<NewLibraryHelper.CurrentReadsInfo> {
        private final WeakReference<NewHomeFragment> fragmentRef;

        private CurrentReadsLoader(NewHomeFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected NewLibraryHelper.CurrentReadsInfo createResult() {
            return NewLibraryHelper.getCurrentReadsListContents(true);
        }

        @Override
        protected void onPostExecute(NewLibraryHelper.CurrentReadsInfo currentReads) {
            NewHomeFragment fragment = fragmentRef.get();
            if(fragment != null && fragment.isAdded()) {
                fragment.currentReadsAdapter.setReadingTimeRemaining(currentReads.currentReadsRemainingTimes);
                fragment.currentReadsAdapter.setDecayedReads(currentReads.decayedReadIds);
                fragment.currentReadsAdapter.setItems(currentReads.currentReads, true);
                // Treated as loaded when there is at least one read, a library sync has succeeded,
                // or the device is offline. For example, with 0 reads, no completed sync and a
                // live connection, the value is false and the overlay stays until a later load
                // after a sync.
                fragment.areCurrentReadsLoaded = currentReads.getCount() != 0
                        || SettingsHelper.getInstance().hasCompletedSuccessfulLibrarySync()
                        || !ConnectionUtil.INSTANCE.isConnected();
                // Slides the overlay down to the store banner now that current reads are shown, if
                // they count as loaded.
                fragment.updateLoadingScreen(false);
                fragment.createCarousels(); //Create carousels only once current reads have been loaded
                fragment.loadCarousels();
            }
        }
    }

    /**
     * A fresh filter is made on every load, but the carousel objects are created only once,
     * guarded by the recommendations carousel being null, so the related-reads list holds exactly
     * three entries.
     */
    private void createCarousels() {
        mCarouselContentsFilter = new UniqueRelatedReadsFilter();
        if(mRecommendationsCarousel == null) {
            mRecommendationsCarousel = new RecommendationsCarousel(getActivity(), mCarouselContainer);
            mTop50Carousel = new Top50Carousel(getActivity(), mCarouselContainer);
            for(int i = 0; i < 3; ++i) {
                mRelatedReadsCarousels.add(new RelatedReadsCarousel(getActivity(), mCarouselContainer));
            }
        }
    }

    /**
     * Builds the population order: recommendations, one related-reads carousel for each of the
     * first three current reads whose origin can supply related items, then top-50. For example,
     * with two reads where the second origin cannot, the order is [recommendations, related 0,
     * top-50], and related 1 and 2 are hidden.
     */
    private void loadCarousels() {
        areRecommendationsDirty = false;
        List<HeaderCarousel> headerCarousels = new ArrayList<>();
        headerCarousels.add(mRecommendationsCarousel);
        for(int i = 0; i < 3; ++i) {
            RelatedReadsCarousel relatedReadsCarousel = mRelatedReadsCarousels.get(i);
            if(i < currentReadsAdapter.getItemCount()) {
                Content content = currentReadsAdapter.get(i).getContent();
                if(content.getContentOrigin().canGetRelatedReadingItems() ){
                        relatedReadsCarousel.setRelatedToContent(content);
                    headerCarousels.add(relatedReadsCarousel);
                } else {
                    relatedReadsCarousel.hide();
                }
            } else {
                relatedReadsCarousel.hide();
            }
        }
        headerCarousels.add(mTop50Carousel);

        new BaseAsyncTask<HeaderCarousel, HeaderCarousel, Void>() {

            // Set when recommendations cannot show. Because recommendations is always first in the
            // array, this is known before top-50 is published.
            private boolean shouldShowTop50OnTop = false;

            @Override
            protected Void doInBackground(HeaderCarousel... carousels) {
                // Carousels are populated one after another with the shared filter, and each is
                // published right away so it appears as soon as it is ready.
                for(HeaderCarousel carousel : carousels) {
                    carousel.populateContent(mCarouselContentsFilter);
                    publishProgress(carousel);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(HeaderCarousel... values) {
                HeaderCarousel carousel = values[0];
                View carouselView = carousel.getRootView();
                if(carousel instanceof RecommendationsCarousel && !carousel.canShow()){
                    shouldShowTop50OnTop = true;
                }

                // On first attachment, top-50 goes to index 0 when recommendations are empty and
                // is appended otherwise.
                if(carouselView.getParent() == null) {
                    if(carousel instanceof Top50Carousel && shouldShowTop50OnTop) {
                        mCarouselContainer.addView(carouselView,0);
                    } else {
                        mCarouselContainer.addView(carouselView);
                    }
                } else if(carousel instanceof Top50Carousel && !shouldShowTop50OnTop &&
                        mCarouselContainer.indexOfChild(carouselView) == 0) {
                    mCarouselContainer.removeView(carouselView);
                    mCarouselContainer.addView(carouselView);
                }

                if(carousel.canShow()) {
                    carousel.show();
                } else {
                    carousel.hide();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs after every carousel has been published, so the fade only starts once the
                // whole page is built.
                updateLoadingScreen(true);
            }
        }.submit(headerCarousels.toArray(new HeaderCarousel[headerCarousels.size()]));
    }

    /**
     * With false, the overlay's top margin is animated from its current value to the store
     * banner's y, for example from 0 to 600 px, uncovering current reads while still covering the
     * carousels. With true, it fades to alpha 0, then is set to GONE and touches are released.
     */
    void updateLoadingScreen(boolean hide) {
        if(loadingView != null && areCurrentReadsLoaded) {
            if(hide) {
                loadingView.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // Cancellation also resets, so an interrupted fade cannot leave isLoading
                        // true and the page blocked.
                        reset();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        reset();
                    }

                    private void reset() {
                        loadingView.setVisibility(View.GONE);
                        isLoading = false;
                    }
                });
            } else {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)loadingView.getLayoutParams();
                ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutParams.topMargin, (int)mStoreBanner.getY());
                valueAnimator.addUpdateListener(animation -> {
                        // Each frame writes the animated margin into the same params object and
                        // reapplies it so the layout updates.
                        layoutParams.topMargin = (Integer)animation.getAnimatedValue();
                        loadingView.setLayoutParams(layoutParams);
                        loadingView.invalidate();
                });
                valueAnimator.start();
            }
        }
    }

    private void showFteIfNeeded() {
        // Shown only when the build flag is set and the stored preference says it has not been
        // shown yet.
        if(Application.IS_JAPAN_APP && !SettingsProvider.BooleanPrefs.SETTINGS_HAS_SHOWN_NEW_HOME_FTE.get()) {
            UIHelper.INSTANCE.showBlueFTE(this, BlueFTEActivity.BlueFteType.NEW_HOME_FRAGMENT);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.home_page_menu, menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadOnConfigurationChanged();
    }

    /**
     * Dimensions differ per configuration, so heights and paddings are re-read, the empty state is
     * rebuilt, carousel contents are refiltered, and the carousels and single card are
     * re-inflated.
     */
    private void reloadOnConfigurationChanged() {
        setCurrentReadsEmptyState();

        currentReadsView.getLayoutParams().height =
                getResources().getDimensionPixelSize(R.dimen.new_home_current_reads_height);
        int horizontalPadding = getResources().getDimensionPixelSize(
                R.dimen.new_home_main_horizontal_padding);
        currentReadsHeader.setPadding(horizontalPadding, currentReadsHeader.getPaddingTop(),
                horizontalPadding, currentReadsHeader.getPaddingBottom());
        currentReadsView.setPadding(horizontalPadding, currentReadsView.getPaddingTop(),
                horizontalPadding, currentReadsView.getPaddingBottom());

        // Carousels are null before the first load completes; refilterCarouselsContents removes
        // those nulls from this list before it is walked.
        List<HeaderCarousel> itemsToUpdate = new ArrayList<>();
        itemsToUpdate.add(mRecommendationsCarousel);
        itemsToUpdate.addAll(mRelatedReadsCarousels);
        itemsToUpdate.add(mTop50Carousel);
        refilterCarouselsContents(itemsToUpdate);
        // Each container child is matched to its carousel and replaced by a freshly inflated view
        // at the same index j, which keeps the current order, including where top-50 sits.
        for(int j = 0; j < mCarouselContainer.getChildCount(); ++j) {
            View currentChildView = mCarouselContainer.getChildAt(j);
            for (int i = 0; i < itemsToUpdate.size(); ++i) {
                HeaderCarousel carousel = itemsToUpdate.get(i);
                // Rather than update those category views in place, it's easier to just remove then update
                if (carousel.getRootView() == currentChildView) {
                    mCarouselContainer.removeView(currentChildView);
                    carousel.inflate(mCarouselContainer);
                    mCarouselContainer.addView(carousel.getRootView(), j);
                    if (carousel.canShow()) {
                        carousel.show();
                    } else {
                        carousel.hide();
                    }
                }
            }
        }

        // The single card is rebuilt from scratch but keeps its previous visibility; nulling the
        // holder first makes populateCurrentRead build a new one instead of updating the old view.
        if(currentReadsSingleStateViewHolder != null && !currentReadsAdapter.isEmpty()) {
            // currentReadsSingleStateViewHolder will be null if there are multiple reads currently and the user closes one
            int visibility = currentReadsSingleStateViewHolder.getView().getVisibility();
            currentReadsContainer.removeView( currentReadsSingleStateViewHolder.getView());
            currentReadsSingleStateViewHolder = null;
            populateCurrentRead();
            currentReadsSingleStateViewHolder.getView().setVisibility(visibility);
        }
        // Detaching and reattaching the adapter and a new layout manager makes the list rebuild
        // its item views using the new dimensions.
        currentReadsView.setAdapter(null);
        currentReadsView.setLayoutManager(null);
        currentReadsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        currentReadsView.setAdapter(currentReadsAdapter);

        setupSubscriptionFooter();
    }

    /**
     * Resets the existing filter, or creates one if none exists, then applies it to each carousel
     * in list order. Null entries are removed from the caller's list through the iterator, so the
     * caller sees the pruned list.
     */
    private void refilterCarouselsContents(List<HeaderCarousel> carousels) {
        if(mCarouselContentsFilter != null) {
            mCarouselContentsFilter.reset();
        } else {
            mCarouselContentsFilter = new UniqueRelatedReadsFilter();
        }

        for(Iterator<HeaderCarousel> i = carousels.iterator(); i.hasNext();) {
            HeaderCarousel carousel = i.next();
            if(carousel == null) {
                i.remove();
                continue;
            }
            carousel.filterContents(mCarouselContentsFilter);
        }
    }

    private void setupCurrentReads() {
        currentReadsContainer = (ViewGroup) layout.findViewById(R.id.current_reads_container);
        currentReadsView = (EmptyStateRecyclerView) layout.findViewById(R.id.current_reads);
        currentReadsHeader = setHeaderText(R.id.current_reads_header,
                R.string.recently_read, -1, null);
        // When empty, the header button is INVISIBLE and the empty state is rebuilt, which also
        // decides whether the banner shows; when not empty, the button is GONE and the store
        // banner is shown.
        currentReadsView.setEmptyStateListener(empty -> {
            currentReadsHeader.findViewById(R.id.button).setVisibility(
                    empty ? View.INVISIBLE : View.GONE);

            if (empty) {
                setCurrentReadsEmptyState();
            } else {
                mStoreBanner.setVisibility(View.VISIBLE);
            }
        });

        currentReadsView.setCountChangeListener(count -> {
            // Exactly one read is shown as the large single card in place of the list; any other
            // count, including 0, shows the list and hides the card if it exists.
            if (count == 1) {
                populateCurrentRead();
                currentReadsSingleStateViewHolder.getView().setVisibility(View.VISIBLE);
                currentReadsView.setVisibility(View.GONE);
            } else {
                if(currentReadsSingleStateViewHolder != null) {
                    currentReadsSingleStateViewHolder.getView().setVisibility(View.GONE);
                }
                currentReadsView.setVisibility(View.VISIBLE);
            }
        });

        AutoSpanGridView.PaddingItemDecoration paddingItemDecoration =
                new AutoSpanGridView.PaddingItemDecoration();
        int itemPadding = getResources().getDimensionPixelSize(R.dimen.new_home_current_read_gap);
        paddingItemDecoration.setPadding(0, itemPadding, 0, 0);
        currentReadsView.addItemDecoration(paddingItemDecoration);
    }

    /**
     * The old empty view is cleared first. The background step checks whether the library is empty
     * and, when a credit offer is possible, loads the profile synchronously, because
     * canShowCreditOffer reads profile data.
     */
    private void setCurrentReadsEmptyState() {
        currentReadsView.setEmptyStateView(null);

        new StatelessAsyncTask() {

            private boolean isLibraryEmpty;

            @Override
            protected void doTask() {
                isLibraryEmpty = SaxLiveContentProvider.getInstance().isLibraryEmpty();
                if (canShowCreditOffer() && !UserProvider.getInstance().hasLoadedProfile()) {
                    UserProvider.getInstance().loadProfileSynchronously(true);
                }
            }

            @Override
            protected void onPostExecute() {
                LinearLayout emptyStateContainer = (LinearLayout) layout.findViewById(R.id.empty_state);
                EmptyStateBuilder emptyStateBuilder =
                        new EmptyStateBuilder(emptyStateContainer);
                emptyStateBuilder.setEmptyStateImage(R.drawable.empty_state_book_icon);

                // Empty library: credit-offer text when the offer is allowed and an amount is set,
                // else empty-library text, both with a button to the store and the banner hidden.
                // Non-empty library: a button to the library and the banner shown. Magazine
                // support picks the text variant.
                if (isLibraryEmpty) {
                    String amount = TaplyticsHelper.getCreditOfferAmount();
                    Context ctx = getActivity();
                    // Stops here if the fragment was detached while the background step ran.
                    if (ctx == null) {
                        return;
                    }
                    String title;
                    int tip;
                    int buttonText;
                    if (canShowCreditOffer() && !TextUtils.isEmpty(amount)) {
                        title = ctx.getString(
                                R.string.current_reads_empty_state_title_credit_offer, amount);
                        tip = R.string.current_reads_empty_state_subtitle_credit_offer;
                        buttonText = TagsProvider.shouldHaveMagazines()
                                ? R.string.current_reads_empty_state_button_credit_offer :
                                R.string.current_reads_empty_state_button_credit_offer_no_mags;
                    } else {
                        title = ctx.getString(R.string.current_reads_empty_state_title_empty_library);
                        tip = R.string.current_reads_empty_state_subtitle_empty_library;
                        buttonText = TagsProvider.shouldHaveMagazines()
                                ? R.string.current_reads_empty_state_button_empty_library :
                                R.string.current_reads_empty_state_button_empty_library_no_mags;
                    }
                    emptyStateBuilder.setTitleText(title).setTipText(tip);
                    View.OnClickListener goToStoreClick = v -> {
                        NavigationHelper.INSTANCE.goToStore(getActivity());
                        Analytics.trackEventWithSessionAndOrigin(AnalyticsConstants.AnalyticEvent.GO_TO_STORE,
                                AnalyticsConstants.Origin.CurrentReads, getTrackingEvent().getUrl());
                    };
                    emptyStateBuilder.setEmptyButton(buttonText, goToStoreClick);
                    mStoreBanner.setVisibility(View.GONE);
                } else {
                    View.OnClickListener goToLibrary = v -> {
                                NavigationHelper.INSTANCE.goToLibrary(getActivity());
                            };
                    emptyStateBuilder.setTitleText(
                            R.string.current_reads_empty_state_title_non_empty_library)
                            .setTipText(TagsProvider.shouldHaveMagazines() ?
                                    R.string.current_reads_empty_state_subtitle_non_empty_library :
                                    R.string.current_reads_empty_state_subtitle_non_empty_library_no_mag)
                            .setEmptyButton(R.string.current_reads_empty_state_button_non_empty_library,
                                            goToLibrary);
                    mStoreBanner.setVisibility(View.VISIBLE);
                }

                currentReadsView.setEmptyStateView(emptyStateContainer);
            }

            // isLibraryEmpty is assigned before this is first called in doTask, so it reflects the
            // current check. The offer needs an allowed app or region, a non-child user, an empty
            // library and the offer switch enabled.
            private boolean canShowCreditOffer() {
                boolean allowedAffiliate = false;

                if (Application.IS_GLOBAL_APP || (Application.IS_FNAC_APP && Application.isFnacSamsung() &&
                                UserProvider.getInstance().isGeoFrance())) {
                    allowedAffiliate = true;
                }

                return allowedAffiliate
                        && !UserProvider.getInstance().isUserChild()
                        && isLibraryEmpty
                        && TaplyticsHelper.shouldShowCreditOffer();
            }
        }.submit();
    }

    /**
     * Builds the card for adapter position 0 and adds it to the container once; later calls update
     * that same view in place.
     */
    private void populateCurrentRead() {
        if(currentReadsSingleStateViewHolder == null) {
            currentReadsSingleStateViewHolder = currentReadsAdapter.buildSingleItemViewHolder(currentReadsContainer, 0);
            currentReadsContainer.addView(currentReadsSingleStateViewHolder.getView());
        } else {
            currentReadsAdapter.updateSingleItemView(currentReadsSingleStateViewHolder, 0);
        }
    }

    private void setupStoreBanner() {
        TextView browseStore = (TextView) layout.findViewById(R.id.store_banner_button);
        browseStore.setText(R.string.browse_store);

        mStoreBanner = layout.findViewById(R.id.store_banner);
        // The banner opens the store and logs the event with the store-banner origin.
        mStoreBanner.setOnClickListener(v -> {
            NavigationHelper.INSTANCE.goToStore(getActivity());
            Analytics.trackEventWithSessionAndOrigin(AnalyticsConstants.AnalyticEvent.GO_TO_STORE,
                    AnalyticsConstants.Origin.StoreBanner, getTrackingEvent().getUrl());
        });
    }

    @Override
    public String getTitle() {
        return Application.getContext().getString(R.string.homepage_dropdown_home);
    }

    @Override
    public AnalyticsConstants.AnalyticPageView getTrackingEvent() {
        return AnalyticsConstants.AnalyticPageView.HOME;
    }

    /**
     * The base class gets the first chance. Refresh logs a manual sync with the time since the
     * previous sync, then replaces the sync subscription with the variant that shows an error
     * toast. Other ids return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.refresh_library_menu_item:
                    Analytics.trackManualSync(AnalyticsConstants.Origin.Menu,
                            LibrarySyncManager.INSTANCE.getTimeSincePrevSync(), getTrackingEvent().getUrl());
                    RxHelper.unsubscribe(mLibrarySyncSubscription);
                    mLibrarySyncSubscription = LibrarySyncManager.INSTANCE.doLibrarySyncWithErrorToast()
                            .onBackpressureBuffer()
                            .compose(RxHelper.getAsyncToUiTransformer())
                            .subscribe(mLibrarySyncListener, RxHelper.errorAction(TAG, "Error doing library sync"));

                    break;
                default:
                    handled = false;
            }
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Refresh is hidden for anonymous users and disabled while a sync is running.
        boolean isAnonymous = UserProvider.getInstance().isAnonymousUser();
        menu.findItem(R.id.refresh_library_menu_item).setVisible(!isAnonymous);
        menu.findItem(R.id.refresh_library_menu_item).setEnabled(!isAnonymous && !isUpdating());
    }

    /**
     * Returns whether a synchronization is in progress
     * @return true if a synchronization is in progress; false otherwise
     */
    boolean isUpdating() {
        return LibrarySyncManager.INSTANCE.isSyncInProgress();
    }

    @Override
    public void onOpenableChanged(String volumeID, boolean isOpenable) {}

    /**
     * Only the waiting-for-connection status is acted on; all other statuses are ignored here.
     */
    @Override
    public void  onStatusChanged(String volumeID, DownloadStatus status, DownloadProgress progress) {
        if(status == DownloadStatus.WAITING_FOR_CONNECTION) {
            showConnectionErrorDialog();
        }
    }
}
