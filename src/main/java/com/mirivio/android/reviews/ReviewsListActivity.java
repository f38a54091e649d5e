/*
 * Shows the reviews for one volume as a pull-to-refresh list with a write-review button and a sort
 * menu. onCreate reads the volume ID, any existing user review, a review total and a fetch-remote
 * flag from the launching intent, then calls loadReviewsForVolume. That method gets the list on a
 * background task and, back on the UI thread, fills the adapter, header, empty state and title.
 * Review posted/deleted broadcasts, pull-to-refresh and sort changes all reload through the same
 * shared fields volumeID, reviewSort, userReview and reviewCount. The adapter and scroll helper
 * are created by the first completed load, so a sort picked before then has nothing to update.
 */
package com.mirivio.android.reviews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.common.collect.HashBiMap;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Review;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.itemdetails.AbstractContentFadeInActivity;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.api.onestore.enums.ReviewSort;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.views.AutoSpanGridView;
import com.mirivio.android.views.EmptyStateRecyclerView;
import com.mirivio.android.views.list.ListDropShadowTopNavHelper;

public class ReviewsListActivity extends AbstractContentFadeInActivity {

    private ReviewsListAdapter adapter;
    private FloatingActionButton writeReviewButton;
    private EmptyStateRecyclerView recyclerView;
    private TextView emptyStateView;
    private SwipeRefreshLayout pullToRefreshLayout;
    private ReviewSort reviewSort;
    private View spinner;
    private String volumeID;
    private Review userReview;
    /**
     * Starts as the total passed in the intent, then is replaced by the number of reviews actually
     * loaded; the scroll helper reads it as the list size.
     */
    private int reviewCount;
    private ListDropShadowTopNavHelper scrollListener;

    /**
     * Only the posted and deleted actions are handled. A post stores the review carried in the
     * intent and a delete clears it. Either one then reloads from the local store (fetchLocal
     * true) without re-fetching the user review, so the button's visibility is left as it was.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mirivio.android.tw.ReviewPostedAction".equals(action)
                    || "com.mirivio.android.tw.ReviewDeletedAction".equals(action)) {
                if ("com.mirivio.android.tw.ReviewPostedAction".equals(action)) {
                    userReview = (Review) intent.getSerializableExtra("MY_REVIEW_KEY");
                } else {
                    userReview = null;
                }
                loadReviewsForVolume(true, false);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.review_list_page_layout;
    }

    /**
     * Links the four sort rows of the menu to their sort orders. Because it is a bimap,
     * onPrepareOptionsMenu can also go the other way, from the stored order to the menu ID. Each
     * order must map to a single ID, since HashBiMap rejects a value that is already bound to
     * another key.
     */
    private static HashBiMap<Integer, ReviewSort> menuIdToSortType = HashBiMap.create(4);

