package com.mirivio.android.reading.epub3.transitions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivio.android.reading.epub3.EPub3Viewer;
import com.mirivio.android.reading.epub3.transitions.pagecurl.controller.CurledPageFingerTracker;
import com.mirivio.android.reading.epub3.transitions.pagecurl.controller.RadiusCalculator;
import com.mirivio.android.reading.epub3.transitions.pagecurl.model.CurledPage;
import com.mirivio.android.reading.epub3.transitions.pagecurl.view.DoublePageViewport;
import com.mirivio.android.reading.epub3.transitions.pagecurl.view.PageRenderer;
import com.mirivio.android.reading.epub3.transitions.pagecurl.view.PageTurnGLView;
import com.mirivio.android.reading.epub3.transitions.pagecurl.view.SinglePageViewport;
import com.mirivio.android.reading.epub3.transitions.pagecurl.view.Viewport;

/**
 * {@link Transition} for the Page Curl animation.
 */
public class CurlTransition extends BaseTransition {

    private EPub3Viewer viewer;
    private ViewGroup mainLayout;
    private View screenshotLayout;
    private PageTurnGLView curlView;
    private CurledPage pageModel;
    private PageRenderer renderer;
    private RadiusCalculator radiusCalculator;
    private BitmapReuser oldPageReuser;
    private BitmapReuser newPageReuser;
    private ImageView imageView;
    private PointF originalAxis;
    private boolean pageForward;
    private CurledPageFingerTracker fingerTracker;
    private Viewport viewport;

    /**
     * The finger tracker is registered with the input listener here and only detached again in
     * cleanUp.
     */
    public CurlTransition(EPub3Viewer viewer) {
        this.viewer = viewer;
        this.mainLayout = viewer.getePubContainer();
        this.screenshotLayout = viewer.getScreenshotContainer();

        this.pageModel = new CurledPage();
        this.viewport = new SinglePageViewport();
        this.curlView = new PageTurnGLView(viewer);

        this.renderer = new PageRenderer(curlView.getContext(), pageModel, viewport);
        // Frames are drawn only on requestRender, which FrameRunnable calls after each model
        // update.
        curlView.setRenderer(renderer);
        curlView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        curlView.setVisibility(View.INVISIBLE);

        this.radiusCalculator = new RadiusCalculator(pageModel, viewport);

        this.oldPageReuser = new BitmapReuser();
        this.newPageReuser = new BitmapReuser();

        this.imageView = new ImageView(viewer);

        this.fingerTracker = new CurledPageFingerTracker(curlView, pageModel, viewport);
        viewer.getWebviewController().getInputListener().setFingerTracker(this.fingerTracker);
    }

    @Override
    protected void onInitializeTransition(boolean forward) {

        boolean usingSpreads = viewer.getWebviewController().isUseTwoPageSpread();

        // The viewport is replaced only when the spread mode changes, and the renderer, radius
        // calculator and finger tracker are all switched together so they share one viewport.
        if (usingSpreads) {
            if (!(viewport instanceof DoublePageViewport)) {
                viewport = new DoublePageViewport();
                renderer.setViewport(viewport);
                radiusCalculator.setViewport(viewport);
                fingerTracker.setViewport(viewport);
            }
            // For left-to-right books paging forward gives reversed false; for right-to-left books
            // it gives reversed true.
            viewport.setReversed(viewer.isPageProgressionRightToLeft() ? forward : !forward);
        } else if (!usingSpreads) {
            if (!(viewport instanceof SinglePageViewport)) {
                viewport = new SinglePageViewport();
                renderer.setViewport(viewport);
                radiusCalculator.setViewport(viewport);
                fingerTracker.setViewport(viewport);
            }
           // With single pages the reversal depends only on the book's page progression, not on
           // direction.
           viewport.setReversed(viewer.isPageProgressionRightToLeft());
        }

        viewport.setSize(mainLayout.getWidth(), mainLayout.getHeight());

        // with spreads the curl always runs forward; the direction is carried by the
        // viewport's reversal set above.
        if (usingSpreads) {
            pageForward = true;
        } else {
            pageForward = forward;
        }

        Point point = viewer.getWebviewController().getInputListener().getNavigationTouch();

        // without a navigation touch, start 2/3 of the way down the screen
        int axisY = point != null ? point.y : mainLayout.getHeight() * 2 / 3;

        // when paging backward, the handle is mirrored vertically.
        if (!pageForward) {
            // Example: viewport height 1200 and touch y 300 give a handle of 900.
            radiusCalculator.setHandle(viewport.getHeight() - axisY);
        } else {
            radiusCalculator.setHandle(axisY);
        }

        PointF handle = new PointF();
        radiusCalculator.getHandle(handle);
        // The axis y is taken relative to the vertical centre; a handle at y 900 on a 1200-high
        // viewport gives 300.
        originalAxis = new PointF(handle.x, handle.y - viewport.getHeight() / 2.0f);
        // The curl is anchored at x 0, on the bottom edge if the handle is below the middle,
        // otherwise on the top edge.
        PointF handleLocation = new PointF(0, handle.y > viewport.getHeight() / 2.0f ? viewport.getHeight() : 0);

        int bgColor = viewer.getResources().getColor(viewer.getChapterLoadingResourceColorForAppearance(viewer.getAppearance()));
        Bitmap screenshot = takeScreenshot(screenshotLayout, oldPageReuser);

        // update the page model
        pageModel.setCurrentBitmap(screenshot);
        pageModel.setAxisOrigin(handleLocation.x, handleLocation.y);
        pageModel.setAxis(0, 1);
        pageModel.setRadius(pageForward ? 60000 : 0);
        pageModel.setAnimationDirection(pageForward);
        pageModel.setWashoutColor(bgColor);

        // the ImageView shows the current screenshot above the curl layer until the curl starts
        imageView.setImageBitmap(screenshot);

        // show the curl layer
        curlView.setVisibility(View.VISIBLE);

        if (curlView.getParent() == null) {
            // The curl view stays attached between transitions until cleanUp, so it is added only
            // once, above child 0.
            mainLayout.addView(curlView, 1);
        }

        // put the image view at the top.
        mainLayout.addView(imageView, 2);
    }

