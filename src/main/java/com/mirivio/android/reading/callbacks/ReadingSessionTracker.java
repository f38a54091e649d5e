/*
 * Counts page turns and logs reading-progress milestones at 25, 50, 75 and 90 percent of a book.
 * The first loaded page decides which milestones can still be logged, so a book opened past a
 * point never reports it. Each later page load logs at most one milestone and clears that one and
 * every lower one.
 */
package com.mirivio.android.reading.callbacks;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.reading.common.AbstractContentViewer;

public class ReadingSessionTracker<T extends Content> implements ContentViewerLifecycleDispatcher.OnPageTurnListener<T> {
    /**
     * Makes sure the first `onPageLoaded` call sets the milestone flags from the starting
     * position.
     */
    private boolean mFirstRun = true;
    private int    mPageTurns;
    /**
     * Stays at -1 until the first turn and goes back to -1 after `reset`.
     */
    private long   mLastPageTurnTime = -1;
    private boolean mProgress25Required;
    private boolean mProgress50Required;
    private boolean mProgress75Required;
    private boolean mProgress90Required;

    /**
     * Util class to keep track of how many times the user has flipped a page
     */
    public ReadingSessionTracker() {
    }

    @Override
    public void onPageLoaded(AbstractContentViewer<T> viewer) {
        Content content = viewer.getContent();
        double progress = 100d * viewer.getCurrentChapterLocationDelegate().getBookProgress();

        // Only milestones above the starting point are armed. For example, first loading at 60%
        // arms 75 and 90 while 25 and 50 stay false, so the session can report 75 and 90 only.
        if (mFirstRun) {
            mFirstRun = false;
            if (progress > 90) {
                mProgress90Required = false;
                mProgress75Required = false;
                mProgress50Required = false;
                mProgress25Required = false;
            } else if (progress > 75) {
                mProgress90Required = true;
            } else if (progress > 50) {
                mProgress90Required = true;
                mProgress75Required = true;
            } else if (progress > 25) {
                mProgress90Required = true;
                mProgress75Required = true;
                mProgress50Required = true;
            } else {
                mProgress90Required = true;
                mProgress75Required = true;
                mProgress50Required = true;
                mProgress25Required = true;
            }
        }
        // log the progress milestone
        if (mProgress90Required && progress > 90) {
            mProgress90Required = false;
            mProgress75Required = false;
            mProgress50Required = false;
            mProgress25Required = false;
            Analytics.trackReadingProgress(content.getId(), 90);
        } else if (mProgress75Required && progress > 75) {
            mProgress75Required = false;
            mProgress50Required = false;
            mProgress25Required = false;
            Analytics.trackReadingProgress(content.getId(), 75);
        } else if (mProgress50Required && progress > 50) {
            mProgress50Required = false;
            mProgress25Required = false;
            Analytics.trackReadingProgress(content.getId(), 50);
        } else if (mProgress25Required && progress > 25) {
            mProgress25Required = false;
            Analytics.trackReadingProgress(content.getId(), 25);
        }
    }

    @Override
    public void onGoForward(AbstractContentViewer<T> viewer) {
        mPageTurns++;
        mLastPageTurnTime = System.currentTimeMillis();
    }

    @Override
    public void onGoBackward(AbstractContentViewer<T> viewer) {
        // Backward turns count the same as forward ones.
        mPageTurns++;
        mLastPageTurnTime = System.currentTimeMillis();
    }

    public int getPageTurns() {
        return mPageTurns;
    }

    /**
     * Clears the turn count and time only; the milestone flags and the first-run state are kept.
     */
    public void reset() {
        mPageTurns = 0;
        mLastPageTurnTime = -1;
    }

    public long getLastPageTurnTime() {
        return mLastPageTurnTime;
    }
}
