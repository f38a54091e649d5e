/*
 * Shows a fixed-layout comic as a horizontally paged ViewPager whose items are zoomable spread
 * views, holding at most three spreads in the parallel slot arrays views and
 * currentlyLoadedSpreads. Each spread first gets bitmaps sized to the screen from a background
 * task. Once a page has stayed selected for one second, a timer reloads that spread at full
 * resolution, capped by the root view's max texture size, while other slots fall back to their
 * scaled images. Taps, flings and jumps prune slots outside the target spread ±1 before moving the
 * pager, so the adapter's instantiateItem finds a free slot. Right-to-left books mirror pager
 * items against spread numbers, and on non-tablet devices the zoom level carries over to
 * neighbouring spreads.
 */
package com.mirivio.android.reading.comics;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.PageSpread;
import com.mirivio.android.content.Volume;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.reading.callbacks.ContentViewerListener;
import com.mirivio.android.reading.common.BookmarkSyncer;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.dogear.DogEarView;
import com.mirivio.android.reading.fixedlayout.AbstractFLEPubViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.SimplePagerAdapter;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.util.DeviceUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.LangUtil;
import com.mirivio.android.views.ZoomView;

import java.util.Timer;
import java.util.TimerTask;

public class ComicsViewer extends AbstractFLEPubViewer implements ViewPager.OnPageChangeListener,
        ZoomView.OnScaleChangeListener {
    private static final String LOG_TAG = ComicsViewer.class.getSimpleName();

    /**
     * Created lazily by scheduleUnscaledBitmapLoading and reused for every upgrade; onDestroy
     * cancels it and drops the reference.
     */
    private Timer timer;
    /**
     * The pending full-resolution load. It is cancelled whenever a newer one is scheduled, on
     * pause and on configuration change, so only the last scheduled spread is upgraded.
     */
    private TimerTask timerTask;

    /**
     * Reports screen size in pixels. From KitKat on it asks Display.getRealSize on every call, so
     * the value follows rotation and includes system decoration. Earlier versions read
     * DisplayMetrics once in the constructor, which is why the viewer builds a new instance after
     * a configuration change.
     */
    public static final class DisplaySize {
        private Point size;
        private DisplayMetrics metrics;
        private Display display;
        private boolean isKitKatOrLater;

        /**
         * On KitKat or later the shared Point is refilled on each call, so successive calls can
         * differ if the display changed in between.
         */
        public int getWidthPixels() {
            final int dimension;
            if (isKitKatOrLater) {
                display.getRealSize(size);
                dimension = size.x;
            } else {
                dimension = metrics.widthPixels;
            }

            return dimension;
        }

        public int getHeightPixels() {
            final int dimension;
            if (isKitKatOrLater) {
                display.getRealSize(size);
                dimension = size.y;
            } else {
                dimension = metrics.heightPixels;
            }

            return dimension;
        }

        /**
         * Only one of size or metrics is created, matching the branch the getters take. metrics is
         * filled here and not refreshed afterwards.
         */
        private DisplaySize(final Display display) {
            this.display = display;
            this.isKitKatOrLater = DeviceFactory.INSTANCE.isKitKatOrLater();
            if (isKitKatOrLater) {
                this.size = new Point();
            } else {
                this.metrics = new DisplayMetrics();
                this.display.getMetrics(metrics);
            }
        }
    }

    /**
     * Zoom views presenting the currently loaded spreads
     */
    private ComicsZoomView[] views = new ComicsZoomView[3];

    /**
     * SpreadInfo for each of the views
     */
    private SpreadInfo[] currentlyLoadedSpreads = new SpreadInfo[3];
    /**
     * Slot index used by the last adapter-driven load. getAvailableBitmapPosition falls back to it
     * when all three slots are occupied; it is -1 before any load.
     */
    private int bitmapPosition = -1;

    /**
     * Time of the last accepted page action in milliseconds; the start value of -1 lets the first
     * action through.
     */
    private long lastTimeSincePageAction = -1;
    private ComicsViewerInputListener inputListener;
    /**
     * Dogear hit area in pixels, passed to every view's updateMargins.
     */
    private int dogearSize;
    /**
     * Rebuilt in handleConfigurationChanged; every bitmap target, margin and zoom position below
     * reads its size.
     */
    private DisplaySize metrics;
    private SimplePagerAdapter viewPagerAdapter;

    /**
     * Pager holding the spreads
     * Uses ComicsViewerPagerAdapter
     */
    private ComicsViewPager viewPager;

    /**
     * Stays true until the background check in doPostOnCreateTasks overwrites it with the
     * delegate's answer.
     */
    private boolean bubbleDetecatbleContent = true;
    /**
     * Decode config for content bitmaps; blank pages use RGB_565 instead.
     */
    private Bitmap.Config config;
    private boolean isTabletDevice;
    /**
     * Always the opposite of isTabletDevice. When true, scale listeners are attached and neighbour
     * spreads follow the current zoom; when false, zoom is reset on paging.
     */
    private boolean shouldMaintainZoom;
    /**
     * Loads dogear state and updates each spread's left and right dogear views; it is also
     * registered for lifecycle callbacks.
     */
    private ComicsViewerDogEarController dogearController;

    /*package*/ ComicsRootView rootView;

    /**
     * Display size and the tablet flag are set before the pager is wired, since spread loads read
     * both. The adapter is set between onStartChapterLoading and onStopChapterLoading, so during
     * that window loadSpread skips spreads outside currentSpreadNum ±1.
     */
    @Override
    protected void doPostOnCreateTasks() {
        super.doPostOnCreateTasks();

        rootView = (ComicsRootView) findViewById(R.id.comics_viewer);
        metrics = new DisplaySize(getWindowManager().getDefaultDisplay());

        isTabletDevice = DeviceUtil.isTabletDevice();
        shouldMaintainZoom = !isTabletDevice;

        config = Bitmap.Config.ARGB_8888;
        dogearSize = getResources().getDimensionPixelSize(R.dimen.dogear_hit_area);

        // set up the images
        content.getEPubInfo().getEPubItems().populateImageItems();

        dogearController = new ComicsViewerDogEarController(this);
        lifecycleDispatcher.addOnViewerListener(dogearController);

        onStartChapterLoading();
        viewPager = (ComicsViewPager) findViewById(R.id.comics_viewer_view_pager);
        viewPager.setComicsViewer(this);
        if (LangUtil.isJapanese(content.getLanguage())) {
            // For example, a display 1080 px wide gives a 54 px gap between pages.
            viewPager.setPageMargin(metrics.getWidthPixels() / 20); // 1/20 of DISPLAY's width
        }
        inputListener = new ComicsViewerInputListener(this);
        // Gestures recognised through inputListener take priority over zoom-view handling in the
        // touch listener below.
        final GestureDetector gestureDetector = new GestureDetector(this, inputListener);

        viewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean handled = gestureDetector.onTouchEvent(event);
                // Touches the detector does not consume go to the zoom view only once the spread
                // has its full-resolution bitmap or is zoomed past 1. Returning false otherwise
                // leaves the event to the pager's own swipe handling.
                if (!handled) {
                    int currentBitmapPosition = getCurrentBitmapPosition();
                    if (currentBitmapPosition != -1) {
                        ComicsZoomView view = views[currentBitmapPosition];
                        if (view != null) {
                            if (currentlyLoadedSpreads[currentBitmapPosition].isFinalBitmap() || view.getScale() > 1.0f) {
                                handled = views[currentBitmapPosition].onTouchEvent(event);
                            }
                        }
                    }
                }
                return handled;
            }
        });

        // Setting the adapter lets the pager call instantiateItem, which fills the slots through
        // loadSpread.
        viewPagerAdapter = new ComicsViewerPagerAdapter();
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(this);

        onStopChapterLoading();

        // Now we can sync the local and remote bookmarks
        syncLocalAndRemoteBookmarks();

        // Show the current page of the syncedBookmark
        viewPager.setCurrentItem(getSpreadNumFromPage(currentSpreadNum), false);
        // if we are ON the first page, that means onPageSelected will never be called, therefore we go ahead and
        // call onPageSelected now so that the current page number and save bookmark updated correctly
        selectFirstPageIfNecessary();

        // Dogears load off the UI thread and the current spread is marked afterwards unless a
        // chapter load is running. Scaled loads in loadSpread also check dogears for each spread
        // as it arrives.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                dogearController.loadDogears();
            }

            @Override
            protected void onPostExecute() {
                if (!isChapterLoadingInProgress()) {
                    dogearController.checkForDogearsOnCurrentSpread();
                }
            }
        }.submit();

        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                // The field is written from the background task; allowBubbleDetection reads
                // whatever value is present at the time.
                bubbleDetecatbleContent = RakutenDelegateProvider.getMiscDelegate().isContentBubbleDetectable(getContent());

            }
        }.submit();
    }

    @Override
    protected int getLayoutID() {
        return R.layout.comics_viewer;
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so no queued full-resolution load runs after destruction.
        // Bitmaps, including unscaled ones, are released only if content finished loading.
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (hasLoaded()) {
            clearBitmaps(true);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the first-time bubble detection dialog; other ids go to the superclass.
        final Dialog dialog;
        switch (id) {
            case R.id.fte_bubble_detection_dialog:
                dialog = UIHelper.INSTANCE.getFTEDialog(this, R.string.bubble_detection_fte_message);
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected ContentViewerListener<Volume> createContentViewerListener() {
        return new ComicsContentViewerListener();
    }

    @Override
    public void resetZoom() {
        // Resets every slot without animation; resetZoom(int, boolean) skips slots that have no
        // view.
        for (int i = 0; i < views.length; i++) {
            resetZoom(i, false);
        }
    }

    /**
     * Clear bitmaps from ImageViews and recycle them
     */
    private void clearBitmaps(final boolean includeUnscaledBitmaps) {
        // Passes the flag to every view that exists. reloadScaledBitmaps passes false, while
        // destruction and a full spread reload pass true.
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].clearBitmaps(includeUnscaledBitmaps);
            }
        }
    }

    /**
     * Check through all currently loaded Spreads
     * Fall back on the scaled bitmap for any spreads still loading the unscaled bitmap
     */
    private void fallBackToScaledBitmaps() {
        // Only slots marked final are touched. Clearing the flag makes the spread eligible for
        // another timed upgrade, and at scale 1 it makes touches pass to the pager again.
        for (int i = 0; i < currentlyLoadedSpreads.length; i++) {
            SpreadInfo spreadInfo = currentlyLoadedSpreads[i];
            if (spreadInfo != null && spreadInfo.isFinalBitmap()) {
                views[i].fallbackToScaledBitmap();
                spreadInfo.setIsFinalBitmap(false);
            }
        }
    }

    /**
     * Adapter entry point. It picks the first empty slot, or reuses the previous load's slot when
     * all three are taken, and records it in bitmapPosition before a scaled load.
     */
    private View loadSpread(final int spreadNum) {
        bitmapPosition = getAvailableBitmapPosition();
        return loadSpread(spreadNum, bitmapPosition, false);
    }

    /**
     * Loads one spread into a slot in two modes. isFinal false decodes screen-sized bitmaps and
     * wipes the view first; isFinal true decodes full-resolution bitmaps for the spread already in
     * the slot. The slot's view is returned at once and its bitmaps arrive later in onPostExecute.
     */
    private View loadSpread(final int spreadNum, final int bitmapPosition, final boolean isFinal) {
        // Views are created lazily and then reused; only non-tablet devices listen to their scale
        // changes.
        if (views[bitmapPosition] == null) {
            views[bitmapPosition] = new ComicsZoomView(this, viewPager);
            if (shouldMaintainZoom) {
                views[bitmapPosition].addOnScaleChangeListener(this);
            }
        }

        // Inside the chapter-loading window, a spread more than one away from currentSpreadNum
        // gets its slot's view back with no bitmap or SpreadInfo change.
        if (isChapterLoadingInProgress() && !isSpreadNumWithinBounds(currentSpreadNum, spreadNum)) {
            // dont bother loading stuff for the wrong chapters!
            return views[bitmapPosition];
        }

        // A final load first drops every slot already marked final back to its scaled image before
        // this spread is upgraded.
        if (!isFinal) {
            views[bitmapPosition].clearBitmaps(true);
        } else {
            fallBackToScaledBitmaps();
        }

        // A final load keeps the slot's SpreadInfo and the scaled dimensions recorded on it. A
        // scaled load, or a final load into an empty slot, starts a fresh SpreadInfo.
        if (currentlyLoadedSpreads[bitmapPosition] != null && isFinal) {
            currentlyLoadedSpreads[bitmapPosition].setIsFinalBitmap(true);
        } else {
            currentlyLoadedSpreads[bitmapPosition] = new SpreadInfo(spreadNum, isFinal);
        }

        new BaseAsyncTask<SpreadInfo, Void, Void>() {
            private Bitmap leftBitmap = null;
            private Bitmap rightBitmap = null;
            private boolean isLeftBlack = true;
            private boolean isRightBlack = true;
            private boolean isDoublePageSkeleton;

            // Dogears are hidden while a scaled load is pending and rechecked in onPostExecute;
            // final loads leave them as they are.
            @Override
            protected void onPreExecute() {
                if (!isFinal) {
                    views[bitmapPosition].getLeftDogearView().setVisible(false);
                    views[bitmapPosition].getRightDogearView().setVisible(false);
                }
            }

            @Override
            protected Void doInBackground(final SpreadInfo... params) {
                // params[0] is the SpreadInfo held in the slot at submit time, so the flags below
                // land on that object even if the slot is cleared or reassigned meanwhile.
                SpreadInfo currentlyLoadedSpread = params[0];
                PageSpread spread = spreadsToc.get(spreadNum);

                // A single-page spread decodes its centre item at full screen width into
                // rightBitmap. A double-page spread decodes left and right separately at half
                // width. Null data sets the matching isLeftBlack or isRightBlack flag.
                isDoublePageSkeleton = isDoublePageSkeleton(spreadNum);
                if (!isDoublePageSkeleton) {
                    byte[] data = getBytesFromEPubItem(spread.getCenter());
                    rightBitmap = createBitmapFromSpread(data, isFinal, false);
                    isRightBlack = data == null;
                } else {
                    byte[] data = getBytesFromEPubItem(spread.getLeft());
                    leftBitmap = createBitmapFromSpread(data, isFinal, true);
                    isLeftBlack = data == null;

                    data = getBytesFromEPubItem(spread.getRight());
                    rightBitmap = createBitmapFromSpread(data, isFinal, true);
                    isRightBlack = data == null;
                }

                currentlyLoadedSpread.setIsFinalBitmap(isFinal);
                // For a single page isLeftBlack stays true, so the spread counts as blank exactly
                // when the centre image had no data. Blank spreads are skipped by the timed
                // upgrade.
                currentlyLoadedSpread.setIsBlankBitmap(isLeftBlack && isRightBlack);

                // Scaled dimensions are recorded only on scaled loads, so zoom and paging maths
                // keep using screen-sized numbers after the final upgrade. For a double page the
                // width is one half doubled, e.g. a 540×1600 left half records 1080×1600.
                if (!isFinal) {
                    if (leftBitmap != null) {
                        currentlyLoadedSpread
                                .setScaledBitmapWidth(isDoublePageSkeleton ? leftBitmap.getWidth() * 2 : leftBitmap
                                        .getWidth());
                        currentlyLoadedSpread.setScaledBitmapHeight(leftBitmap.getHeight());
                    } else if (rightBitmap != null) {
                        currentlyLoadedSpread
                                .setScaledBitmapWidth(isDoublePageSkeleton ? rightBitmap.getWidth() * 2 : rightBitmap
                                        .getWidth());
                        currentlyLoadedSpread.setScaledBitmapHeight(rightBitmap.getHeight());
                    }
                }

                // Marks the slot as usable by scaleAdjacentPage.
                currentlyLoadedSpread.setHasLoadedBitmap(true);
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {

                // Each view gets its bitmap, whether that bitmap is scaled, and whether that side
                // had no image data.
                views[bitmapPosition].setLeftBitmap(leftBitmap, !isFinal, isLeftBlack);
                views[bitmapPosition].setRightBitmap(rightBitmap, !isFinal, isRightBlack);
                views[bitmapPosition].updateImageViews(isFinal);

                // Width and height come from the left bitmap when present, else the right one,
                // with a double page counting one half's width twice.
                int width = 0;
                int height = 0;
                if (leftBitmap != null) {
                    width = isDoublePageSkeleton ? leftBitmap.getWidth() * 2 : leftBitmap.getWidth();
                    height = leftBitmap.getHeight();
                }

                if (rightBitmap != null && width == 0) {
                    width = isDoublePageSkeleton ? rightBitmap.getWidth() * 2 : rightBitmap.getWidth();
                    height = rightBitmap.getHeight();
                }

                // Only scaled loads update margins, dogears and zoom; a final upgrade keeps the
                // layout set by the scaled pass.
                if (!isFinal) {
                    views[bitmapPosition].updateMargins(width, height, metrics, dogearSize);
                    dogearController.checkForDogearsOnSpread(spreadNum, views[bitmapPosition]
                            .getLeftDogearView(), views[bitmapPosition].getRightDogearView());

                    // When the user flips right and left the zoom should remain as it was previously
                    if (shouldMaintainZoom) {
                        int currentBitmapPosition = getBitmapPosition(currentSpreadNum);
                        if (currentBitmapPosition != -1 && views[currentBitmapPosition] != null) {
                            float scale = views[currentBitmapPosition].getScale();
                            // In left-to-right books a spread at or after the current one counts
                            // as the right neighbour, and right-to-left reverses this. For
                            // example, with current spread 4 and loaded spread 5, it is
                            // right-adjacent in LTR but left-adjacent in RTL.
                            boolean isRightAdjacent = isPageProgressionRightToLeft() ? currentSpreadNum > spreadNum
                                    : currentSpreadNum <= spreadNum;
                            scaleAndPositionPage(bitmapPosition, scale, isRightAdjacent, width, height);
                        }
                    }
                }
            }

        }.submit(currentlyLoadedSpreads[bitmapPosition]);

        return views[bitmapPosition];
    }

    /**
     * Read failures are logged and turned into null, which createBitmapFromSpread draws as a white
     * page. A null item passes a null image item to the reader.
     */
    private byte[] getBytesFromEPubItem(final EPubItem item) {
        byte[] data = null;
        EPubItem imageItem = item == null ? null : item.getImageItem();
        try {
            data = EPubUtil.getInstance().readDataFromEPubItem(content.getId(), imageItem);
        } catch (final Exception e) {
            Log.e(LOG_TAG, "Unable to read image data from epub item", e);
        }

        return data;
    }

    /**
     * Scaled mode targets the full screen, or half its width for each page of a double spread.
     * Final mode decodes at native size when both dimensions fit the max texture size, otherwise
     * it samples down under that limit. For example, 3000×4500 against a 4096×4096 limit is too
     * tall and takes the sampled path.
     */
    private Bitmap createBitmap(final byte[] data, final boolean isFinal, final boolean isHalfOfScreen) {
        Bitmap bitmap;
        if (!isFinal) {
            bitmap = createScaledBitmap(data, new int[]{isHalfOfScreen ? metrics.getWidthPixels() / 2 : metrics.getWidthPixels(),
                            metrics.getHeightPixels()}, false);
        } else {
            // Check if the actual bitmap can be used as the texture otherwise create a scaled bitmap
            int[] bitmapDimensions = ImageHelper.INSTANCE.getImageDimensions(data);

            if ((bitmapDimensions[0] <= rootView.getMaxTextureSize()[0] && bitmapDimensions[1] <= rootView
                    .getMaxTextureSize()[1])) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = config;
                bitmap = ImageHelper.INSTANCE.getBitmap(data, false, options);
            } else {
                // The device OpenGL settings cannot handle the bitmap we provide. So create a scaled Bitmap which
                // should be smaller than what is required
                bitmap = createScaledBitmap(data, new int[]{rootView.getMaxTextureSize()[0],
                    rootView.getMaxTextureSize()[1]}, true);
            }

        }

        return bitmap;
    }

    /**
     * @param useCeil Whether the sampled dimensions are computed with ceil or with floor
     */
    private Bitmap createScaledBitmap(final byte[] data, final int[] availableDimensions, final boolean useCeil) {
        // inSampleSize starts from ImageHelper's estimate for the fitted size, at least 1. The
        // loop then doubles it until the predicted decoded size fits the max texture size, e.g.
        // 8000×3000 at sample 1 with a 2048 limit gives 8000, then 4000, then 2000 at sample 4.
        // useCeil predicts the rounded-up size, a check no looser than floor.
        int[] bitmapDimensions = ImageHelper.INSTANCE.getImageDimensions(data);

        int[] scaledDimensions = ImageHelper.INSTANCE.getScaledDimensions(availableDimensions[0], availableDimensions[1],
                bitmapDimensions[0], bitmapDimensions[1]);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = Math.max(1, ImageHelper.INSTANCE.getImageScaling(data, scaledDimensions[0], scaledDimensions[1]));

        int scaledBitmapWidth = useCeil ? (int) Math.ceil((double) bitmapDimensions[0] / options.inSampleSize) : (bitmapDimensions[0] / options.inSampleSize);
        int scaledBitmapHeight = useCeil ? (int) Math.ceil((double) bitmapDimensions[1] / options.inSampleSize) : (bitmapDimensions[1] / options.inSampleSize);

        // Is it possible that the image.inSampleSize is not able to reduce the image to a size that the device OpenGL settings are able to handle
        // Increase the sampling size in an interim hack to try and gradually reduce the size so that the device OpenGl is able to handle them
        while (scaledBitmapWidth > rootView.getMaxTextureSize()[0] || scaledBitmapHeight > rootView.getMaxTextureSize()[1]) {
            options.inSampleSize = options.inSampleSize * 2;
            scaledBitmapWidth = useCeil ? (int) Math.ceil((double) bitmapDimensions[0] / options.inSampleSize) : (bitmapDimensions[0] / options.inSampleSize);
            scaledBitmapHeight = useCeil ? (int) Math.ceil((double) bitmapDimensions[1] / options.inSampleSize) : (bitmapDimensions[1] / options.inSampleSize);
        }

        return ImageHelper.INSTANCE.getBitmap(data, false, options);
    }

    /**
     * Draws a bitmap with transparency over solid white into a new bitmap of the same size and
     * config, so transparent areas show white. The source bitmap is left as it is.
     */
    private Bitmap createWhiteBackgroundBitmap(final Bitmap bitmap) {
        Bitmap whiteBackgroundBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(whiteBackgroundBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return whiteBackgroundBitmap;
    }

    /**
     * Null data yields an RGB_565 white bitmap, sized by fitting the publication's viewport
     * dimensions to the screen or half screen through getScaledDimensions. Decoded images with
     * alpha are flattened onto white.
     */
    private Bitmap createBitmapFromSpread(final byte[] data, final boolean isFinal, final boolean isHalfOfScreen) {
        Bitmap bitmap;
        if (data != null) {
            bitmap = createBitmap(data, isFinal, isHalfOfScreen);
            if (bitmap.hasAlpha()) {
                bitmap = createWhiteBackgroundBitmap(bitmap);
            }
        } else {
            // this page has no image. create an all-white bitmap of the appropriate size
            int width = content.getEPubInfo().getViewportWidth();
            int height = content.getEPubInfo().getViewportHeight();
            // Determine the view of the bitmap within the block of space
            int[] bitmapDimensions = ImageHelper.INSTANCE.getScaledDimensions(
                    isHalfOfScreen ? metrics.getWidthPixels() / 2 : metrics.getWidthPixels(),
                            metrics.getHeightPixels(), width, height);
            bitmap = Bitmap.createBitmap(bitmapDimensions[0], bitmapDimensions[1], Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }
        return bitmap;
    }

    /**
     * Gets the view position of currentlyLoadedSpreads that matches the spreadNum
     * @return The view position. -1 if no matches
     */
    private int getBitmapPosition(final int spreadNum) {
        // Linear search over the three slots; the first slot holding spreadNum wins.
        for (int i = 0; i < currentlyLoadedSpreads.length; i++) {
            final SpreadInfo spreadInfo = currentlyLoadedSpreads[i];
            if (spreadInfo != null && spreadInfo.getSpreadNum() == spreadNum) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the bitmap position of the current spread
     * @return The bitmap position. -1 if no matches
     */
    private int getCurrentBitmapPosition() {
        // The pager's current item is converted to a spread number first, since for right-to-left
        // books the two differ.
        final int spreadNum = getSpreadNumFromPage(viewPager.getCurrentItem());
        return getBitmapPosition(spreadNum);
    }

    public ComicsZoomView getCurrentZoomView() {
        int currentBitmapPosition = getCurrentBitmapPosition();
        // Returns null when the current spread has no slot or its slot has no view yet.
        return currentBitmapPosition < 0 || views[currentBitmapPosition] == null ? null : views[currentBitmapPosition];
    }

    private void selectFirstPageIfNecessary() {
        if (viewPager.getCurrentItem() == 0) {
            onPageSelected(0);
        }
    }

    @Override
    public void onPageSelected(final int page) {
        // Central reaction to a new pager item. The order matters: zoom reset, spread update,
        // direction event, bookmark, slot pruning, fallback, upgrade scheduling, then neighbour
        // zoom.
        int previousSpreadNum = currentSpreadNum;

        // The reset looks up the slot by the old currentSpreadNum, so it must run before the
        // update below.
        if (!shouldMaintainZoom) {
            resetZoom(getBitmapPosition(previousSpreadNum), true);
        }

        currentSpreadNum = getSpreadNumFromPage(page);

        // No direction event is sent while the previous spread number is -1, and an equal spread
        // number counts as forward.
        if (previousSpreadNum != -1) {
            if (currentSpreadNum >= previousSpreadNum) {
                lifecycleDispatcher.onGoForward(this);
            } else {
                lifecycleDispatcher.onGoBackward(this);
            }
        }

        updateBookmark();
        onPageLoaded();

        //update the currentlyloaded spread array
        //Clear all pages outside of the range: currentSpreadNum-1 to currentsSpreadNum+1
        updateCurrentlyLoadedSpreadNums(currentSpreadNum);

        //update which views have loaded with scaled bitmaps
        //fallback on all views that have loaded with scaled bitmaps
        fallBackToScaledBitmaps();

        //schedule to update the current spread
        scheduleUnscaledBitmapLoading(currentSpreadNum);

        // set the new page at the current zoom
        // And update the bitmap margins of the previous page
        if (shouldMaintainZoom) {
            // Both neighbours take the current spread's scale. scaleAdjacentPage works in pager
            // items, so page is passed rather than the spread number.
            int bitmapPosition = getBitmapPosition(currentSpreadNum);
            if (bitmapPosition != -1 && views[bitmapPosition] != null) {
                float scale = views[bitmapPosition].getScale();
                scaleAdjacentPage(page, scale, false);
                scaleAdjacentPage(page, scale, true);
            }
        }
        hideBubbles();
    }

    @Override
    protected void onPause() {
        // Only the pending task is cancelled and the Timer stays until onDestroy. A new upgrade is
        // scheduled on the next page selection or reload.
        super.onPause();
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    /**
     * Debounces the full-resolution upgrade. Each call cancels the previous task and the new one
     * runs 1000 ms later on the timer thread. It re-finds the spread's slot then, since slots may
     * have been pruned or reused, skips spreads already final or blank, and posts loadSpread to
     * the UI thread. Rapid paging therefore only upgrades the spread scheduled last.
     */
    private void scheduleUnscaledBitmapLoading(final int spreadNumToLoad) {

        if (timerTask != null) {
            timerTask.cancel();
        }

        timerTask = new TimerTask() {
            @Override
            public void run() {
                final int bitmapPosition = getBitmapPosition(spreadNumToLoad);
                final SpreadInfo spreadInfo = bitmapPosition == -1 ? null : currentlyLoadedSpreads[bitmapPosition];
                if (spreadInfo != null && !spreadInfo.isFinalBitmap() &&
                        !spreadInfo.isBlankBitmap()) {
                    runOnUiThread(() -> {
                        loadSpread(spreadNumToLoad, bitmapPosition, true);
                    });
                }
            }
        };

        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(timerTask, 1000);
    }

    private int getAvailableBitmapPosition() {
        // Returns the first empty slot. When all three hold spreads it returns the previous load's
        // slot, whose contents loadSpread then replaces. Slots are emptied only by
        // updateCurrentlyLoadedSpreadNums and the full reload in handleConfigurationChanged.
        for (int i = 0; i < currentlyLoadedSpreads.length; i++) {
            if (currentlyLoadedSpreads[i] == null) {
                return i;
            }
        }
        return bitmapPosition;
    }

    /**
     * Check if any spreads are outside the bounds defined by isSpreadNumWithinBounds
     * Remove these spreads from currentlyLoadedSpreads array
     */
    private void updateCurrentlyLoadedSpreadNums(final int currentSpreadNum) {
        for (int i = 0; i < currentlyLoadedSpreads.length; i++) {
            SpreadInfo spreadInfo = currentlyLoadedSpreads[i];
            // Only the SpreadInfo is dropped; the view and its bitmaps stay in the slot until
            // loadSpread reuses it.
            if (spreadInfo != null && !isSpreadNumWithinBounds(currentSpreadNum, spreadInfo.getSpreadNum())) {
                currentlyLoadedSpreads[i] = null;
            }
        }
    }

    /**
     * Check if the spreadNum is within currentSpreadNum +/- 1
     */
    private boolean isSpreadNumWithinBounds(final int currentSpreadNum, final int spreadNum) {
        // Inclusive window: current 5 accepts 4, 5 and 6 and rejects 3 and 7.
        return spreadNum <= (currentSpreadNum + 1) && spreadNum >= (currentSpreadNum - 1);
    }

    /**
     * Required by OnPageChangeListener; scroll progress is not used here, nor is the scroll state
     * below.
     */
    @Override
    public void onPageScrolled(final int page, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /**
     * Only accepted actions move the timestamp. With taps every 100 ms, the ones at 0 and 400 ms
     * pass and those in between are rejected.
     */
    protected boolean allowPageAction() {
        long now = System.currentTimeMillis();
        if (now - lastTimeSincePageAction < 400) { // prevent tapping repeatedly to overpage
            return false;
        }
        lastTimeSincePageAction = now;
        return true;
    }

    /**
     * This is normally called after an onFling event has occurred
     */
    public boolean allowPagingFromFling(final boolean goForward) {
        // Flings always go through the edge check, unlike taps, which skip it on phones in
        // portrait.
        return allowPaging(getCurrentBitmapPosition(), goForward);
    }

    /**
     * If the location of the image is not on an edge, a tap should allow for the location to be moved left or right
     * Allow paging only if the image is on an edge of the view
     */
    private boolean allowPagingFromTap(final int currentBitmapPosition, final boolean goForward) {
        // A device that is not a tablet and is not in landscape mode always allows paging
        if (!isTabletDevice && !DeviceUtil.isLandscape()) {
            return true;
        }
        // Tablets, and phones in landscape, page only when the zoomed view sits at the edge in the
        // direction of travel.
        return allowPaging(currentBitmapPosition, goForward);
    }

    /**
     * Check if the zoom view is on the edge of the screen
     */
    private boolean allowPaging(final int currentBitmapPosition, final boolean goForward) {
        // If the spread has not been scaled, OR the scale is less than 1
        // It is okay to allow paging since the entire page is on screen
        if (currentBitmapPosition == -1) {
            return true;
        }

        ComicsZoomView view = views[currentBitmapPosition];
        if (view == null) {
            return true;
        }

        float currentScale = view.getScale();

        if (currentScale <= 1) {
            return true;
        }

        // When zoomed, forward paging in left-to-right books needs the right boundary and backward
        // needs the left; right-to-left swaps them. The horizontal margin from
        // getMarginBetweenBitmapAndScreen is passed to the boundary check.
        boolean isPageProgressionRightToLeft = isPageProgressionRightToLeft();
        // It is necessary to calculate the margins between the bitmap and screen (if scaling is smaller than the bitmap)
        float[] margins = getMarginBetweenBitmapAndScreen(currentlyLoadedSpreads[currentBitmapPosition].getScaledBitmapWidth(),
                currentlyLoadedSpreads[currentBitmapPosition].getScaledBitmapHeight(), currentScale);

        if (goForward) {
            if ((isPageProgressionRightToLeft && view.isOnLeftPageBoundary(margins[0])) ||
                    (!isPageProgressionRightToLeft && view.isOnRightPageBoundary(margins[0]))) {
                return true;
            }
        } else {
            if ((isPageProgressionRightToLeft && view.isOnRightPageBoundary(margins[0])) ||
                    (!isPageProgressionRightToLeft && view.isOnLeftPageBoundary(margins[0]))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the empty space on each side between the fitted bitmap and the screen, multiplied by
     * the zoom. Integer division happens before scaling: screen 1080 wide, fitted width 801, scale
     * 2 gives 279/2 = 139, so 278. Negative gaps clamp to 0.
     */
    private float[] getMarginBetweenBitmapAndScreen(final int bitmapWidth, final int bitmapHeight, final float currentScale) {
        int widthPixels = metrics.getWidthPixels();
        int heightPixels = metrics.getHeightPixels();
        int[] dimensions = ImageHelper.INSTANCE.getScaledDimensions(widthPixels, heightPixels, bitmapWidth, bitmapHeight);
        return new float[]{ Math.max(0, (widthPixels - dimensions[0]) / 2) * currentScale, Math.max(0, (heightPixels - dimensions[1]) / 2) * currentScale };
    }

    /**
     * When one axis of the bitmap is greater than the screen size the left edge of the bitmap should be set to and from the left edge of the screen
     * Ensure this for both the x and y directions
     */
    private void positionCurrentSpread(final int currentBitmapPosition, final boolean goForward) {
        if (currentBitmapPosition == -1) {
            return;
        }

        ComicsZoomView view = views[currentBitmapPosition];
        if (view == null) {
            return;
        }

        SpreadInfo spreadInfo = currentlyLoadedSpreads[currentBitmapPosition];
        if (spreadInfo == null) {
            return;
        }

        float currentScale = view.getScale();

        // Only need to position the page if the current scale is greater than 1
        if (currentScale <= 1) {
            return;
        }

        // Builds one relative scroll. It targets the right edge for left-to-right forward or
        // right-to-left backward, and the left edge otherwise. The right-edge amount is the
        // left-edge amount offset.x + margin plus bitmapWidth - screenWidth, e.g. offset -200,
        // margin 0, bitmap 3000, screen 1000 gives -200 versus 1800.
        float scrollX = 0;
        float scrollY = 0;

        final boolean isPageProgressionRightToLeft = isPageProgressionRightToLeft();
        boolean backToRightEdge = (goForward && !isPageProgressionRightToLeft) || (!goForward && isPageProgressionRightToLeft);
        boolean backToLeftEdge = (goForward && isPageProgressionRightToLeft) || (!goForward && !isPageProgressionRightToLeft);

        int screenWidth = metrics.getWidthPixels();
        int screenHeight = metrics.getHeightPixels();
        float bitmapWidth = ImageHelper.INSTANCE.getScaledDimensions(screenWidth, screenHeight, spreadInfo.getScaledBitmapWidth(),
                spreadInfo.getScaledBitmapHeight())[0] * currentScale;
        PointF offset = view.getOffset();
        float[] margins = getMarginBetweenBitmapAndScreen(spreadInfo.getScaledBitmapWidth(), spreadInfo.getScaledBitmapHeight(), currentScale);

        boolean isDoublePageSkeleton = isDoublePageSkeleton(spreadInfo.getSpreadNum());

        if (backToRightEdge) {
            scrollX += offset.x + margins[0] + bitmapWidth - screenWidth;
        } else if (backToLeftEdge) {
            scrollX += offset.x + margins[0];
        }

        // A double spread counts as showing its right page when the absolute value of offset plus
        // margin, plus half the screen, exceeds half the bitmap width, e.g. bitmap 3000, screen
        // 1000, position -1200: 1200 + 500 > 1500. A left-edge jump from the right page, or a
        // right-edge jump from the left page, also scrolls y by offset.y + margin. When half the
        // spread is wider than the screen, x shifts by that excess for the matching reading
        // direction.
        if (isDoublePageSkeleton) {
            float newPosition = offset.x + margins[0];
            boolean scrolledToRightPage = false;
            if (Math.abs(newPosition) + screenWidth / 2 > bitmapWidth / 2) {
                scrolledToRightPage = true;
            }

            if (scrolledToRightPage && backToLeftEdge) {
                if (isPageProgressionRightToLeft && (bitmapWidth / 2) > screenWidth) {
                    scrollX += (bitmapWidth / 2 - screenWidth);
                }
                scrollY += offset.y + margins[1];
            } else if (!scrolledToRightPage && backToRightEdge) {
                if (!isPageProgressionRightToLeft && (bitmapWidth / 2) > screenWidth) {
                    scrollX -= (bitmapWidth / 2 - screenWidth);
                }
                scrollY += offset.y + margins[1];
            }
        }

        // If there is partial scrolling on either the x or y axes tell the view to scroll
        if (scrollX != 0 || scrollY != 0) {
            view.scroll(scrollX, scrollY, true, true);
        }
    }

    @Override
    public void goBack() {
        goBack(false, false);
    }

    /**
     * Pages backward in reading order. It is rate limited, and taps are also gated by the edge
     * check. If paging is allowed and checkChapter accepts the previous spread, slots around it
     * are pruned before the pager moves so instantiateItem gets a free slot. Right-to-left books
     * move the pager item up because items are mirrored.
     */
    public void goBack(final boolean smoothScroll, final boolean fromTap) {
        if (!allowPageAction()) {
            return;
        }
        int currentBitmapPosition = getCurrentBitmapPosition();
        boolean allowPaging = true;
        if (fromTap) {
            allowPaging = allowPagingFromTap(currentBitmapPosition, false);
        }
        if (allowPaging) {
            int desiredSpreadNum = currentSpreadNum - 1;
            if (checkChapter(desiredSpreadNum)) {
                if (!shouldMaintainZoom) {
                    resetZoom(currentBitmapPosition, false);
                }

                //Clear all SpreadInfos outside of the range: desiredSpreadNum-1 to desiredSpreadNum+1
                updateCurrentlyLoadedSpreadNums(desiredSpreadNum);

                int currentItem = viewPager.getCurrentItem();
                if (isPageProgressionRightToLeft()) {
                    viewPager.setCurrentItem(currentItem + 1, smoothScroll);
                } else {
                    viewPager.setCurrentItem(currentItem - 1, smoothScroll);
                }
            }
        } else if (shouldMaintainZoom && DeviceUtil.isLandscape()) {
            positionCurrentSpread(currentBitmapPosition, false);
        } else if (isTabletDevice) {
            resetZoom(currentBitmapPosition, true);
        }
        hideBubbles();
    }

    @Override
    public void goForward() {
        goForward(false, false);
    }

    /**
     * Mirror of goBack(boolean, boolean) in the forward direction: the target spread is
     * currentSpreadNum + 1, and right-to-left books move the pager item down.
     */
    public void goForward(final boolean smoothScroll, final boolean fromTap) {
        if (!allowPageAction()) {
            return;
        }
        int currentBitmapPosition = getCurrentBitmapPosition();
        boolean allowPaging = true;
        if (fromTap) {
            allowPaging = allowPagingFromTap(currentBitmapPosition, true);
        }
        if (allowPaging) {
            int desiredSpreadNum = currentSpreadNum + 1;
            if (checkChapter(desiredSpreadNum)) {
                if (!shouldMaintainZoom) {
                    resetZoom(currentBitmapPosition, false);
                }

                //Clear all SpreadInfos outside of the range: desiredSpreadNum-1 to desiredSpreadNum+1
                updateCurrentlyLoadedSpreadNums(desiredSpreadNum);

                int currentItem = viewPager.getCurrentItem();
                if (isPageProgressionRightToLeft()) {
                    viewPager.setCurrentItem(currentItem - 1, smoothScroll);
                } else {
                    viewPager.setCurrentItem(currentItem + 1, smoothScroll);
                }
            }
        } else if (shouldMaintainZoom && DeviceUtil.isLandscape()) {
            positionCurrentSpread(currentBitmapPosition, true);
        } else if (isTabletDevice) {
            resetZoom(currentBitmapPosition, true);
        }
        hideBubbles();
    }

    /**
     * Accepts -1 and slots with no view as no-ops, so callers may pass lookup results directly.
     */
    private void resetZoom(final int currentBitmapPosition, final boolean animate) {
        if (currentBitmapPosition != -1 && views[currentBitmapPosition] != null) {
            views[currentBitmapPosition].resetLocationAndScale(animate);
        }
    }

    @Override
    public void onScaleChanged(final float newScale) {
        // Called when a listened view's scale changes; both pager neighbours of the current item
        // take the new scale.
        int currentPage = viewPager.getCurrentItem();
        scaleAdjacentPage(currentPage, newScale, false);
        scaleAdjacentPage(currentPage, newScale, true);
    }

    private void scaleAdjacentPage(int currentPage, final float newScale, final boolean isRightAdjacent) {
        // Works in pager items. The item on that side must exist and map to a slot with a view and
        // a loaded bitmap, since its recorded scaled dimensions drive the positioning.
        int adjacentPage = isRightAdjacent ? (currentPage + 1) : (currentPage - 1);
        if (adjacentPage < 0 || adjacentPage >= getSpreadCount()) {
            return;
        }

        int spreadNum = getSpreadNumFromPage(adjacentPage);
        int bitmapPosition = getBitmapPosition(spreadNum);
        if (bitmapPosition == -1 || views[bitmapPosition] == null || currentlyLoadedSpreads[bitmapPosition] == null
                || !currentlyLoadedSpreads[bitmapPosition].hasLoadedBitmap()) {
            return;
        }

        scaleAndPositionPage(bitmapPosition, newScale, isRightAdjacent, currentlyLoadedSpreads[bitmapPosition].getScaledBitmapWidth(),
                 currentlyLoadedSpreads[bitmapPosition].getScaledBitmapHeight());
    }

    /**
     * @param pageToScaleBitmapPosition The position of the ImageView in views[] that should be scaled and translate
     */
    private void scaleAndPositionPage(final int pageToScaleBitmapPosition, final float newScale, final boolean isRightAdjacent, final int bitmapWidth,
            final int bitmapHeight) {
        // Scales the neighbour, resets its position and scrolls it in one step. Vertically it
        // starts from the scaled top margin. A page taller than the screen is pushed by its
        // overflow when it precedes the current one in reading order, and a shorter page is
        // centred.
        int widthPixels = metrics.getWidthPixels();
        int heightPixels = metrics.getHeightPixels();
        float scrollX = 0;
        float scrollY = 0;

        int[] dimensions = ImageHelper.INSTANCE.getScaledDimensions(widthPixels, heightPixels, bitmapWidth, bitmapHeight);

        // Apply the scale and reset the prior position of the ImageView
        ComicsZoomView zoomView = views[pageToScaleBitmapPosition];
        if (zoomView.getScale() != newScale) {
            zoomView.setScale(newScale);
        }
        zoomView.reset();

        // If the scaled page height is greater than / less than the device's height
        // The pages should be positioned such that the right edge of the bitmap lines up with the left edge of the screen
        float scaledHeight = dimensions[1] * newScale;
        scrollY += Math.max(0, (heightPixels - dimensions[1]) / 2) * newScale;

        if (scaledHeight > heightPixels) {
            final boolean isPageProgressionRightToLeft = isPageProgressionRightToLeft();
            if ((!isRightAdjacent && !isPageProgressionRightToLeft) || (isRightAdjacent && isPageProgressionRightToLeft)) {
                scrollY += scaledHeight - heightPixels;
            }
        } else {
            scrollY -= (heightPixels - scaledHeight) / 2;
        }

        // Horizontally the left neighbour, in either reading direction, is pushed by the full
        // overflow. For example, screen 1000, fitted width 800, scale 2: margin 100×2 = 200 and
        // scaled width 1600 give an overflow of 600, so a left neighbour scrolls 800 and a right
        // neighbour 200.
        float scaledWidth = dimensions[0] * newScale;
        scrollX += Math.max(0, (widthPixels - dimensions[0]) / 2) * newScale;

        if (scaledWidth > widthPixels) {
            if (!isRightAdjacent) {
                scrollX += scaledWidth - widthPixels;
            }
        } else {
            scrollX -= (widthPixels - scaledWidth) / 2;
        }

        // Scroll to the new location (which could be 0,0)
        zoomView.scroll(scrollX, scrollY, false, true);
    }

    @Override
    public void goToPage(final PageReference pageReference) {
        // .4/4 is the first half of the second page
        // .6/4 is the third quarter of the second page
        // we want to always round up, because only .5/x means we're actually on the next page.
        // if pagecount changes, adjust accordingly
        int desiredPageNum = pageReference.page;
        // A reference taken under a different spread count is rescaled proportionally: page 3 of 8
        // with 16 spreads gives (3.5 / 8) × 16 = 7, and the cast truncates.
        if (pageReference.pageCount != getSpreadCount()) {
            desiredPageNum = (int) ((pageReference.page + 0.5f) / pageReference.pageCount * getSpreadCount());
        }

        goToPage(desiredPageNum);
    }

    @Override
    protected void goToChapter(final int position, final boolean isGoingBackward) {
        // position is used directly as a spread number.
        goToPage(position);
    }

    private void goToPage(final Integer desiredPageNum) {
        goToPage(desiredPageNum, false);
    }

    /**
     * Does nothing when already on the spread unless reloadAllViews forces it.
     * getSpreadNumFromPage is its own inverse, so applying it to a spread number yields the pager
     * item.
     */
    private void goToPage(final Integer desiredPageNum, boolean reloadAllViews) {
        if (reloadAllViews || (currentSpreadNum != desiredPageNum)) {
            if (checkChapter(desiredPageNum)) {
                if (!shouldMaintainZoom) {
                    // Remove any current alterations to the zoom of the page
                    resetZoom(getCurrentBitmapPosition(), false);
                }

                //Clear all SpreadInfos outside of the range: desiredPageNum-1 to desiredPageNum+1
                updateCurrentlyLoadedSpreadNums(desiredPageNum);

                viewPager.setCurrentItem(getSpreadNumFromPage(desiredPageNum), false);
            }
        }
    }

    private int getSpreadNumFromPage(final int page) {
        // Mirrors indices for right-to-left books: with 10 spreads, pager item 0 is spread 9 and
        // spread 2 is item 7. Left-to-right returns the index unchanged.
        return isPageProgressionRightToLeft() ? ((getSpreadCount() - 1) - page) : page;
    }

    @Override
    protected void handleConfigurationChanged(final boolean needToLoadSpreads) {
        // The pending upgrade is dropped and the display size rebuilt before the superclass
        // handler and either reload path read it.
        if (timerTask != null) {
            timerTask.cancel();
        }
        metrics = new DisplaySize(getWindowManager().getDefaultDisplay());
        inputListener.setOverlayDisplayArea();
        super.handleConfigurationChanged(needToLoadSpreads);

        // A spread reload rebuilds everything: bitmaps and slots are cleared and the adapter is
        // re-set so the pager instantiates its items again. goToPage is forced with reloadAllViews
        // because currentSpreadNum has not changed. Otherwise only the bitmaps reload in place.
        if (needToLoadSpreads) {
            onStartChapterLoading();
            clearBitmaps(true);

            for (int i = 0; i < currentlyLoadedSpreads.length; i++) {
                currentlyLoadedSpreads[i] = null;
            }

            viewPager.setAdapter(null);
            viewPager.setAdapter(viewPagerAdapter);

            onStopChapterLoading();

            goToPage(currentSpreadNum, true);
            selectFirstPageIfNecessary();

            viewPager.requestLayout();
        } else {
            reload();
        }
    }

    public void reload() {
        // Rescales the slots in place, then schedules the full-resolution upgrade for the current
        // spread after the usual delay.
        reloadScaledBitmaps();
        scheduleUnscaledBitmapLoading(currentSpreadNum);
    }

    /**
     * Reloads the scaled bitmaps for all currently loaded spreads
     */
    private void reloadScaledBitmaps() {
        // Decodes on the calling thread, unlike loadSpread. Each view's updateImageViews gets the
        // slot's current final flag. The SpreadInfo's scaled dimensions are left as they were.
        clearBitmaps(false);

        for (int i = 0; i < views.length; i++) {
            if (currentlyLoadedSpreads[i] == null) {
                continue;
            }
            int spreadNum = currentlyLoadedSpreads[i].getSpreadNum();
            PageSpread spread = spreadsToc.get(spreadNum);
            boolean isDoublePageSkeleton = isDoublePageSkeleton(spreadNum);
            Bitmap bitmap;
            if (!isDoublePageSkeleton) {
                byte[] data = getBytesFromEPubItem(spread.getCenter());
                bitmap = createBitmapFromSpread(data, false, false);
                views[i].setRightBitmap(bitmap, true, data == null);
            } else {
                byte[] data = getBytesFromEPubItem(spread.getLeft());
                Bitmap leftBitmap = createBitmapFromSpread(data, false, true);
                views[i].setLeftBitmap(leftBitmap, true, data == null);

                data = getBytesFromEPubItem(spread.getRight());
                bitmap = createBitmapFromSpread(data, false, true);
                views[i].setRightBitmap(bitmap, true, data == null);
            }

            views[i].updateImageViews(currentlyLoadedSpreads[i].isFinalBitmap());
            // bitmap holds the right-hand image here, so a double page's width is twice its right
            // half.
            int width = (isDoublePageSkeleton ? 2 * bitmap.getWidth() : bitmap.getWidth());
            int height = bitmap.getHeight();

            views[i].updateMargins(width, height, metrics, dogearSize);
        }
    }

    @Override
    protected BookmarkSyncer.UseRemoteBookmarkConfirmationListener getRemoteBookmarkConfirmationListener() {
        return new BookmarkSyncer.BookmarkConfirmationListener() {

            // Once the remote bookmark is accepted, it is stored, the viewer jumps to its spread,
            // and then the superclass finishes its own handling.
            @Override
            protected void onUseRemoteBookmarkConfirmed(final boolean showVisual) {
                // save the new bookmark
                getDataManager().getLibraryItem().setBookmark(bookmark);

                // Go to the new location
                int chapterNum = Helper.getChapterNumberFromBookmark(bookmark, toc);
                int desiredPageNum = convertChapterNumberToSpreadNumber(chapterNum);
                goToPage(desiredPageNum);

                // Handle local tasks
                super.onUseRemoteBookmarkConfirmed(showVisual);
            }
        };
    }

    @Override
    protected AnalyticsConstants.AnalyticEvent getAnalyticStartEvent() {
        return AnalyticsConstants.AnalyticEvent.OPEN_CONTENT_COMIC_FLEPUB;
    }

    @Override
    protected AnalyticsConstants.AnalyticEvent getAnalyticsStopEvent() {
        return AnalyticsConstants.AnalyticEvent.LEAVE_CONTENT_COMIC_FLEPUB;
    }

    @Override
    protected void doHandleNewIntent(final Intent intent) {
        // A new intent pointing elsewhere records the current page in history and jumps there; one
        // pointing at the current spread only resyncs bookmarks.
        int newCurrentChapter = getInitialChapterNum(intent);
        int newSpreadNumber = convertChapterNumberToSpreadNumber(newCurrentChapter);
        if (newSpreadNumber != currentSpreadNum) {
            addCurrentPageToHistory();
            goToPage(newSpreadNumber);
        } else {
            syncLocalAndRemoteBookmarks();
        }
    }

    public DogEarView getCurrentDogearView(final boolean right) {
        // Returns null when the current spread has no slot; otherwise it reads the slot's view
        // directly.
        int bitmapPosition = getCurrentBitmapPosition();
        return bitmapPosition != -1 ? (right ? views[bitmapPosition].getRightDogearView() : views[bitmapPosition].getLeftDogearView()) : null;
    }

    public Rect getCurrentDogearRect(final boolean right) {
        // Gives the dogear rect in screen terms. The scale is truncated to a whole number, so only
        // scales of 2 or more transform the rect: scale 2 with offset (-300, 0) maps left 900 to
        // 1500, while at 1.8 an untransformed copy is returned.
        int bitmapPosition = getCurrentBitmapPosition();
        if (bitmapPosition != -1) {
            int scale = (int) views[bitmapPosition].getScale();
            Rect dogearRect = right ? views[bitmapPosition].getRightDogearRect()
                    : views[bitmapPosition].getLeftDogearRect();

            if (dogearRect != null) {
                Rect transformedRect = new Rect(dogearRect);

                // now translate the rect based on the offset, and scale it to the current image size
                if (scale > 1) {
                    PointF offset = views[bitmapPosition].getOffset();
                    transformedRect.left = (dogearRect.left * scale + (int) offset.x);
                    transformedRect.right = (dogearRect.right * scale + (int) offset.x);
                    transformedRect.top = (dogearRect.top * scale + (int) offset.y);
                    transformedRect.bottom = (dogearRect.bottom * scale + (int) offset.y);
                }
                return transformedRect;
            }
        }

        return null;
    }

    public boolean toggleDogear(final boolean right) {
        if (canToggleDogear(right)) {
            // Converts the current spread and side to the chapter page number the dogear
            // controller uses.
            int pageNum = convertSpreadNumberToChapterNumber(currentSpreadNum, right);
            dogearController.toggleDogear(pageNum, right);
            return true;
        }

        return false;
    }

    private boolean canToggleDogear(boolean right) {
        // right is reused as the result. It is false while the current view animates; on a double
        // page it says whether the requested side has a page. Otherwise it is the requested value
        // itself, so on a single page only right-side toggles pass.
        int bitmapPosition = getCurrentBitmapPosition();
        //Cannot toggle dogear if the views are animating
        if (bitmapPosition != -1 && views[bitmapPosition].isAnimating()) {
            right = false;
        } else if (isDoublePageSkeleton()) {
            // double page skeletons can toggle dogears only if the respective side has a page
            PageSpread spread = spreadsToc.get(currentSpreadNum);
            right = (right ? spread.hasRight() : spread.hasLeft());
        }

        return right;
    }

    @Override
    protected void stopChapterLoading() {
    }

    @Override
    public boolean goToLink(final String linkUrl) {
        // comics should never have links!
        return false;
    }

    /**
     * Hide bubbles still visible to the viewer on all ImageViews
     */
    private void hideBubbles() {
        // Runs on every slot, not just the current one, so neighbours are cleared too.
        for (int i = 0; i < views.length; i++) {
            if (views[i] != null) {
                views[i].hideBubbles();
            }
        }
    }

    @Override
    public boolean allowBubbleDetection() {
        // Needs both the app-wide IS_JAPAN_APP flag and the content check started in
        // doPostOnCreateTasks.
        return Application.IS_JAPAN_APP && bubbleDetecatbleContent;
    }

    /**
     * Pager items map to spreads through getSpreadNumFromPage, and the object returned for an item
     * is the slot's view itself.
     */
    private class ComicsViewerPagerAdapter extends SimplePagerAdapter {
        @Override
        public int getCount() {
            return getSpreadCount();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int page) {
            int spreadToLoad = getSpreadNumFromPage(page);
            View v = loadSpread(spreadToLoad);
            // Because slots reuse views, the view may already be in the container, so it is added
            // only once.
            if (container.indexOfChild(v) == -1) {
                container.addView(v);
            }
            return v;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int page, final Object object) {
        }
    }
}
