/*
 * Displays one review, with its rating, title, body, author and relative age, plus either
 * like/dislike counters with a report control or a share button, depending on the view mode. A
 * caller sets the mode and styling and then calls init with a Review; init fills the fields and,
 * in LIKE_DISLIKE mode, wires the click listeners. A like or dislike tap writes the new sentiment
 * into the shared Review object first. applySentiment then passes it to submitSentimentChanged,
 * which sends it to ReviewsProvider on a background task and restores the old sentiment when
 * offline or when the provider returns false. The buttons' selected state mirrors the review's
 * sentiment, and their enabled state blocks repeat votes.
 */
package com.mirivio.android.itemdetails;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.view.SimpleRatingBar;
import com.mirivio.android.content.Review;
import com.mirivio.android.content.ReviewSentiment;
import com.mirivio.android.dialog.DialogFactory;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.ReviewsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.EllipsisTextView;
import com.mirivio.android.util.ReaderDateUtil;

public class ItemDetailReviewView extends RelativeLayout {

    @Bind(R.id.review_rating_bar)
    SimpleRatingBar ratingBar;

    @Bind(R.id.review_title)
    EllipsisTextView title;

    @Bind(R.id.review_body)
    TextView body;

    @Bind(R.id.review_author)
    EllipsisTextView author;

    @Bind(R.id.review_time)
    TextView time;

    @Bind(R.id.likes_dislikes_bar)
    View likesDislikesBar;

    @Bind(R.id.likes)
    TextView likes;

    @Bind(R.id.dislikes)
    TextView dislikes;

    @Bind(R.id.flag)
    View flag;

    @Bind(R.id.divider)
    View divider;

    @Bind(R.id.fb_share_button)
    View fbShareButton;

    public enum ViewMode { LIKE_DISLIKE, FB_SHARE, NONE }

    /**
     * Read by init and populateFields, so setViewMode has to be called before init to have any
     * effect.
     */
    private ViewMode viewMode = ViewMode.LIKE_DISLIKE;

    /**
     * Set by init; populateFields, the listeners and the sentiment methods all read it, so none of
     * them may run before init.
     */
    private Review review;

