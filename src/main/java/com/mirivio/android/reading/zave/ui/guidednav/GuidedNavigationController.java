package com.mirivio.android.reading.zave.ui.guidednav;

import android.content.res.Configuration;

import com.aquafadas.dp.reader.engine.ReaderView;
import com.aquafadas.dp.reader.engine.navigation.OnCatchEventWellListener;
import com.aquafadas.dp.reader.model.AVEDocument;
import com.aquafadas.dp.reader.readingmotion.ReadingMotionNavigator;
import com.mirivio.android.content.Magazine;

/**
 * Guided reading of a magazine: while it runs, the viewer's back and forward go through the
 * reading motion navigator and the guided view shows its edges. Gestures on the reader go to the
 * viewer's listener.
 */
public class GuidedNavigationController implements GuidedReadingControlListener {
    private final ReadingMotionNavigator navigator;
    private final GuidedView guidedView;
    private boolean guidedReading;

    public GuidedNavigationController(Magazine content, AVEDocument document, ReaderView readerView,
            GuidedView guidedView, OnCatchEventWellListener gestureListener) {
        this.navigator = new ReadingMotionNavigator(readerView);
        this.guidedView = guidedView;
        readerView.setOnCatchEventWellListener(gestureListener);
    }

    @Override
    public void resumeReading() {
        guidedReading = true;
        guidedView.showOverlay();
    }

    public void stopAnyGuidedReading() {
        if (guidedReading) {
            guidedReading = false;
            guidedView.hideOverlay();
        }
    }

    /** Detection of reading motion on a tapped page; the engine's stand-in has none. */
    public boolean isDetectMode() {
        return false;
    }

    public boolean isGuidedReadingMode() {
        return guidedReading;
    }

    public void goToNext() {
        guidedView.onPageChange();
        navigator.next();
    }

    public void goToPrevious() {
        guidedView.onPageChange();
        navigator.previous();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        guidedView.hideButtons();
    }
}
