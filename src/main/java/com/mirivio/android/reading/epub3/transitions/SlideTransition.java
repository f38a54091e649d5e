package com.mirivio.android.reading.epub3.transitions;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.transitions.slide.SlideFingerTracker;
import com.mirivio.android.ui.ViewSlider;

/**
 * Shows the current and next page as two screenshots side by side in one horizontal strip, and
 * slides the strip by one container width.
 */
public class SlideTransition extends BaseTransition {
    private EPub3Viewer viewer;
    private ViewGroup mainLayout;
    private ImageView leftImageView;
    private ImageView rightImageView;
    private LinearLayout animationView;
    private ViewSlider slider;
    private boolean pageLeftToRight;
    private BitmapReuser leftBitmapReuser;
    private BitmapReuser rightBitmapReuser;
    private SlideFingerTracker fingerTracker;
    private View screenshotLayout;

    public SlideTransition(EPub3Viewer viewer) {
        this.viewer = viewer;
        mainLayout = viewer.getePubContainer();
        screenshotLayout = viewer.getScreenshotContainer();
        slider = new ViewSlider(300);

        leftImageView = new ImageView(viewer);
        rightImageView = new ImageView(viewer);

        animationView = new LinearLayout(viewer);
        animationView.addView(leftImageView);
        animationView.addView(rightImageView);

        leftBitmapReuser = new BitmapReuser();
        rightBitmapReuser = new BitmapReuser();

        fingerTracker = new SlideFingerTracker(this);
        viewer.getWebviewController().getInputListener().setFingerTracker(fingerTracker);
    }

    @Override
    protected void onInitializeTransition(boolean forward) {
        // Under right-to-left page progression a forward turn moves the opposite way on screen, so
        // pageLeftToRight holds the visual direction, not the reading direction.
        if (viewer.isPageProgressionRightToLeft()) {
            forward = !forward;
        }
        pageLeftToRight = forward;

        // The current page goes on the side the strip starts on. The other side is filled in
        // onRunTransition once the new page is showing.
        boolean loadRightSide = !pageLeftToRight;
        loadScreenshot(loadRightSide);
        setupImageView();

        // Initialize the animation view
        if (animationView.getParent() == null) {
            // Inserted at index 1 so it draws above the first child and below any later children.
            // onFinishTransition removes it, so this block runs again for every transition.
            mainLayout.addView(animationView, 1);

            ViewGroup.LayoutParams layoutParams = animationView.getLayoutParams();
            // The strip is two widths wide and the left image exactly one width, so the right
            // image starts one width in. With a 1080 px container the strip is 2160 px.
            layoutParams.width = 2 * mainLayout.getWidth();
            animationView.setLayoutParams(layoutParams);

            layoutParams = leftImageView.getLayoutParams();
            layoutParams.width = mainLayout.getWidth();
            leftImageView.setLayoutParams(layoutParams);
        }
    }

    private void loadScreenshot(boolean rightSide) {
        ImageView targetImageView = rightSide ? rightImageView : leftImageView;
        BitmapReuser targetReuser = rightSide ? rightBitmapReuser : leftBitmapReuser;
        Bitmap screenshot = takeScreenshot(screenshotLayout, targetReuser);
        targetImageView.setImageBitmap(screenshot);
    }

    @Override
    protected void onRunTransition() {
        // State is checked again inside the posted runnable because the transition may no longer
        // be animating by the time it runs.
        mainLayout.post(() -> {
            // Need to run the actual animation on the main ui thread
            if (getTransitionState() == Transition.TransitionState.ANIMATING) {
                loadScreenshot(pageLeftToRight);

                // Begin slider animation (If we're not dragging)
                if (!fingerTracker.isTracking()) {
                    // Slides from the start offset to the end offset. Completion is posted back to
                    // mainLayout so that finishTransition runs through the main loop.
                    slider.slide(animationView, 
                                new PointF(getTranslation(true), 0f),
                                new PointF(getTranslation(false), 0f), 
                                () -> {
                                    mainLayout.post(() -> finishTransition(true));
                    });
                } else {
                    // While a finger is down, the tracker drives the strip instead of the timed
                    // slide.
                    fingerTracker.startAnimating();
                }
            }
        });
    }

    @Override
    protected void onFinishTransition(boolean success) {
        // Remove the temporary views
        mainLayout.removeView(animationView);
    }

    @Override
    public void cleanUp() {
        // Releases both screenshot bitmaps and detaches the tracker from the input listener.
        leftBitmapReuser.clear();
        rightBitmapReuser.clear();
        viewer.getWebviewController().getInputListener().setFingerTracker(null);
    }

    /**
     * Gets the left translation of the view based on the page progression direction.
     * @param initial True to get the initial translation for the view, false to get the final.
     * @return The amount of translation to use relative to the left edge of the parent view.
     */
    public float getTranslation(boolean initial) {
        // With width 1080, left-to-right runs from 0 to -1080 and right-to-left from -1080 to 0.
        boolean alignLeft = (pageLeftToRight && initial) || (!pageLeftToRight && !initial);
        return alignLeft ? 0 : -mainLayout.getWidth();
    }

    /**
     * Set up the images on the image views, and initialize them to the right position.
     */
    private void setupImageView() {
        // Places the strip at its start offset before it is shown, so the first frame does not
        // jump.
        animationView.setVisibility(View.VISIBLE);
        
        // Initialize the image view to the correct position.
        slider.setTranslation(animationView, new PointF(getTranslation(true), 0f));
    }

    public LinearLayout getAnimationView() {
        return animationView;
    }

    public ViewSlider getSlider() {
        return slider;
    }

}
