/*
 * Wraps a star rating bar, a stats text line and rated, not-rated and saved indicators in one
 * vertical layout, configured from XML attributes when it is built. The bar draws the user's own
 * rating with one filled-star drawable and, when there is none, the average rating with another; a
 * user rating above zero always wins. A user touch first lets the external listener veto the
 * change, which redraws the stored state. Otherwise the new value is stored, bar, stats and
 * indicators are refreshed with a short saved flash, and the listener is notified as
 * user-initiated. setRating and setUserRating refresh everything without animation and notify as
 * not user-initiated, while showIndicatorInStats records which of two layouts was inflated and
 * steers most visibility choices.
 */
package com.mirivio.android.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.view.SimpleRatingBar;
import com.mirivio.android.R;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.StringUtil;

/*
    Rating Bar with user feedback. The class displays the user rating, if a user has entered one, or the average rating
    if there is no user rating.
 */
public class RatingBarWithFeedback extends LinearLayout {
    /**
     * allowRatingChange is asked before a touch-made value is applied, and false makes the bar
     * snap back to the stored rating; onRatingChanged follows every setRating call and every
     * accepted touch change.
     */
    public interface RatingChangeListener {
        boolean allowRatingChange(int rating);
        void onRatingChanged(int rating, boolean userInitiated);
    }
    /**
     * Zero in either rating means none; updateBar, updateStats and the indicators all test for
     * values above zero.
     */
    protected int userRating;
    protected int avgRating;

    protected SimpleRatingBar ratingBar;
    protected TextView ratingStats;
    protected View indicateNotRated;
    protected View indicateRated;
    protected View indicateSaved;
    protected AnimatorSet animatorSet;

    /**
     * Filled-star drawables swapped into the bar: userStar when a user rating is shown, globalStar
     * for the average.
     */
    private Drawable userStar;
    private Drawable globalStar;

    private boolean showIndicators;
    private boolean showStatusText;
    private boolean showIndicatorInStats;
    private boolean showIndicatorLables;

    /**
     * Controls the not-rated prompt in the separate indicator layout; it is also checked with the
     * enabled state and the current rating.
     */
    private boolean showRateSuggestion = true;

    private boolean showSavedIndicator = true;
    private boolean hideAvgRatingStars = false;

    private RatingChangeListener listener;

