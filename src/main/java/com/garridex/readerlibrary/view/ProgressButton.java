package com.garridex.readerlibrary.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.garridex.readerlibrary.R;

/**
 * This class shows a progress as a pie chart with a button on top.
 */
public class ProgressButton extends View {

    public static final int PAUSED = 0;
    public static final int DOWNLOADING = 1;

    private final static int START_DEGREE = -90; // Start at top
    private final static int DEGREES_IN_CIRCLE = 360;
    /**
     * At 5 degrees per draw every 50 ms, the drawn pie catches up at up to 100 degrees a second.
     */
    private final static int TIME_BETWEEN_DRAWS = 50; // time in ms between
    // draws
    private final static int SCALE_DOWN_DURATION = 150; // time for scaling down
    private final static int SCALE_DOWN_ROTATION = 180; // how much rotation
    // animation
    private final static int SMOOTHNESS_FACTOR = 5; // degrees advanced
    // per draw

    private float mDownloadProgress; // What's the current progress
    private float mDownloadSize; // How big is the whole download (same unit as
    // above)
    private float mWidth; // Width of whole view with padding
    private float mHeight; // Height of whole view with padding
    private int mProgressColor; // The color of the progress
    private int mBackgroundColor; // The color of the background
    private Paint mPaint; // Android drawing object
    private Rect mProgressIconSize; // The size of a progress icon
    private RectF mProgressButtonSize; // The size of the rectanglar
    // surronding the full circle
    private boolean mPendingAnimation; // Is the animation pending?
    private ViewPropertyAnimator mViewPropertyAnimator; // Animation that swirls
    // the partially
    // downloaded content
    private Animator.AnimatorListener mAnimatorListener; // Listener for
    // ViewPropertyAnimator
    private LevelListDrawable mLevelList;
    private float mArcDegree = 0; // Current download progress in degree
    private float mCurrentArcDegree = 0; // Where are we currently drawing
    // progress to smoothen process
    private String mDownloadID; // Download ID

    /**
     * There is no context-only constructor. The circle and icon sizes come from the XML
     * layout_width and layout_height.
     */
    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Sets the download progress size
     *
     * @param downloadSize Size, not important what unit
     */
    public void setMax(int downloadSize) {
        mDownloadSize = downloadSize;
    }

    public String getDownloadID() {
        return mDownloadID;
    }

    public void setDownloadID(String downloadID) {
        mDownloadID = downloadID;
    }

