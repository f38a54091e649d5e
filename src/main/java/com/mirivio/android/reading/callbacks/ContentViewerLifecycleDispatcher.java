/*
 * Keeps four listener lists and sends each viewer event to the list for its kind: lifecycle, page
 * turn, chapter load, or book open and close. A ContentViewerListener extends the three smaller
 * interfaces, so adding one puts it in all four lists. Adding and clearing are synchronized on the
 * dispatcher. Each dispatch takes a synchronized copy of its list and calls the listeners outside
 * the lock. A listener can therefore add listeners, or clear them, while it is being called
 * without a ConcurrentModificationException, and the change applies from the next event.
 */
package com.mirivio.android.reading.callbacks;

import com.mirivio.android.content.Content;
import com.mirivio.android.reading.common.AbstractContentViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a viewer's lifecycle, page turn and chapter load events to the listeners added, in the
 * order they were added.
 */
public class ContentViewerLifecycleDispatcher<T extends Content> {

    public interface OnViewerListener<T extends Content> {
        void onCreate(AbstractContentViewer<T> viewer);

        void onResume(AbstractContentViewer<T> viewer);

        void onPostResume(AbstractContentViewer<T> viewer);

        void onPause(AbstractContentViewer<T> viewer);

        void onDestroy(AbstractContentViewer<T> viewer);
    }

    public interface OnPageTurnListener<T extends Content> {
        void onPageLoaded(AbstractContentViewer<T> viewer);

        void onGoForward(AbstractContentViewer<T> viewer);

        void onGoBackward(AbstractContentViewer<T> viewer);
    }

    public interface OnChapterLoadListener<T extends Content> {
        void onChapterLoaded(AbstractContentViewer<T> viewer);
    }

    /**
     * Book open and close go to this list alone, so only full listeners get them.
     */
    private final List<ContentViewerListener<T>> contentViewerListeners = new ArrayList<>();
    private final List<OnViewerListener<T>> viewerListeners = new ArrayList<>();
    private final List<OnPageTurnListener<T>> pageTurnListeners = new ArrayList<>();
    private final List<OnChapterLoadListener<T>> chapterLoadListeners = new ArrayList<>();

    public synchronized void addContentViewerListener(ContentViewerListener<T> listener) {
        contentViewerListeners.add(listener);
        // Lists keep duplicates, so a listener added twice, or added here and also through
        // addOnViewerListener, is called twice for each event.
        addOnViewerListener(listener);
        addOnPageTurnListener(listener);
        addOnChapterLoadListener(listener);
    }

    public synchronized void addOnViewerListener(OnViewerListener<T> listener) {
        viewerListeners.add(listener);
    }

    public synchronized void addOnPageTurnListener(OnPageTurnListener<T> listener) {
        pageTurnListeners.add(listener);
    }

    public synchronized void addOnChapterLoadListener(OnChapterLoadListener<T> listener) {
        chapterLoadListeners.add(listener);
    }

    /**
     * An event already being dispatched still reaches the listeners in its copy.
     */
    public synchronized void removeAllListeners() {
        contentViewerListeners.clear();
        viewerListeners.clear();
        pageTurnListeners.clear();
        chapterLoadListeners.clear();
    }

    /**
     * Holding the same lock as the add and remove methods means the copy never sees a list in the
     * middle of a change.
     */
    private synchronized <L> List<L> copy(List<L> list) {
        return new ArrayList<>(list);
    }

    /**
     * Listeners run on the caller's thread, in the order added. An exception thrown by one stops
     * the loop, so later listeners miss that event.
     */
    public void onOpenBook(AbstractContentViewer<T> viewer) {
        for (ContentViewerListener<T> l : copy(contentViewerListeners)) {
            l.onOpenBook(viewer);
        }
    }

    public void onCloseBook(AbstractContentViewer<T> viewer) {
        for (ContentViewerListener<T> l : copy(contentViewerListeners)) {
            l.onCloseBook(viewer);
        }
    }

    public void onCreate(AbstractContentViewer<T> viewer) {
        for (OnViewerListener<T> l : copy(viewerListeners)) {
            l.onCreate(viewer);
        }
    }

    public void onResume(AbstractContentViewer<T> viewer) {
        for (OnViewerListener<T> l : copy(viewerListeners)) {
            l.onResume(viewer);
        }
    }

    public void onPostResume(AbstractContentViewer<T> viewer) {
        for (OnViewerListener<T> l : copy(viewerListeners)) {
            l.onPostResume(viewer);
        }
    }

    public void onPause(AbstractContentViewer<T> viewer) {
        for (OnViewerListener<T> l : copy(viewerListeners)) {
            l.onPause(viewer);
        }
    }

    public void onDestroy(AbstractContentViewer<T> viewer) {
        for (OnViewerListener<T> l : copy(viewerListeners)) {
            l.onDestroy(viewer);
        }
    }

    public void onPageLoaded(AbstractContentViewer<T> viewer) {
        for (OnPageTurnListener<T> l : copy(pageTurnListeners)) {
            l.onPageLoaded(viewer);
        }
    }

    public void onGoForward(AbstractContentViewer<T> viewer) {
        for (OnPageTurnListener<T> l : copy(pageTurnListeners)) {
            l.onGoForward(viewer);
        }
    }

    public void onGoBackward(AbstractContentViewer<T> viewer) {
        for (OnPageTurnListener<T> l : copy(pageTurnListeners)) {
            l.onGoBackward(viewer);
        }
    }

    public void onChapterLoaded(AbstractContentViewer<T> viewer) {
        for (OnChapterLoadListener<T> l : copy(chapterLoadListeners)) {
            l.onChapterLoaded(viewer);
        }
    }
}
