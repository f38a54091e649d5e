/*
 * Covers the page with a screenshot while the content changes underneath, then fades that
 * screenshot away to reveal the new page. The base class's call order is initialize, run, then
 * finish. Initializing captures the screenshot into an overlay. Running posts the fade, and its
 * completion callback posts finishTransition(true). Finishing removes the overlay, and because
 * needsReset is not overridden the state returns straight to READY.
 */
package com.mirivio.android.reading.epub3.transitions;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivio.android.ui.ViewFader;

/**
 * Transition that fades out the current page and reveals the next or previous page.
 */
public class FadeTransition extends BaseTransition {

    private ImageView imageView;
    private ViewFader fader;
    private Bitmap bitmap;
    private BitmapReuser bitmapReuser;
    private ViewGroup mainLayout;
    private View screenshotLayout;

    public FadeTransition(Context context, ViewGroup mainLayout, View screenshotLayout) {
        imageView = new ImageView(context);
        fader = new ViewFader(200);
        bitmapReuser = new BitmapReuser();

        this.mainLayout = mainLayout;
        this.screenshotLayout = screenshotLayout;

    }

    @Override
    protected void onInitializeTransition(boolean pageForward) {
        bitmap = takeScreenshot(screenshotLayout, bitmapReuser);
        setupImageView(bitmap);
        // The overlay is only added when detached, because adding a view that already has a parent
        // throws.
        if (imageView.getParent() == null) {
            mainLayout.addView(imageView, 1);
        }
    }

    @Override
    protected void onRunTransition() {
        // The fade is posted so it starts after the work already queued on the UI thread, and the
        // finish is posted again from the fade's callback.
        mainLayout.post(() ->
            fader.fade(imageView, false, () -> mainLayout.post(
                    () -> finishTransition(true)
            ))
        );
    }

    @Override
    protected void onFinishTransition(boolean success) {
        mainLayout.removeView(imageView);
    }

    @Override
    public void cleanUp() {
        bitmapReuser.clear();
    }

    /**
     * Resets and sets {@link #imageView}'s visibility and alpha. Sets the content of the imageView
     * to the newly-taken {@link #bitmap}.
     */
    private void setupImageView(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        // Visibility and alpha are reset on each use, since the overlay view is reused from one
        // transition to the next.
        imageView.setAlpha(1f);
    }
}