    public ItemDetailReviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout attached to this view, so the children exist under it when
        // ButterKnife.bind fills the fields.
        LayoutInflater.from(getContext()).inflate(R.layout.review_holder, this, true);
        ButterKnife.bind(this);
    }

    public ItemDetailReviewView(Context context) {
        this(context, null);
    }

    private void setupLikeDislikeComponents(){
        // A tap on the already selected button does nothing. Otherwise the tapped button is
        // disabled and the other one re-enabled, so a user who taps likes while dislike is
        // selected gets LIKE and can still switch back later.
        View.OnClickListener sentimentListener = v -> {
            if (!v.isSelected()) {
                v.setEnabled(false);
                ReviewSentiment result;
                if (v == likes) {
                    result = ReviewSentiment.LIKE;
                    dislikes.setEnabled(true);
                } else {
                    result = ReviewSentiment.DISLIKE;
                    likes.setEnabled(true);
                }
                applySentiment(result);
            }
        };

        View.OnClickListener flagListener = new OnClickListener() {

            // Cast when the listener is created, so this view has to live in an Activity context
            // or setting up the listeners throws ClassCastException.
            Activity activity = (Activity) getContext();

            @Override
            public void onClick(View view) {
                if (!LiveContentRepository.getInstance().isConnected()) {
                    DialogFactory.getConnectionErrorDialog(activity).show(activity);
                } else {
                    // Runs only if the user confirms the dialog; the report is sent on a
                    // background task and its outcome is not shown to the user.
                    Runnable flagReviewAction = () -> {
                        new StatelessAsyncTask() {
                            @Override
                            protected void doTask() {
                                ReviewsProvider.getInstance().reportReview(review);
                            }
                        }.submit();
                    };
                    DialogFactory.getConfirmationDialog(activity.getString(R.string.report_review_title), activity
                                    .getString(R.string.report_review_body),
                            activity.getString(R.string.report_review_positive_button), flagReviewAction)
                            .show(activity);
                }
            }
        };

        likes.setOnClickListener(sentimentListener);

        dislikes.setOnClickListener(sentimentListener);

        flag.setOnClickListener(flagListener);

    }

    /**
     * Calling init again repopulates the fields and replaces the earlier click listeners, because
     * setOnClickListener keeps only the last one.
     */
    public void init(Review review) {
        this.review = review;
        populateFields();
        if (viewMode == ViewMode.LIKE_DISLIKE) {
            setupLikeDislikeComponents();
            updateLikes();
        }
    }

    private void populateFields(){
        ratingBar.setRating(review.getRating());
        title.setText(review.getHeader());
        body.setText(review.getContent());
        author.setText(review.getDisplayName());
        // Shows how long ago the review was created, measured against the current standard date.
        time.setText(ReaderDateUtil.INSTANCE.getTimeDifference(time.getContext(), review.getCreationDate(), DateUtil.getStandardDate()));
        // Each bar is only ever made visible, so in NONE mode both keep whatever visibility the
        // layout gives them.
        if (viewMode == ViewMode.LIKE_DISLIKE) {
            likesDislikesBar.setVisibility(VISIBLE);
            likes.setText(review.getLikes() + "");
            dislikes.setText(review.getDislikes() + "");
        } else if (viewMode == ViewMode.FB_SHARE) {
            fbShareButton.setVisibility(VISIBLE);
        }
    }

    /**
     * If nothing was submitted because the device is offline, the old sentiment is put back and
     * both buttons are enabled again. updateLikes runs in either case, so the counts and selected
     * states match the review.
     */
    private void applySentiment(ReviewSentiment result) {
        ReviewSentiment oldSentiment = review.getSentiment();
        review.setSentiment(result);
        boolean requestSubmitted = submitSentimentChanged(this, review, oldSentiment);
        if (!requestSubmitted) {
            review.setSentiment(oldSentiment);
            likes.setEnabled(true);
            dislikes.setEnabled(true);
        }
        updateLikes();
    }

    private void updateLikes() {
        likes.setText(Integer.toString(review.getLikes()));
        dislikes.setText(Integer.toString(review.getDislikes()));
        likes.setSelected(review.getSentiment() == ReviewSentiment.LIKE);
        dislikes.setSelected(review.getSentiment() == ReviewSentiment.DISLIKE);
    }

    /**
     * Returns false at once when offline. Otherwise it queues the task and returns true right
     * away, before the request's outcome is known, so a failure is handled inside the task by
     * restoring oldSentiment.
     */
    private boolean submitSentimentChanged(final ItemDetailReviewView v, final Review review, final ReviewSentiment oldSentiment) {
        LiveContentRepository live = LiveContentRepository.getInstance();
        final ReviewsProvider provider = ReviewsProvider.getInstance();
        if (!live.isConnected()) {
            return false;
        } else {
            new StatelessAsyncTask() {
                @Override
                protected void onPreExecute() {
                    // Disables the review view and its like and dislike buttons while the request runs.
                    v.setEnabled(false);
                    v.likes.setEnabled(false);
                    v.dislikes.setEnabled(false);
                }

                @Override
                protected void doTask() {
                    boolean syncSuccess = provider.applySentiment(review);
                    if (!syncSuccess) {
                        review.setSentiment(oldSentiment);
                    }
                }
                @Override
                protected void onPostExecute() {
                    v.updateLikes();
                    // Re-enables only the button that is not selected: after a successful LIKE,
                    // likes stays disabled and dislikes is enabled again, which stops a second
                    // vote for the same sentiment.
                    v.likes.setEnabled(!v.likes.isSelected());
                    v.dislikes.setEnabled(!v.dislikes.isSelected());
                    v.setEnabled(true);
                }
            }.submit();
            return true;
        }
    }

    public void setShowDivider(boolean show){
        if (show) {
            divider.setVisibility(VISIBLE);
        } else {
            divider.setVisibility(GONE);
        }
    }

    /**
     * Takes a dimension resource id, not pixels, and the view must already have MarginLayoutParams
     * from its parent or the cast fails.
     */
    public void setTopMargin(int topMargin){
        int topMarginPx = getResources().getDimensionPixelSize(topMargin);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.topMargin = topMarginPx;
        setLayoutParams(params);
    }

    /**
     * Both star setters take drawable resource ids and resolve them through this view's resources.
     */
    public void setEmptyStar(int emptyStarId){
        ratingBar.setEmptyStarDrawable(getResources().getDrawable(emptyStarId));
    }

    public void setFilledStar(int filledStarId){
        ratingBar.setFilledStarDrawable(getResources().getDrawable(filledStarId));
    }

    public void setViewMode(ViewMode viewMode){
        this.viewMode = viewMode;
    }

    public void setMaxLines(int maxLines){
        body.setMaxLines(maxLines);
    }
}