    public RatingBarWithFeedback(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public RatingBarWithFeedback(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RatingBarWithFeedback(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * The attributes are read twice because the layout choice must be known before inflating, and
     * the child views looked up later only exist after inflation.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        setOrientation(VERTICAL);

        boolean sharedStatAndIndArea = false;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RatingBarWithFeedback);
            sharedStatAndIndArea = ta.getBoolean(R.styleable.RatingBarWithFeedback_rbf_sharedStatAndIndicatorArea, sharedStatAndIndArea);
            ta.recycle();
        }
        showIndicatorInStats = sharedStatAndIndArea;

        // The shared layout puts the stats text and indicators in one container; the other layout
        // gives the indicators their own area next to the bar.
        View.inflate(context, sharedStatAndIndArea ? com.mirivio.android.tw.R.layout.rating_bar_with_shared_feedback : com.mirivio.android.tw.R.layout.rating_bar_with_feedback, this);

        ratingBar = (SimpleRatingBar) findViewById(com.mirivio.android.tw.R.id.rating_bar);
        ratingBar.setRatingChangeListener(new SimpleRatingBar.RatingChangeListener() {

            @Override
            public void onRatingChanged(int rating, boolean fromUser) {
                // Changes not made by touch are ignored here, since setRating and updateBar
                // already refresh the rest of the UI themselves.
                if (fromUser) {
                    if (listener != null && !listener.allowRatingChange(rating)) {
                        // resetUI redraws from the unchanged userRating field, so a vetoed touch
                        // leaves no trace and sends no notification.
                        resetUI();
                    }
                    else {
                        handleRatingChange(rating);
                    }
                }
            }

            @Override
            public void onDragStateChanged(boolean isDragging) {
                // Keep the user rating drawable while dragging
                if (userStar != null) {
                    ratingBar.setFilledStarDrawable(userStar);
                }
            }
        });

        ratingStats = (TextView) findViewById(com.mirivio.android.tw.R.id.rating_bar_stats);

        View indicatorArea = findViewById(com.mirivio.android.tw.R.id.rating_bar_indicators);
        View statAndIndicatorShared = findViewById(com.mirivio.android.tw.R.id.rating_bar_stats_indicator_container);
        if (indicatorArea != null) {
            indicateNotRated = indicatorArea.findViewById(com.mirivio.android.tw.R.id.rating_bar_label_not_rated);
            indicateRated = indicatorArea.findViewById(com.mirivio.android.tw.R.id.rating_bar_label_rated);
            indicateSaved =  indicatorArea.findViewById(com.mirivio.android.tw.R.id.rating_bar_checkmark);
        }
        else {
            // In the shared layout both rated and not-rated indicators point at the same stats
            // container, so showing either one shows the container.
            indicateNotRated = indicateRated = findViewById(com.mirivio.android.tw.R.id.rating_bar_stats_container);
            indicateSaved = statAndIndicatorShared.findViewById(com.mirivio.android.tw.R.id.rating_bar_checkmark);
        }
        // The checkmark drawable is used only for its intrinsic size, when labels are hidden
        // below.
        Drawable indicatorImg = getResources().getDrawable(com.mirivio.android.tw.R.drawable.rating_checkmark);

        showIndicators = true;
        showStatusText = true;
        showIndicatorLables = true;
        int userStarID = 0;
        int globalStarID = 0;
        int emptyStarID = 0;

        int starGap = 0;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RatingBarWithFeedback);
            showIndicators = ta.getBoolean(R.styleable.RatingBarWithFeedback_rbf_showIndicators, showIndicators);
            showStatusText = ta.getBoolean(R.styleable.RatingBarWithFeedback_rbf_showStatusText, showStatusText);
            userStarID = ta.getResourceId(R.styleable.RatingBarWithFeedback_rbf_userStar, userStarID);
            globalStarID = ta.getResourceId(R.styleable.RatingBarWithFeedback_rbf_globalStar, globalStarID);
			emptyStarID = ta.getResourceId(R.styleable.RatingBarWithFeedback_rbf_emptyStar, emptyStarID);

            starGap = ta.getDimensionPixelSize(R.styleable.RatingBarWithFeedback_rbf_starGap, starGap);

            // Zero means the attribute is missing, leaving the layout's own text size.
            int indTextSize = ta.getDimensionPixelSize(R.styleable.RatingBarWithFeedback_rbf_indicatorTextSize, 0);
            if (indicatorArea != null) {
                // These casts rely on the separate layout's rated and not-rated views being
                // TextViews.
                TextView textNotRated = (TextView) indicateNotRated;
                TextView textRated = (TextView) indicateRated;
                if (indTextSize > 0) {
                    textNotRated.setTextSize(TypedValue.COMPLEX_UNIT_PX, indTextSize);
                    textRated.setTextSize(TypedValue.COMPLEX_UNIT_PX, indTextSize);
                }

                showIndicatorLables = ta.getBoolean(R.styleable.RatingBarWithFeedback_rbf_showIndicatorLabels, true);
                // Without labels the indicator area shrinks to the checkmark's intrinsic size; for
                // a 24 by 24 pixel drawable the area becomes 24 by 24.
                if (!showIndicatorLables) {
                    textNotRated.setText("");
                    textNotRated.setVisibility(GONE);
                    textRated.setText("");
                    textRated.setVisibility(GONE);
                    int dw = indicatorImg.getIntrinsicWidth();
                    int dh = indicatorImg.getIntrinsicHeight();
                    ViewGroup.LayoutParams param = indicatorArea.getLayoutParams();
                    param.width = dw;
                    param.height = dh;
                    param = indicatorArea.getLayoutParams();
                    param.width = dw;
                    param.height = dh;
                }
            }

            int statTextSize = ta.getDimensionPixelSize(R.styleable.RatingBarWithFeedback_rbf_statTextSize, 0);
            if (statTextSize > 0) {
                ratingStats.setTextSize(TypedValue.COMPLEX_UNIT_PX, statTextSize);
                // Keeps the saved indicator's text the same size as the stats text when the two
                // share one area.
                if (sharedStatAndIndArea && indicateSaved instanceof TextView) {
                    ((TextView) indicateSaved).setTextSize(TypedValue.COMPLEX_UNIT_PX, statTextSize);
                }
            }

