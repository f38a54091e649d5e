/*
 * Gives an activity a right-fling close gesture and, when the smallest screen width is at least
 * 600dp, turns its window into a dimmed panel that covers only a right-hand slice of the screen.
 * The host activity creates the delegate, then calls onCreate before forwarding touches to
 * dispatchTouchEvent or calling onConfigurationChanged, because both use the detector that
 * onCreate builds. Closing can cascade: finishing with RESULT_CASCADE makes a parent that started
 * this activity with REQUEST_CASCADE, and forwards onActivityResult here, finish as well, so a
 * chain of such activities closes together.
 */
package com.garridex.readerlibrary.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garridex.readerlibrary.R;

/**
 * Shared delegate class for all activities utilising the Kobo Right-Fling slide
 * transition effect.
 *
 */
public class SlideOutActivityDelegate implements
        RightFlingCloseDetector.CloseDetectorListener {
    /**
     * The host activity; every window, resource and finish call goes through it.
     */
    private Activity mActivity;

    /**
     * Created only in onCreate, so it is null until onCreate has run.
     */
    private RightFlingCloseDetector mCloseDetector;
    private View mCancelButton;
    /**
     * Computed once in the constructor; onConfigurationChanged relies on this cached value and
     * does not check the width again.
     */
    private boolean mIsTabletLayout;
    /**
     * A resource id, not a pixel value; it is turned into pixels each time the offset is computed.
     */
    private int mSlideOutWidthDimen;

    /**
     * Shares the value 100 with RESULT_CASCADE; a child started with this code that returns
     * RESULT_CASCADE makes its parent finish too.
     */
    public final static int REQUEST_CASCADE = 100;
    public final static int RESULT_CASCADE = 100;

    public SlideOutActivityDelegate(final Activity activity) {
        mActivity = activity;
        mIsTabletLayout = isSmallestWidth600dp();
    }

    public void onCreate() {
        onCreate(R.dimen.arl__tablet_right_screen_overlay_width);
    }

    /**
     * Example: on a 1280px-wide display with a 400px panel dimension, leftAmount is 880, so the
     * window is pushed 880px right and the detector is told its layout starts at 880. On narrower
     * screens the offset is still computed, but the detector gets 0.
     */
    public void onCreate(final int widthDimenId) {
        mSlideOutWidthDimen = widthDimenId;
        final int leftAmount = getLeftOffsetAmount();
        setFixedWidthWindowOnTablets(leftAmount);
        mCloseDetector = new RightFlingCloseDetector(mActivity, this, mIsTabletLayout ? leftAmount : 0, true);
    }

    /**
     * Call after the layout is set, because cancel_button is looked up in the activity's views; a
     * missing button is tolerated, and getCancelButton then returns null.
     */
    public void setupUI() {
        mCancelButton = mActivity.findViewById(R.id.cancel_button);
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onCancelButtonClicked();
                }
            });
        }
    }

    public void onCancelButtonClicked() {
        mActivity.finish();
    }

    /**
     * Below 600dp this does nothing; otherwise it dims what lies behind at half strength and gives
     * the content's parent a left margin so the window covers only the remaining width.
     */
    private void setFixedWidthWindowOnTablets(final int leftAmount) {
        if (isSmallestWidth600dp()) {
            final Window window = mActivity.getWindow();
            final WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.dimAmount = .5f;
            window.setAttributes(windowParams);
            window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // Shift the window content right so that only the slide-out width is covered
            final View contentParent = (View) mActivity.findViewById(android.R.id.content).getParent();
            final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) contentParent.getLayoutParams();
            mlp.leftMargin = leftAmount;
            contentParent.setLayoutParams(mlp);
            contentParent.requestLayout();
        }
    }

    private boolean isSmallestWidth600dp() {
        return mActivity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private int getLeftOffsetAmount() {
        final int slideDrawerWidth = mActivity.getResources().getDimensionPixelSize(mSlideOutWidthDimen);
        final int screenWidth = getWindowWidth();
        // Negative if the panel dimension is wider than the display.
        return screenWidth - slideDrawerWidth;
    }

    private int getWindowWidth() {
        final WindowManager wm = (WindowManager) mActivity.getSystemService(
                Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    @Override
    public void onClose(final boolean animate) {
        if (!animate) {
            cascadeFinish();
        } else {
            mActivity.finish();
        }
    }

    public void cascadeFinish() {
        mActivity.setResult(RESULT_CASCADE);
        mActivity.finish();
    }

    /**
     * The host must forward its own onActivityResult here for a cascade to pass up the chain.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == REQUEST_CASCADE && resultCode == RESULT_CASCADE) {
            cascadeFinish();
        }
    }

    public boolean dispatchTouchEvent(final MotionEvent event) {
        return mCloseDetector.onTouch(null, event);
    }

    public boolean isTabletLayout() {
        return mIsTabletLayout;
    }

    public RightFlingCloseDetector getCloseDetector() {
        return mCloseDetector;
    }

    public View getCancelButton() {
        return mCancelButton;
    }

    /**
     * After rotation the display width changes, so the margin and the detector offset are
     * recomputed; non-tablet layouts have no margin and skip this.
     */
    public void onConfigurationChanged() {
        if (mIsTabletLayout) {
            final int leftAmount = getLeftOffsetAmount();
            setFixedWidthWindowOnTablets(leftAmount);
            mCloseDetector.setLayoutLeftOffset(leftAmount);
        }
    }

    public int getSlideOutWidthDimenId() {
        return mSlideOutWidthDimen;
    }
}