    static {
        menuIdToSortType.put(R.id.list_reviews_most_helpful_row, ReviewSort.MOST_LIKES);
        menuIdToSortType.put(R.id.list_reviews_most_recent_row, ReviewSort.MOST_RECENT);
        menuIdToSortType.put(R.id.list_reviews_highest_rated_row, ReviewSort.BEST_RATINGS);
        menuIdToSortType.put(R.id.list_reviews_lowest_rated_row, ReviewSort.WORST_RATING);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        volumeID = getIntent().getStringExtra("ContentID");
        userReview = (Review)getIntent().getSerializableExtra("MY_REVIEW_KEY");
        reviewCount = getIntent().getIntExtra("EXTRA_TOTAL_REVIEWS", 0);
        // Defaults to false, and the first load passes !fetchRemote as fetchLocal, so unless the
        // caller asks, the page opens with saved reviews only.
        boolean fetchRemote = getIntent().getBooleanExtra("EXTRA_FETCH_REMOTE", false);

        super.onCreate(savedInstanceState);

        Toolbar toolbar = ButterKnife.findById(this, R.id.all_reviews_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.reviews_title_none);

        writeReviewButton = ButterKnife.findById(this, R.id.write_review_fab);
        // Reads userReview when clicked rather than when the listener is built, so a review loaded
        // or changed later is the one passed to the editor.
        writeReviewButton.setOnClickListener( view -> ReviewHelper.INSTANCE.startWriteReview(ReviewsListActivity.this, volumeID, getUserReview(), false));

        recyclerView = ButterKnife.findById(ReviewsListActivity.this, R.id.reviews_recylcer_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        final int bottomItemPadding = getResources().getDimensionPixelSize(R.dimen.ratings_list_bottom_item_padding);
        // Only the last adapter position gets the extra bottom padding and every other row has
        // none. For example, with 10 items only position 9 gets bottomItemPadding.
        AutoSpanGridView.PaddingItemDecoration paddingItemDecoration = new AutoSpanGridView.PaddingItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
                if (itemPosition == state.getItemCount() - 1) {
                    outRect.bottom = bottomItemPadding;
                } else {
                    outRect.bottom = 0;
                }
            }
        };
        paddingItemDecoration.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.raintgs_list_item_padding), 0);
        recyclerView.addItemDecoration(paddingItemDecoration);
        emptyStateView = (TextView)findViewById(R.id.emptystate);
        // The empty-state message differs depending on whether review actions are allowed.
        emptyStateView.setText(ReviewHelper.INSTANCE.allowReviewAction() ? R.string.reviews_list_empty_state_text : R.string.reviews_list_empty_state_anonymous_text);

        pullToRefreshLayout = ButterKnife.findById(this, R.id.pull_to_refresh_layout);
        pullToRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // A refresh always tries the server first (fetchLocal false) and re-fetches the user
        // review when allowed. When offline, the spinner is stopped at once and an error is shown,
        // while the load still runs and falls back to saved reviews.
        pullToRefreshLayout.setOnRefreshListener( () -> {
                    loadReviewsForVolume(false, ReviewHelper.INSTANCE.allowReviewAction());
                    if (!LiveContentRepository.getInstance().isConnected()) {
                        pullToRefreshLayout.setRefreshing(false);
                        DialogFactory.getErrorDialog(ReviewsListActivity.this, getString(R.string.rate_review_no_internet_connection)).show(ReviewsListActivity.this);
                    }
                });
        // Show the toolbar shadow view on pre-Lollipop devices
        if (!DeviceFactory.INSTANCE.isLollipopOrLater()) {
            findViewById(R.id.toolbar_shadow).setVisibility(View.VISIBLE);
        }
        spinner = findViewById(R.id.review_list_page_spinner);
        spinner.setVisibility(View.VISIBLE);
        // Must be set before the first load, because the background task reads reviewSort.
        reviewSort = mSettingsHelper.getSortOrderReviewsList();
        // With no review in the intent, the user review is fetched after the list when allowed.
        // With one, the fetch is skipped and the button is shown right away.
        if(userReview == null) {
            loadReviewsForVolume(!fetchRemote, ReviewHelper.INSTANCE.allowReviewAction());
        } else {
            loadReviewsForVolume(!fetchRemote, false);
            setReviewButtonVisible(true);
        }

        if (!LiveContentRepository.getInstance().isConnected()) {
            DialogFactory.getErrorDialog(ReviewsListActivity.this, getString(R.string.rate_review_no_internet_connection)).show(ReviewsListActivity.this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mirivio.android.tw.ReviewPostedAction");
        filter.addAction("com.mirivio.android.tw.ReviewDeletedAction");
        // Paired with the unregister call in onDestroy.
        registerBroadcastReciever(receiver, filter);
    }

    /**
     * Each row fades in while sliding up from one own height below to its place over 200 ms. The
     * 0.5 delay starts each following row half a duration (100 ms) after the previous one.
     */
    private LayoutAnimationController createReviewEntryAnimation() {
        final AnimationSet set = new AnimationSet(true);

        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        set.addAnimation(animation);

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.00f);
        animation.setDuration(200);
        set.addAnimation(animation);

        return new LayoutAnimationController(set, 0.5f);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers(receiver);
    }

    protected Review getUserReview() {
        return userReview;
    }

    /**
     * Hides the button while fetching, then stores the result, which may be null, and shows the
     * button again.
     */
    protected void loadUserReviewForVolume() {
        setReviewButtonVisible(false);
        new AsyncResultTask<Review>(){
            @Override
            protected Review createResult() {
                return ReviewsProvider.getInstance().getUserReviewForVolume(volumeID);
            }

            @Override
            protected void onPostExecute(Review result) {
                userReview = result;
                setReviewButtonVisible(true);
            }
        }.submit();
    }

    /**
     * With fetchLocal false, it first syncs up to 100 reviews from the server in the current
     * order. If that is skipped or returns null, it reads up to 100 saved reviews and takes the
     * average rating and rating count from the stored content record, when both exist.
     */
    protected void loadReviewsForVolume(final boolean fetchLocal, final boolean fetchUserReview) {
        new AsyncResultTask<ReviewsList>(){
            @Override
            protected ReviewsList createResult() {
                ReviewsList reviewsList = null;
                // only fetch new reviews from the server if not loading locally
                if (!fetchLocal) {
                    reviewsList = ReviewsProvider.getInstance().syncReviewsForVolume(volumeID, 100, reviewSort);
                }
                // if we couldn't fetch from server, fetch from db instead
                if (reviewsList == null) {
                    reviewsList = ReviewsProvider.getInstance().getSavedReviewsForVolume(volumeID, reviewSort, 100);
                    Content content = SaxLiveContentProvider.getInstance().getContent(volumeID);
                    if(content != null && reviewsList != null) {
                        reviewsList.setAvgRating(content.getRating());
                        reviewsList.setNumRatings(content.getNumRatings());
                    }
                }
                return reviewsList;
            }

            @Override
            protected void onPostExecute(ReviewsList result) {
                // The user review is requested only after the list result arrives, not in parallel
                // with it.
                if (fetchUserReview)
                    loadUserReviewForVolume();

                // The first result builds the adapter, entry animation and scroll helper. Later
                // results only give the adapter a new current date before refilling it.
                if (adapter == null) {
                    adapter = new ReviewsListAdapter(ReviewsListActivity.this, new DefaultSentimentListener());
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutAnimation(createReviewEntryAnimation());
                    scrollListener = new ListDropShadowTopNavHelper(ReviewsListActivity.this, null, recyclerView, R.id.review_list_go_top_btn, R.id.review_list_drop_shadow) {
                        @Override
                        protected int getListSize() {
                            return reviewCount;
                        }
                    };
                } else {
                    adapter.setCurrentDate(DateUtil.getStandardDate());
                }

                // The list is always cleared first. A null result gives a count of 0 and an empty
                // 0.0 header, so the empty state shows.
                adapter.clear();
                if(result != null) {
                    adapter.addAll(result.getReviews());
                    adapter.setHeaderData(result.getAvgRating(), result.getNumRatings());
                    // At most 100, the requested limit. The title shows this loaded count, not the
                    // total from the intent.
                    reviewCount = result.getReviews().size();
                } else {
                    reviewCount = 0;
                    adapter.setHeaderData(0.0f, 0);
                }
                // Hides the scroll helper's go-to-top and drop-shadow views when there is nothing
                // to scroll.
                if (reviewCount == 0 && scrollListener != null) {
                    scrollListener.hide();
                }

                Helper.setViewVisibility(emptyStateView, reviewCount == 0 ? View.VISIBLE : View.GONE);
                updateActionBarTitle(reviewCount);
                // Both the first-load spinner and the refresh indicator are cleared here,
                // whichever one started the load.
                spinner.setVisibility(View.GONE);
                pullToRefreshLayout.setRefreshing(false);
            }
        }.submit();
    }

    /**
     * Re-sorts using saved reviews only, with no server call. It leaves the header, title and
     * empty state as they were. A null result, or no adapter yet, leaves the list unchanged.
     */
    protected void sortReviewsForVolume() {
        new AsyncResultTask<ReviewsList>(){
            @Override
            protected ReviewsList createResult() {
                return ReviewsProvider.getInstance().getSavedReviewsForVolume(volumeID, reviewSort, 100);
            }

            @Override
            protected void onPostExecute(ReviewsList result) {
                if(result != null && adapter != null) {
                    adapter.clear();
                    adapter.addAll(result.getReviews());
                    reviewCount = result.getReviews().size();
                }
            }
        }.submit();
    }

    @Override
    public void trackPageView() {
        super.trackPageView();
        Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.RATE_REVIEW_ALL_REVIEW);
    }

    private void updateActionBarTitle(int reviewNumber) {
        // The title is the formatted string with the count filled in, replacing the "none" title
        // set in onCreate.
        getSupportActionBar().setTitle(getString(R.string.reviews_title, reviewNumber));
    }

    private void setReviewButtonVisible(boolean visible) {
        writeReviewButton.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    @Override
    public String getTrackingPageName() {
        return "/ListReviewsPage";
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action menu if present.
        getMenuInflater().inflate(R.menu.sort_option, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // styling the text of sub menu (sort options) to make the selected one to be highlighted.
        final int selectedMenuId = menuIdToSortType.inverse().get(SettingsHelper.getInstance().getSortOrderReviewsList());
        final MenuItem selectedSortItem = menu.findItem(R.id.all_reviews_sort).getSubMenu().findItem(selectedMenuId);
        final String title = selectedSortItem.getTitle().toString();
        SpannableString spannableText = new SpannableString(title);
        // Colours the whole title of the chosen row. invalidateOptionsMenu builds the menu again,
        // so only the current choice keeps the highlight.
        StringUtil.INSTANCE.highlightText(spannableText, new String[]{title}, new StringUtil.HighlightTextParams().color(getResources().getColor(R.color.dark_accent)));
        selectedSortItem.setTitle(spannableText);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Item IDs not in the map, such as home, leave reviewSort unchanged, and so does choosing
        // the order already in use. In both cases nothing is saved or reloaded.
        final ReviewSort oldPrefValue = reviewSort;
        final int id = item.getItemId();
        if (menuIdToSortType.containsKey(id)) {
            reviewSort = menuIdToSortType.get(id);
        }
        if (reviewSort != oldPrefValue) {
            // The choice is saved first, so it carries over to later visits and the menu highlight
            // reads the new value.
            mSettingsHelper.setSortOrderReviewsList(reviewSort);
            sortReviewsForVolume();
            //we need to highlight the selected menu item.
            invalidateOptionsMenu();
        }

        // Other items, such as the up button, are left to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
