package com.mirivio.android.reading.comics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.android.rakuten.IRakutenBubbleDetectionDelegate;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.reading.dogear.DogEarView;
import com.mirivio.android.views.ZoomView;

/**
 * One spread of the comics viewer: the left and right page images fitted to the screen, a
 * dog-ear on each page, pan and zoom. Each side keeps a screen-sized bitmap and, once loaded,
 * the full-resolution one.
 */
public class ComicsZoomView extends ZoomView {

    private final FrameLayout content;
    private final LinearLayout pages;
    private final ImageView leftImage;
    private final ImageView rightImage;
    private final DogEarView leftDogearView;
    private final DogEarView rightDogearView;
    private final IRakutenBubbleDetectionDelegate bubbleDelegate;

    private Bitmap scaledLeft;
    private Bitmap scaledRight;
    private Bitmap finalLeft;
    private Bitmap finalRight;
    private boolean leftBlack;
    private boolean rightBlack;
    private Rect leftDogearRect;
    private Rect rightDogearRect;

    /** @param viewPager the pager the spread is shown in, which turns the pages */
    public ComicsZoomView(ComicsViewer viewer, ViewPager viewPager) {
        super(viewer, true);

        content = new FrameLayout(viewer);
        pages = new LinearLayout(viewer);
        pages.setOrientation(LinearLayout.HORIZONTAL);
        leftImage = new ImageView(viewer);
        rightImage = new ImageView(viewer);
        leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
        rightImage.setScaleType(ImageView.ScaleType.FIT_XY);
        pages.addView(leftImage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        pages.addView(rightImage, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        content.addView(pages, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        leftDogearView = new DogEarView(viewer);
        leftDogearView.setIsRight(false);
        rightDogearView = new DogEarView(viewer);
        rightDogearView.setIsRight(true);
        content.addView(leftDogearView, new FrameLayout.LayoutParams(0, 0));
        content.addView(rightDogearView, new FrameLayout.LayoutParams(0, 0));

        content.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(content);

        bubbleDelegate = RakutenDelegateProvider.getBubbleDetectionDelegate(this);
    }

    public IRakutenBubbleDetectionDelegate getBubbleDelegate() {
        return bubbleDelegate;
    }

    /** Bubbles are drawn by the bubble delegate over this view; closing one is a tap it handles. */
    public void hideBubbles() {
        if (bubbleDelegate != null) {
            bubbleDelegate.hideBubbles();
        }
    }

    /**
     * @param isScaled whether this is the screen-sized bitmap (else the full-resolution one)
     * @param isBlack whether the page has no image, shown as a blank page
     */
    public void setLeftBitmap(Bitmap bitmap, boolean isScaled, boolean isBlack) {
        leftBlack = isBlack;
        if (isScaled) {
            scaledLeft = bitmap;
        } else {
            finalLeft = bitmap;
        }
    }

    public void setRightBitmap(Bitmap bitmap, boolean isScaled, boolean isBlack) {
        rightBlack = isBlack;
        if (isScaled) {
            scaledRight = bitmap;
        } else {
            finalRight = bitmap;
        }
    }

    /** Shows the full-resolution bitmaps when asked and loaded, else the scaled ones. */
    public void updateImageViews(boolean isFinal) {
        Bitmap left = isFinal && finalLeft != null ? finalLeft : scaledLeft;
        Bitmap right = isFinal && finalRight != null ? finalRight : scaledRight;
        show(leftImage, left, leftBlack);
        show(rightImage, right, rightBlack);
    }

    private void show(ImageView image, Bitmap bitmap, boolean black) {
        image.setImageBitmap(bitmap);
        image.setBackgroundColor(bitmap == null && black ? Color.WHITE : Color.TRANSPARENT);
    }

    /** Drops the full-resolution bitmaps and shows the scaled ones again. */
    public void fallbackToScaledBitmap() {
        finalLeft = recycle(finalLeft);
        finalRight = recycle(finalRight);
        updateImageViews(false);
    }

    public void clearBitmaps(boolean includeUnscaledBitmaps) {
        leftBlack = false;
        rightBlack = false;
        leftImage.setImageBitmap(null);
        rightImage.setImageBitmap(null);
        scaledLeft = recycle(scaledLeft);
        scaledRight = recycle(scaledRight);
        if (includeUnscaledBitmaps) {
            finalLeft = recycle(finalLeft);
            finalRight = recycle(finalRight);
        }
    }

    private static Bitmap recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return null;
    }

    /**
     * Fits the spread of the given size to the screen, centred, and puts a dog-ear of the given
     * size in the top outer corner of each page. A spread twice as wide as its right page holds
     * two pages; otherwise the right page alone fills it.
     */
    public void updateMargins(int width, int height, ComicsViewer.DisplaySize metrics, int dogearSize) {
        int screenWidth = metrics.getWidthPixels();
        int screenHeight = metrics.getHeightPixels();
        if (width <= 0 || height <= 0) {
            return;
        }
        float fit = Math.min(screenWidth / (float) width, screenHeight / (float) height);
        int fittedWidth = Math.round(width * fit);
        int fittedHeight = Math.round(height * fit);
        int left = (screenWidth - fittedWidth) / 2;
        int top = (screenHeight - fittedHeight) / 2;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fittedWidth, fittedHeight, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = left;
        params.topMargin = top;
        pages.setLayoutParams(params);
        boolean doublePage = scaledLeft != null || (scaledRight != null && width >= scaledRight.getWidth() * 2);
        leftImage.setVisibility(doublePage ? VISIBLE : GONE);

        leftDogearRect = new Rect(left, top, left + dogearSize, top + dogearSize);
        rightDogearRect = new Rect(left + fittedWidth - dogearSize, top, left + fittedWidth, top + dogearSize);
        place(leftDogearView, leftDogearRect);
        place(rightDogearView, rightDogearRect);
    }

    private static void place(DogEarView view, Rect rect) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height(), Gravity.TOP | Gravity.LEFT);
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        view.setLayoutParams(params);
    }

    /** @param margin the empty space beside the page at the current scale */
    public boolean isOnLeftPageBoundary(float margin) {
        return getApparentOrigin().x + margin >= -1f;
    }

    public boolean isOnRightPageBoundary(float margin) {
        float right = getApparentOrigin().x + content.getWidth() * getScale() - margin;
        return right <= getWidth() + 1f;
    }

    public DogEarView getLeftDogearView() {
        return leftDogearView;
    }

    public DogEarView getRightDogearView() {
        return rightDogearView;
    }

    public Rect getLeftDogearRect() {
        return leftDogearRect;
    }

    public Rect getRightDogearRect() {
        return rightDogearRect;
    }
}