            // The gap becomes the indicator area's left margin, so it only applies to the separate
            // layout.
            int indicatorGap = ta.getDimensionPixelSize(R.styleable.RatingBarWithFeedback_rbf_indicatorGap, 0);
            if (indicatorGap > 0 && indicatorArea != null) {
                MarginLayoutParams param = (MarginLayoutParams) indicatorArea.getLayoutParams();
                param.leftMargin = indicatorGap;
            }

            // The top margin goes to the shared container when that exists, otherwise to the stats
            // text.
            int statsGap = ta.getDimensionPixelSize(R.styleable.RatingBarWithFeedback_rbf_statsGap, 0);
            if (statsGap > 0) {
                if (statAndIndicatorShared != null) {
                    MarginLayoutParams param = (MarginLayoutParams) statAndIndicatorShared.getLayoutParams();
                    param.topMargin = statsGap;
                }
                else {
                    MarginLayoutParams param = (MarginLayoutParams) ratingStats.getLayoutParams();
                    param.topMargin = statsGap;
                }
            }

            ta.recycle();
        }

        ratingStats.setVisibility(showStatusText ? VISIBLE : GONE);
        if (indicatorArea != null) {
            indicatorArea.setVisibility(showIndicators ? VISIBLE : GONE);
        }
        else if (!showIndicators && !showStatusText) {
            statAndIndicatorShared.setVisibility(GONE);
        }

        // getResourceId returns the zero default when an attribute is missing, so each star falls
        // back to a built-in drawable here.
        if (globalStarID == 0) {
            globalStarID = com.mirivio.android.tw.R.drawable.arl__star_large_blue;
        }
        if (userStarID == 0) {
            userStarID = com.garridex.readerlibrary.R.drawable.arl__star_large_green;
        }
        if (emptyStarID == 0) {
            emptyStarID = com.mirivio.android.tw.R.drawable.arl__star_large_empty;
        }

        globalStar = getResources().getDrawable(globalStarID);
        userStar = getResources().getDrawable(userStarID);

        ratingBar.setSpacingBetweenStars(starGap);
        ratingBar.setEmptyStarDrawable(getResources().getDrawable(emptyStarID));
        ratingBar.setFilledStarDrawable(globalStar);
        ratingBar.setMinRating(1);
        ratingBar.requestLayout();

        // Starts with no average and no user rating, so the bar is empty and stats and indicators
        // show their unrated state; the listener is still null at this point.
        setRating(0, 0);
    }

    public void setListener(RatingChangeListener listener) {
        this.listener = listener;
    }

    public int getUserRating() {
        return userRating;
    }

    /**
     * For example, going from no user rating to 4 with an average of 3 stores 4, redraws the bar
     * with the user star, refreshes the stats because the old value was zero, flashes the
     * indicators from not rated to rated and sends (4, true) to the listener.
     */
    public void handleRatingChange(int value) {
        int oldUserRating = userRating;
        if (value != oldUserRating) {
            userRating = value;
            updateBar();
            // With a nonzero average the stats text depends only on whether a user rating exists,
            // so moving between two nonzero user ratings, say 3 to 5 with average 4, skips the
            // stats refresh.
            if ((userRating == 0) || (oldUserRating == 0) || (avgRating == 0)) {
                updateStats();
            }
            updateIndicators(oldUserRating > 0, userRating > 0);
            notifyListeners(true);
        } else if (value == 0){
            // updateBar() should be called for reseting UI when the value and old value are same
            updateBar();
        }
    }

    /**
     * Redraws everything from the stored state without animation and without notifying the
     * listener.
     */
    private void resetUI() {
        updateBar();
        updateStats();
        updateIndicatorsWithoutAnimation(userRating > 0);
    }

    private void notifyListeners(boolean userInitiated) {
        // Reads the field once so the null check and the call use the same listener.
        RatingChangeListener l = listener;
        if (l != null) {
            l.onRatingChanged(userRating, userInitiated);
        }
    }

    /**
     * Set the user rating, keeping the current average rating. The listener is notified as not user-initiated.
     */
    public void setUserRating(int userRating) {
        setRating(avgRating, userRating);
    }

    /**
     * Overwrites both ratings and redraws with no saved flash; a running flash is left to finish.
     */
    public void setRating(int avgRating, int userRating) {
        this.avgRating = avgRating;
        this.userRating = userRating;
        updateBar();
        updateStats();
        updateIndicatorsWithoutAnimation(userRating > 0);
        notifyListeners(false);
    }

    /**
     * With user rating 0 and average 4 the bar shows four average stars, or none when
     * hideAvgRatingStars is set; any user rating above zero is shown with the user star instead.
     */
    protected void updateBar() {
        if (userRating > 0) {
            ratingBar.setFilledStarDrawable(userStar);
            ratingBar.setRating(userRating);
        }
        else {
            if (!hideAvgRatingStars) {
                ratingBar.setFilledStarDrawable(globalStar);
                ratingBar.setRating(avgRating);
            } else {
                ratingBar.setRating(0);
            }
        }
        ratingBar.invalidate();
    }

    /**
     * In the shared layout with no user rating the not-rated label replaces the stats, shown only
     * while enabled. Otherwise the message shows the average, or the user rating when the average
     * is zero, so average 0 and user 5 shows 5, and both zero hides the text.
     */
    protected void updateStats() {
        if (!showStatusText) {
            return;
        }
        if (userRating > 0 || !showIndicatorInStats) {
            ratingStats.setVisibility(VISIBLE);
            int avg = avgRating > 0 ? avgRating : userRating;
            if (avg > 0) {
                String statText = getResources().getString(com.mirivio.android.tw.R.string.rating_bar_message_rated_avg, Integer.toString(avg));
                ratingStats.setText(statText);
                ratingStats.setVisibility(VISIBLE);
            }
            else {
                ratingStats.setVisibility(GONE);
            }
        }
        else {
            ratingStats.setText(getResources().getString(com.mirivio.android.tw.R.string.rating_bar_label_not_rated));
            ratingStats.setVisibility(isEnabled() ? VISIBLE : GONE);
        }
    }

    /**
     * In the shared layout the rated indicator is the stats container itself, so it stays visible;
     * in the separate layout exactly one of rated or not-rated shows when enabled and prompting.
     */
    private void updateIndicatorsWithoutAnimation(boolean hasRating) {
        if (showIndicators) {
            setIndicatorRatedText(getRatingIndicatorText(userRating));
            indicateSaved.setVisibility(View.GONE);
            if (showIndicatorInStats) {
                indicateRated.setVisibility(VISIBLE);
            }
            else {
                indicateRated.setVisibility(hasRating ? VISIBLE : GONE);
                indicateNotRated.setVisibility(hasRating || !isEnabled() || !showRateSuggestion ? GONE : VISIBLE);
            }
        }
    }

    /**
     * Cancelling a running flash fires its cancel callback, which hides the checkmark and brings
     * back any stats text it hid, before the new state is drawn.
     */
    private void updateIndicators(boolean hadPrevUserRating, boolean hasNewUserRating) {
        if (showIndicators) {
            if (animatorSet != null) {
                animatorSet.cancel();
                animatorSet = null;
                indicateNotRated.setVisibility(View.GONE);
                indicateSaved.setVisibility(View.GONE);
                indicateRated.setVisibility(View.GONE);
            }

            setIndicatorRatedText(getRatingIndicatorText(userRating));
            // Arriving here with no previous rating means the value changed from zero, so the
            // rated indicator is shown.
            if (!hadPrevUserRating) {
                indicateNotRated.setVisibility(View.GONE);
                indicateRated.setVisibility(View.VISIBLE);
            }
            else {
                indicateNotRated.setVisibility(!hasNewUserRating && isEnabled() && showRateSuggestion ? VISIBLE : GONE);
                indicateRated.setVisibility(hasNewUserRating ? VISIBLE : GONE);
            }

            // The checkmark is made visible before the set starts, and its alpha animation and
            // listener hide it again when it finishes.
            if (showSavedIndicator) {
                indicateSaved.setVisibility(VISIBLE);
                animatorSet = getFlashAnimatorSet();
                animatorSet.start();
            }
        }
    }

    /**
     * The whole label is highlighted, italic except on Japanese-language devices, where normal
     * style is used. The text goes to the rated view when that is a TextView, else to the saved
     * view.
     */
    public void setIndicatorRatedText(String ratedText) {
        if (showIndicatorLables) {
            SpannableString italicRatedText = new SpannableString(ratedText);
            StringUtil.INSTANCE.highlightText(italicRatedText, new String[] {ratedText}, new StringUtil.HighlightTextParams( DeviceUtil.isDeviceLanguageJapanese()? Typeface.NORMAL : Typeface.ITALIC));
            if (indicateRated instanceof TextView) {
                ((TextView) indicateRated).setText(italicRatedText);
            }
            else if (indicateSaved instanceof TextView) {
                ((TextView) indicateSaved).setText(italicRatedText);
            }
        }
    }

    /**
     * Clamping to 0 to 5 keeps the index inside the label array, which needs six entries; a rating
     * of 7 reads entry 5.
     */
    private String getRatingIndicatorText(int rating) {
        rating = Math.min(5, Math.max(0, rating));
        String label;
        // Layout previews in the editor use the not-rated label instead of the label array.
        if (isInEditMode())
            label =  getResources().getString(com.mirivio.android.tw.R.string.rating_bar_label_not_rated);
        else {
            String[] labels = getResources().getStringArray(com.mirivio.android.tw.R.array.rating_bar_rated_labels);
            label = labels[rating];
        }
        return label;
    }

    /**
     * The not-rated prompt only has its own view in the separate layout, so the shared layout
     * keeps its visibility here.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        ratingBar.setEnabled(enabled);
        if (!showIndicatorInStats) {
            indicateNotRated.setVisibility(enabled && showRateSuggestion && userRating == 0 ? VISIBLE : GONE);
        }
    }

    /**
     * Builds a 400 ms flash, 200 ms fading the checkmark in and 200 ms fading it out. In the
     * shared layout visible stats text is made invisible, keeping its space, as soon as the set is
     * built; end or cancel hides the checkmark and restores it.
     */
    AnimatorSet getFlashAnimatorSet() {
        final boolean tempHideStat = showIndicatorInStats && ratingStats.getVisibility() == VISIBLE;
        if (tempHideStat) {
            ratingStats.setVisibility(INVISIBLE);
        }

        AnimatorSet set = new AnimatorSet();
        Animator anim1 = ObjectAnimator.ofFloat(indicateSaved, "alpha", 0, 1);
        anim1.setDuration(200);
        Animator anim2 = ObjectAnimator.ofFloat(indicateSaved, "alpha", 1, 0);
        anim2.setDuration(200);
        set.playSequentially(anim1, anim2);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {
                indicateSaved.setVisibility(GONE);
                if (tempHideStat) {
                    ratingStats.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                indicateSaved.setVisibility(GONE);
                if (tempHideStat) {
                    ratingStats.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });

        return set;
    }

    /**
     * Takes effect on the next updateBar call, from a rating change or setRating.
     */
    public void setHideAvgRatingStars(boolean hideAvgRatingStars) {
        this.hideAvgRatingStars = hideAvgRatingStars;
    }

    /**
     * Unlike setEnabled, the enabled state is not checked when the prompt is shown here.
     */
    public void setShowRateSuggestion(boolean showRateSuggestion) {
        this.showRateSuggestion = showRateSuggestion;
        if (!showIndicatorInStats) {
            indicateNotRated.setVisibility(showRateSuggestion && userRating == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public void setRatedIndicatorTextAppearance(int id) {
        if (indicateRated instanceof TextView) {
            TextView rated = (TextView) indicateRated;
            rated.setTextAppearance(getContext(), id);
        }
    }

    /**
     * Hides the old view; later updates show, hide and set text on the given view instead.
     */
    public void setNewRatedIndicator(View ratedIndicator) {
        indicateRated.setVisibility(View.GONE);
        indicateRated = ratedIndicator;
    }

    public void setShowSavedIndicator(boolean showSavedIndicator) {
        this.showSavedIndicator = showSavedIndicator;
    }

    /**
     * Replaces only the left padding of the rated indicator, keeping the other three sides.
     */
    public void setDistanceBetweenStarsAndRatedIndicator(int distanceInPx) {
        int paddingTop = indicateRated.getPaddingTop();
        int paddingRight = indicateRated.getPaddingRight();
        int paddingBottom = indicateRated.getPaddingBottom();
        indicateRated.setPadding(distanceInPx, paddingTop, paddingRight, paddingBottom);
    }
}
