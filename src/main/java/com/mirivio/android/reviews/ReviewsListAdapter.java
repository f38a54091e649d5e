/*
 * Adapts reviews for a header-aware list. An optional header row shows the average rating and the
 * rating count, each item row is a review card, and no footer is used. Callers pass the summary
 * through setHeaderData, and the header is used only while that count is nonzero. Holders are
 * created by inflating layouts through the activity's inflater and are then filled in the onBind
 * methods.
 */
package com.mirivio.android.reviews;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.view.SimpleRatingBar;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.User;
import com.mirivio.android.itemdetails.ItemDetailReviewView;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.ReviewView;
import com.mirivio.android.views.adapters.HeaderAdapter;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;

import java.util.concurrent.Callable;

public class ReviewsListAdapter extends HeaderAdapter<Review, GenericViewHolder> {

    /**
     * Stays null when UserProvider has no user at construction time.
     */
    private String userID;
    /**
     * Builds a ReviewView on the activity and attaches the sentiment listener that was passed to
     * the constructor.
     */
    private Callable<ReviewView> viewCreator;
    private Activity activity;
    /**
     * Starts as DateUtil.getStandardDate() at construction and can be replaced through
     * setCurrentDate.
     */
    private long currentDate;
    private int numRatings;
    private float avgRating;

    public ReviewsListAdapter(Activity activity, final ReviewView.OnSentimentChangedListener sentimentListener) {
        this.activity = activity;
        User user = UserProvider.getInstance().getUser();
        if (null != user) {
            userID = user.getUserID();
        }
        currentDate = DateUtil.getStandardDate();
        viewCreator = new Callable<ReviewView>() {
            @Override
            public ReviewView call() throws Exception {
                ReviewView result = new ReviewView(ReviewsListAdapter.this.activity);
                result.setOnSentimentChangedListener(sentimentListener);
                return result;
            }
        };
    }

    public void setCurrentDate(long currentDate) {
        this.currentDate = currentDate;
    }

    public void setHeaderData(float avgRating, int numRatings) {
        this.avgRating = avgRating;
        this.numRatings = numRatings;
    }

    @Override
    public int getItemViewTypeImp(int position) {
        // Every row reports view type 0, so each item gets the same review card layout.
        return 0; //everything just the same
    }

    @Override
    public boolean useHeader() {
        // A zero count hides the header. For example, setHeaderData(4.3f, 0) gives no header row.
        return numRatings != 0;
    }

    @Override
    public boolean useFooter() {
        return false;
    }

    @Override
    public GenericViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = activity.getLayoutInflater().inflate(R.layout.all_reviews_header, parent, false);
        return new ReviewListHeaderViewHolder(view);
    }

    @Override
    public GenericViewHolder onCreateFooterViewHolder(ViewGroup parent) {
        return null;
    }

    @Override
    public GenericViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.review_card_layout, parent, false);
        return new ReviewCardViewHolder(view);
    }

    @Override
    public void onBindHeader(GenericViewHolder holder) {
        ReviewListHeaderViewHolder reviewListHeaderHolder = (ReviewListHeaderViewHolder) holder;
        // The count is wrapped in parentheses, so 12 is shown as "(12)".
        reviewListHeaderHolder.getNumRatingsTextView().setText(String.format("(%d)",numRatings));
        // Math.round on a float yields an int, so only whole stars are shown: 3.5 becomes 4 and
        // 3.49 becomes 3.
        reviewListHeaderHolder.getRatingBar().setRating(Math.round(avgRating));
    }

    @Override
    public void onBindFooter(GenericViewHolder holder) {
    }

    @Override
    public void onBindItem(GenericViewHolder holder, Review item) {
        ItemDetailReviewView reviewView = ((ReviewCardViewHolder) holder).getReviewView();
        // Removing the line limit lets the card show the full review text. init then fills the
        // view from the review, and the divider is turned off.
        reviewView.setMaxLines(Integer.MAX_VALUE);
        reviewView.init(item);
        reviewView.setShowDivider(false);
    }

    /**
     * Item holder whose constructor binds mReviewView from the inflated card view.
     */
    public static class ReviewCardViewHolder extends GenericViewHolder {

        @Bind(R.id.review_view) ItemDetailReviewView mReviewView;

        public ReviewCardViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public ItemDetailReviewView getReviewView() {
            return mReviewView;
        }

    }

    /**
     * Header holder whose constructor binds the rating bar and the count text from the inflated
     * header view.
     */
    public static class ReviewListHeaderViewHolder extends GenericViewHolder {

        @Bind(R.id.header_rating_bar) SimpleRatingBar mRatingBar;
        @Bind(R.id.header_num_ratings_text) TextView mNumRatingsText;

        public ReviewListHeaderViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }

        public SimpleRatingBar getRatingBar() {
            return mRatingBar;
        }

        public TextView getNumRatingsTextView() {
            return mNumRatingsText;
        }
    }
}