    @Override
    protected void onRunTransition() {
        // enables the CurlView animation to start.
        mainLayout.post(() -> {
            // This second screenshot is taken after a post, so it shows the new page.
            final Bitmap screenshot = takeScreenshot(screenshotLayout, newPageReuser);

            // pass through the GL thread before applying the bitmap on the UI thread
            curlView.queueEvent(() -> {
                // Queuing on the GL thread first means the bitmap is applied only after GL events
                // already queued have run.
                mainLayout.post(() -> {
                    // only continue if the transition is still animating.
                    if (getTransitionState() == TransitionState.ANIMATING) {
                        // remove the screenshot overlay so the curl underneath is visible.
                        mainLayout.removeView(imageView);
                        pageModel.setNextBitmap(screenshot);
                        // A drag in progress hands the curl to the finger tracker; otherwise a
                        // fixed 500 ms animation plays.
                        if (fingerTracker.isTracking()) {
                            fingerTracker.startAnimating();
                        } else {
                            MyAnimationUpdater updater = new MyAnimationUpdater();
                            // Sets the first frame before the animator starts.
                            updater.setTime(0);
                            // ObjectAnimator finds setTime by the property name "time", so
                            // renaming that method breaks the animation.
                            ObjectAnimator animation = ObjectAnimator.ofFloat(updater, "time", 0, 1);
                            // onAnimationEnd also fires after a cancel, so the transition is
                            // finished as successful either way.
                            animation.addListener(updater);
                            animation.setDuration(500);
                            animation.start();
                        }
                    }
                });
            });
        });
    }

    @Override
    public void cleanUp() {
        oldPageReuser.clear();
        newPageReuser.clear();
        mainLayout.removeView(curlView);
        viewer.getWebviewController().getInputListener().setFingerTracker(null);
    }

    @Override
    protected void onFinishTransition(boolean success) {
        // Success shows the new page's screenshot; failure restores the screenshot of the page
        // that was shown before.
        imageView.setImageBitmap(success ? newPageReuser.getCachedBitmap() : oldPageReuser.getCachedBitmap());
        if (imageView.getParent() == null) {
            mainLayout.addView(imageView, 2);
        }

        // Hiding the curl and removing the overlay are deferred to a later UI pass;
        // resetTransition then leaves FINISHING, as required by needsReset returning true.
        mainLayout.post(() -> {
            curlView.setVisibility(View.INVISIBLE);
            mainLayout.removeView(imageView);
            resetTransition();
        });
    }

    @Override
    protected boolean needsReset() {
        return true;
    }

    /**
     * Class responsible for taking in the time value of the animation ({@link ObjectAnimator}) and updating
     * the page model with new radius and axis information.
     */
    private class MyAnimationUpdater extends AnimatorListenerAdapter {

        private FrameRunnable frameRunnable = new FrameRunnable();
        public void setTime(float time) {

            // Paging forward runs time from 1 down to 0.
            if (pageForward) {
                time = 1 - time;
            }

            float startX = -pageModel.getWidth();
            float endX = pageModel.getWidth();

            // x moves linearly from -width to +width; with width 800 and time 0.25 it is -400.
            frameRunnable = new FrameRunnable();
            frameRunnable.x = (endX - startX) * time + startX;
            frameRunnable.axis.set(-originalAxis.y * time, originalAxis.x);
            // Each frame gets its own runnable carrying that frame's values.
            curlView.queueEvent(frameRunnable);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            finishTransition(true);
        }

        /**
         * Runnable that's passed off to the GLThread to set the axis and radius of the PageModel
         * together and request a render.
         */
        private class FrameRunnable implements Runnable {

            public float x;
            public PointF axis = new PointF();

            @Override
            public void run() {
                // Axis and radius are applied together on the GL thread before the render request.
                pageModel.setAxis(axis.x, axis.y);
                pageModel.setRadius(radiusCalculator.getRadius(x));
                curlView.requestRender();
            }
        }
    }
}
