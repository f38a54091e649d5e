/*
 * Shows one review (title, star rating, body, author, age, like and dislike counts) and lets the
 * user like, dislike or report it. setReview stores the review, a reference date and the viewer
 * id, then redraws everything. It must be called before any thumb is tapped or updateLikes runs,
 * since those read the review field. A thumb tap writes the new sentiment to the review, asks the
 * optional OnSentimentChangedListener whether to keep it, and redraws the thumbs from whatever the
 * review holds afterwards.
 */
package com.mirivio.android.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.view.SimpleRatingBar;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.ReviewSentiment;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.reviews.ReviewHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.EllipsisTextView;
import com.mirivio.android.util.ReaderDateUtil;

public class ReviewView extends LinearLayout {
    private Review review;
    private EllipsisTextView title;
    private SimpleRatingBar rating;
    private TextView body;
    private EllipsisTextView author;
    private TextView time;
    private long currentDate;
    private String userId;
    private TextView likes;
    private TextView dislikes;
    private ImageView thumbsUp;
    private ImageView thumbsDown;

    private View likesDislikesBar;
    private OnSentimentChangedListener onSentimentChangedListener;

    public ReviewView(Context context) {
        this(context, null);
    }

    public ReviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);

        inflate(context, R.layout.review_layout, this);

        findViews();
    }

    private void findViews() {
        title = (EllipsisTextView) findViewById(R.id.review_title);
        rating = (SimpleRatingBar) findViewById(R.id.review_rating_bar);
        body = (TextView) findViewById(R.id.review_body);
        author = (EllipsisTextView) findViewById(R.id.review_author);
        time = (TextView) findViewById(R.id.review_time);
        likes = (TextView) findViewById(R.id.likes);
        dislikes = (TextView) findViewById(R.id.dislikes);

        likesDislikesBar = findViewById(R.id.likes_dislikes_bar);

        // Taps on an already selected thumb are ignored. The tapped thumb is disabled so it cannot
        // fire twice, and the opposite one is re-enabled so the user can switch. For example,
        // after liking, thumbsUp is disabled and only thumbsDown responds.
        final View.OnClickListener sentimentListener = v -> {
            if (!v.isSelected()) {
                v.setEnabled(false);

                ReviewSentiment result;
                // Compared by identity, so any view other than thumbsUp counts as a dislike; only
                // the two thumbs are wired to this listener.
                if (v == thumbsUp) {
                    result = ReviewSentiment.LIKE;
                    thumbsDown.setEnabled(true);
                } else {
                    result = ReviewSentiment.DISLIKE;
                    thumbsUp.setEnabled(true);
                }

                applySentiment(result);
            }
        };

        thumbsUp = (ImageView) findViewById(R.id.thumb_up);
        thumbsUp.setOnClickListener(sentimentListener);

        thumbsDown = (ImageView) findViewById(R.id.thumb_down);
        thumbsDown.setOnClickListener(sentimentListener);

        OnClickListener flagListener = new View.OnClickListener() {
            // The view's context must be an Activity, or this cast throws while the view is being
            // constructed.
            private Activity activity = (Activity) getContext();

            @Override
            public void onClick(View flag) {
                if (!LiveContentRepository.getInstance()
                                          .isConnected()) {
                    // bail out if there is no connection
                    DialogFactory.getConnectionErrorDialog(activity)
                                 .show(activity);
                } else {
                    // Wrapped in a Runnable so the report is sent only if the user confirms the
                    // dialog. The task reads the review field when it runs, not when the flag was
                    // tapped.
                    Runnable flagReviewAction = () -> new StatelessAsyncTask() {
                        @Override
                        protected void doTask() {
                            ReviewsProvider.getInstance()
                                           .reportReview(review);
                        }
                    }.submit();
                    DialogFactory.getConfirmationDialog(activity.getString(R.string.report_review_title),
                                                        activity.getString(R.string.report_review_body),
                                                        activity.getString(R.string.report_review_positive_button),
                                                        flagReviewAction)
                                 .show(activity);
                }
            }
        };

        ImageView flagIcon = (ImageView) findViewById(R.id.comment_replies_image);
        flagIcon.setImageDrawable(getResources().getDrawable(R.drawable.flag_review_selector));
        flagIcon.setVisibility(View.VISIBLE);
        flagIcon.setOnClickListener(flagListener);
    }

    /**
     * Sets a sentiment without a tap. It refreshes only the thumbs' selected state and leaves
     * their enabled state as it is.
     */
    public void applySentiment(ReviewSentiment result) {
        dispatchOnSentimentChanged(result);
        updateLikes();
    }

    public void setReview(Review review, long currentDate, String userId) {
        this.review = review;
        this.currentDate = currentDate;
        this.userId = userId;
        updateViews();
    }

    public void setLikesDislikesBarVisibility(int visibility) {
        likesDislikesBar.setVisibility(visibility);
    }

    public void setOnSentimentChangedListener(OnSentimentChangedListener onSentimentChangedListener) {
        this.onSentimentChangedListener = onSentimentChangedListener;
    }

    private void updateViews() {
        title.setTextAndEllipsize(review.getHeader());
        // Stars are green when the viewer id equals the review's author id, and blue otherwise,
        // including when userId is null or empty.
        if (!TextUtils.isEmpty(userId) && userId.equals(review.getUserId())) {
            rating.setFilledStarDrawable(getContext().getResources()
                                                     .getDrawable(com.garridex.readerlibrary.R.drawable.arl__star_small_green));
        } else {
            rating.setFilledStarDrawable(getContext().getResources()
                                                     .getDrawable(com.garridex.readerlibrary.R.drawable.arl__star_small_blue));
        }

        rating.setRating(review.getRating());
        // The bar appears only when ReviewHelper allows review actions and at least one of these
        // holds: a non-empty userId was passed, no user is signed in, or the signed-in user did
        // not write this review.
        if (ReviewHelper.INSTANCE.allowReviewAction() && // global flag on
            (!TextUtils.isEmpty(userId) ||
             UserProvider.getInstance()
                         .getUser() == null ||
             !TextUtils.equals(UserProvider.getInstance()
                                           .getUser()
                                           .getUserID(),
                               review.getUserId()))) {
            setLikesDislikesBarVisibility(View.VISIBLE);
        } else {
            setLikesDislikesBarVisibility(View.GONE);
        }

        String bodyText = review.getContent();
        // Whitespace-only content counts as empty and hides the body; shown text is trimmed.
        if (bodyText == null || TextUtils.isEmpty(bodyText.trim())) {
            body.setVisibility(View.GONE);
        } else {
            body.setVisibility(View.VISIBLE);
            body.setText(bodyText.trim());
        }

        String displayName = review.getDisplayName();
        author.setTextAndEllipsize(displayName);

        // Age is measured against the currentDate passed to setReview, not the clock, so reviews
        // given the same currentDate are aged from one reference point.
        time.setText(ReaderDateUtil.INSTANCE.getTimeDifference(getContext(),
                                                               review.getCreationDate(),
                                                               currentDate));


        updateLikes();
    }

    /**
     * Counts come straight from the review and a tap does not change them. At most one thumb is
     * selected, and neither is when the sentiment is anything other than LIKE or DISLIKE.
     */
    public void updateLikes() {
        likes.setText(Integer.toString(review.getLikes()));
        dislikes.setText(Integer.toString(review.getDislikes()));
        thumbsUp.setSelected(review.getSentiment() == ReviewSentiment.LIKE);
        thumbsDown.setSelected(review.getSentiment() == ReviewSentiment.DISLIKE);
    }

    protected void dispatchOnSentimentChanged(ReviewSentiment newSentiment) {
        // The new sentiment is written before the listener runs, so the listener sees it on the
        // review and gets the previous one as oldSentiment. Returning false rolls the review back;
        // with no listener the change stays. Example: going from LIKE to DISLIKE when the listener
        // returns false leaves the review at LIKE, and updateLikes reselects thumbsUp.
        ReviewSentiment oldSentiment = review.getSentiment();
        review.setSentiment(newSentiment);
        if (onSentimentChangedListener != null) {
            boolean updateReview = onSentimentChangedListener.onSentimentChanged(this, review, oldSentiment);

            if (!updateReview) {
                review.setSentiment(oldSentiment);
            }
        }
    }

    /**
     * Returns whether the review should keep the new sentiment.
     */
    public interface OnSentimentChangedListener {
        boolean onSentimentChanged(ReviewView view, Review review, ReviewSentiment oldSentiment);
    }
}