    /**
     * Update the progress view with the current download progress
     *
     * @param downloadProgress Size of the current download progress, is required
     *            to be the same unit as max size
     */
    public void setProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
        calculateArcDegree();
        // A hidden view gets no draws, so the catch-up steps and the pending scale-down would
        // never run. Jump straight to the target, and hide at once when the pie is full.
        if (isShown()) {
            postInvalidate();
        } else {
            // incase an animation is delayed from triggering invalidate guard
            // against it.
            mCurrentArcDegree = mArcDegree;
            if (mArcDegree >= DEGREES_IN_CIRCLE) {
                hideAndReset();
            }
        }
    }

    /**
     * This sets the level for the inner drawable.
     * 
     * @param level Set to PAUSED for arrow icon, DOWNLOADING for pause icon
     */
    public void setLevel(int level) {
        // Values outside PAUSED..DOWNLOADING are ignored. The icon is re-centred at its own size;
        // a 100x100 view with a 24px icon gives (38,38,62,62).
        if (level <= DOWNLOADING && level >= PAUSED) {
            mLevelList.setLevel(level);
            // We need to resize the level list drawable bounds, incase the levelList drawable
            // has an icon levels don't have the same size
            mProgressIconSize = new Rect((int) (mWidth / 2) - mLevelList.getIntrinsicWidth() / 2,
                    (int) (mHeight / 2) - mLevelList.getIntrinsicHeight() / 2, (int) (mWidth / 2) + mLevelList.getIntrinsicWidth() / 2,
                    (int) (mHeight / 2) + mLevelList.getIntrinsicHeight() / 2);
            postInvalidate();
        }
    }

    private void calculateArcDegree() {
        // Progress as degrees; 30 of 120 gives 90. While the max is still 0, float division gives
        // Infinity, or NaN when the progress is also 0.
        mArcDegree = DEGREES_IN_CIRCLE * (mDownloadProgress / mDownloadSize);
    }

    /**
     * This does the initial set up for the progress button.
     *
     * @param attrs the view's XML attributes
     */
    private void init(AttributeSet attrs) {
        // Default width an height if user doesn't specify width and height
        // We'll find out here what the user has set for the view size, height
        // colors of the progress view
        TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{
                android.R.attr.layout_width,
                android.R.attr.layout_height,
                R.attr.arl__progressColor,
                R.attr.arl__backgroundColor,
                R.attr.arl__imageLevels});
        // Sizes default to -1 when absent. Both the circle and the icon use these fixed values,
        // not the measured size.
        mWidth = a.getDimension(0, -1);
        mHeight = a.getDimension(1, -1);
        mProgressColor = a.getColor(2, getResources().getColor(R.color.arl__flow_text_color_cyan));
        mBackgroundColor = a.getColor(3, getResources().getColor(R.color.arl__eighty_percent_alpha_grey));
        // The cast requires the resource to be a level-list drawable.
        mLevelList = (LevelListDrawable) getResources().getDrawable(a.getResourceId(4, R.drawable.arl__empty_progress_level_list));
        a.recycle();

        // Initialize our paint object and set it up
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        //how big is the circle
        mProgressButtonSize = new RectF(0, 0, mWidth, mHeight);
        //how big is the icon
        mProgressIconSize = new Rect(0, 0, (int) mWidth, (int) mHeight);

        mPendingAnimation = false;

        // We need a listener on the ViewPropertyAnimator to reset all
        // animations when done.
        mAnimatorListener = new AnimatorListenerAdapter() {
            // Cancelling an Animator also fires onAnimationEnd, so this flag keeps a cancelled
            // scale-down (see reset) from hiding the view.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    hideAndReset();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }
        };
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // We need to smoothen the changing of the pie chart so we don't see the
        // progress as jumpy
        if (mCurrentArcDegree + SMOOTHNESS_FACTOR < mArcDegree) {
            // One step toward the target per draw; from 80 to 100 the draws give 85, 90, 95 and
            // then snap to 100.
            mCurrentArcDegree += SMOOTHNESS_FACTOR;
        } else {
            mCurrentArcDegree = mArcDegree;
        }
        // Choose color and size of the inner content
        if (mLevelList.getLevel() == DOWNLOADING) {
            // Draw the full surroundings of the circle
            mPaint.setColor(mBackgroundColor);
            // The background covers only the part not yet done, starting where the progress slice
            // ends, so the two never overlap.
            canvas.drawArc(mProgressButtonSize, (mCurrentArcDegree + START_DEGREE), (DEGREES_IN_CIRCLE - mCurrentArcDegree), true, mPaint);
            // Draw the current pie slice representing progress
            mPaint.setColor(mProgressColor);
            canvas.drawArc(mProgressButtonSize, START_DEGREE, mCurrentArcDegree, true, mPaint);
        } else {
            // Draw the full surroundings of the circle
            mPaint.setColor(mBackgroundColor);
            // In any level other than DOWNLOADING, only the full background circle is drawn, with
            // no progress slice.
            canvas.drawArc(mProgressButtonSize, START_DEGREE, DEGREES_IN_CIRCLE, true, mPaint);
        }

        // Draw the drawable to signify etc, pause
        mLevelList.getCurrent().setBounds(mProgressIconSize);
        mLevelList.getCurrent().draw(canvas);
        // If we just smoothened out the graphics, redraw again in some
        // milliseconds to render the whole piece of the pie
        if (mCurrentArcDegree != mArcDegree) {
            // Keeps drawing frames until the drawn arc reaches the target.
            postDelayed(mRedraw, TIME_BETWEEN_DRAWS);
        }

        // This is a complex part
        // If we have pending animation and if we are currently reached which
        // the download was supposed to be then we can start scaling down the
        // progress. If we have pending animation but haven't reached we need to
        // keep going in above code, drawing the piece of pie that represents
        // percentage completed

        if (mPendingAnimation && (mCurrentArcDegree >= mArcDegree)) {
            // Starts only once the drawn pie has caught up. The flag is cleared so the animation
            // is started once.
            mViewPropertyAnimator = animate().scaleX(0).scaleY(0).rotation(SCALE_DOWN_ROTATION).setDuration(SCALE_DOWN_DURATION)
                    .setListener(mAnimatorListener);
            mPendingAnimation = false;
        }
    }

    /**
     * To keep inline with the animation working we start an animation that
     * swirls the button into oblivion Only run this if the download has
     * finished
     */
    public void startScaleDownAnimation() {
        // This only sets a flag. The animation begins on a later draw, once the pie has caught up.
        mPendingAnimation = true;
    }

    /**
     * Set it to be hidden and reset to its state before animation
     */
    public void hideAndReset() {
        // Hiding is skipped while a scale-down is still pending. Scale and rotation are restored
        // so the view looks normal when shown again.
        if (!mPendingAnimation) {
            mPendingAnimation = false;
            setVisibility(GONE);
            setScaleX(1);
            setScaleY(1);
            setRotation(0);
        }
    }

    /**
     * The cancel goes through the listener's cancel flag, so the view is not hidden.
     */
    public void reset() {
        mPendingAnimation = false;
        if (mViewPropertyAnimator != null) {
            mViewPropertyAnimator.cancel();
        }
    }

    private final Runnable mRedraw = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending scale-down so it does not start after the view is reattached.
        mPendingAnimation = false;
    }

}
