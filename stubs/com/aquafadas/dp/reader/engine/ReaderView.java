/*
 * Stand-in for the magazine engine's reader view (the engine is not served): it shows one page
 * image at a time, turns pages by a swipe or by next()/previous(), reports taps to the
 * gesture listener and page changes to its listeners, and covers a page whose file is missing
 * with the overlay of the progress bar factory.
 */
package com.aquafadas.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.aquafadas.dp.reader.engine.navigation.LayoutContainer;
import com.aquafadas.dp.reader.engine.navigation.OnCatchEventWellListener;
import com.aquafadas.dp.reader.engine.navigation.overlay.AbsLayoutPagerPageOverlay;
import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.dp.reader.model.Article;
import com.aquafadas.dp.reader.model.Constants;
import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.locations.ReaderLocation;
import com.aquafadas.utils.crypto.InputStreamFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ReaderView extends ReaderViewAbs {

    public interface ProgressBarFactory {
        AbsLayoutPagerPageOverlay createProgressBar(Context context, Page page);
    }

    private static ProgressBarFactory progressBarFactory;

    private final AVEDocument document;
    private final ImageView image;
    private final LayoutContainer container = new LayoutContainer();
    private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private final GestureDetector gestures;
    private OnCatchEventWellListener catchListener;
    private AbsLayoutPagerPageOverlay overlay;
    private Bitmap bitmap;
    private int article;
    private int page;

    public ReaderView(Context context, AVEDocument document) {
        super(context);
        this.document = document;
        setBackgroundColor(Color.BLACK);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (catchListener != null) {
                    catchListener.onCatchBeginGesture(container, ITouchEventWell.GestureType.SingleTapUpConfirmed,
                            ITouchEventWell.GestureDirection.None, new Constants.Point(e.getX(), e.getY()));
                    catchListener.onCatchEndGesture(container, ITouchEventWell.GestureType.SingleTapUpConfirmed,
                            ITouchEventWell.GestureDirection.None);
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy)) {
                    if (vx < 0) {
                        next(true);
                    } else {
                        previous(true);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    public static void setProgressBarFactory(ProgressBarFactory factory) {
        progressBarFactory = factory;
    }

    public void setOnCatchEventWellListener(OnCatchEventWellListener listener) {
        catchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public AVEDocument getAVEDocument() {
        return document;
    }

    public LayoutContainer getCurrentLayoutContainer() {
        return container;
    }

    public int getCurrentArticleIndex() {
        return article;
    }

    public int getCurrentPageIndex() {
        return page;
    }

    public void addPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    private int pageCount(int articleIndex) {
        return document.getArticle(articleIndex).getLayout(null).getPages().size();
    }

    /** Shows the page; out of range values are brought into range. */
    private void show(int articleIndex, int pageIndex, boolean byGesture, NavigationDirection direction) {
        int articles = document.getArticles().size();
        article = Math.max(0, Math.min(articleIndex, articles - 1));
        page = Math.max(0, Math.min(pageIndex, pageCount(article) - 1));
        forceRefresh();
        for (OnPageChangeListener l : new ArrayList<OnPageChangeListener>(listeners)) {
            l.onPageSelected(this, article, page, byGesture, direction);
        }
    }

    public void forceRefresh() {
        Article a = document.getArticle(article);
        Page p = a.getPage(getContext(), page);
        Bitmap old = bitmap;
        bitmap = null;
        if (p != null && p.getStatus().isResourcesAvailable()) {
            try (InputStream in = InputStreamFactory.getInstance().createImageInputStream(p.getImageFilePath())) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(in, null, o);
            } catch (Exception e) {
                bitmap = null;
            }
        }
        image.setImageBitmap(bitmap);
        if (old != null && old != bitmap) {
            old.recycle();
        }
        if (overlay != null) {
            overlay.destroy();
            removeView(overlay);
            overlay = null;
        }
        if (p != null && !p.getStatus().isResourcesAvailable() && progressBarFactory != null) {
            overlay = progressBarFactory.createProgressBar(getContext(), p);
            addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void goToPageInArticle(int articleIndex, int pageIndex) {
        show(articleIndex, pageIndex, false, NavigationDirection.SEEKTO);
    }

    public void goToPageInSpreadInArticle(int articleIndex, int pageIndex, int indexInSpread, Runnable done) {
        goToPageInArticle(articleIndex, pageIndex);
        if (done != null) {
            done.run();
        }
    }

    /**
     * Goes to the location; returns {article, page, page count}, or null when the location is not
     * in the document.
     */
    public int[] goToLocation(ReaderLocation location) {
        if (location.article < 0 || location.article >= document.getArticles().size()
                || location.page < 0 || location.page >= pageCount(location.article)) {
            return null;
        }
        goToPageInArticle(location.article, location.page);
        return new int[] {article, page, pageCount(article)};
    }

    public void next(boolean animated) {
        if (page + 1 < pageCount(article)) {
            show(article, page + 1, true, NavigationDirection.FORWARDPAGE);
        } else if (article + 1 < document.getArticles().size()) {
            show(article + 1, 0, true, NavigationDirection.FORWARDARTICLE);
        }
    }

    public void previous(boolean animated) {
        if (page > 0) {
            show(article, page - 1, true, NavigationDirection.BACKWARDPAGE);
        } else if (article > 0) {
            show(article - 1, pageCount(article - 1) - 1, true, NavigationDirection.BACKWARDARTICLE);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        listeners.clear();
    }

    public void release() {
        image.setImageBitmap(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
