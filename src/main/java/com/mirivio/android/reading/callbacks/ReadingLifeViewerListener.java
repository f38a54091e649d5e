/*
 * Feeds reading-life events from page activity in the viewer. Each loaded page passes the
 * last-read time to the hour event and stores the time that event returns. Each forward turn fires
 * a page-turn event with the interval worked out by the current reading session.
 */
package com.mirivio.android.reading.callbacks;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Content;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.fixedlayout.AbstractFLEPubViewer;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.util.ReadingSessionManager;

import java.util.GregorianCalendar;

public class ReadingLifeViewerListener<T extends Content> implements ContentViewerLifecycleDispatcher.OnPageTurnListener<T> {
    /**
     * Starts from the constructor's timestamp and is replaced after every page load by the
     * calendar that the hour event returns.
     */
    protected GregorianCalendar dateLastRead;

    public ReadingLifeViewerListener(Long dateLastRead) {
        this.dateLastRead = DateUtil.getDeviceCalendar(dateLastRead);
    }

    @Override
    public void onPageLoaded(AbstractContentViewer<T> viewer) {
        dateLastRead = EventEngineHelper.INSTANCE.fireReadHourEvent(dateLastRead, viewer.getContent());
    }

    @Override
    public void onGoForward(AbstractContentViewer<T> viewer) {
        T volume = viewer.getContent();
        firePageTurnEvent(volume);
        // Be sure we count each page if it's in fixed layout two-page mode
        if (viewer instanceof AbstractFLEPubViewer && ((AbstractFLEPubViewer) viewer).isTwoPages()) {
            firePageTurnEvent(volume);
        }
    }

    @Override
    public void onGoBackward(AbstractContentViewer<T> viewer) {
    }

    private void firePageTurnEvent(Content volume) {
        // No event fires outside a reading session or when the viewer has no content.
        if (ReadingSessionManager.getInstance().isInReadingSession() && volume != null) {
            ReadingSessionManager.ReadingSession readingSession = ReadingSessionManager.getInstance().getCurrentReadingSession();
            int pageTurnInterval = readingSession.calculatePageTurnInterval();
            // Fire page turn event
            EventEngineHelper.INSTANCE.firePageTurnEvent(pageTurnInterval, volume);
        }
    }
}
