/*
 * Shows and hides the comics viewer's left and right dogear views. When a hide animates,
 * setVisible(false) is postponed until the animation's duration has passed, using a lazily created
 * Timer whose tasks post back to the UI thread. pendingHides keeps the newest hide task for each
 * view. A show removes and cancels that task, so a stale hide cannot blank a view that was just
 * shown. onDestroy cancels the timer.
 */
package com.mirivio.android.reading.comics;

import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.dogear.DogEarView;
import com.mirivio.android.reading.fixedlayout.AbstractFLEPubDogEarController;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ComicsViewerDogEarController extends AbstractFLEPubDogEarController {

    private Timer timer;

    /**
     * Holds at most one task per view, and a newer hide replaces the older entry.
     */
    private final Map<DogEarView, TimerTask> pendingHides = new HashMap<>();

    public ComicsViewerDogEarController(ComicsViewer viewer) {
        super(viewer);
    }

    @Override
    protected void addDogear(int chapterNumber, boolean rightSide) {
        // A true rightSide selects the right-hand view, otherwise the left one, before the
        // base class records the dogear.
        showDogearView(rightSide ? getCurrentRightDogearView() : getCurrentLeftDogearView());
        super.addDogear(chapterNumber, rightSide);
    }

    @Override
    protected void removeDogear(Dogear dogear, boolean rightSide) {
        // A true rightSide selects the right-hand view, otherwise the left one.
        hideDogearView(rightSide ? getCurrentRightDogearView() : getCurrentLeftDogearView());
        super.removeDogear(dogear, rightSide);
    }

    private void hideDogearView(DogEarView dogEarView) {
        if (dogEarView != null) {
            // The returned time is used as the Timer delay in milliseconds. A value of zero or
            // less hides the view at once.
            int frameAnimationTime = dogEarView.hide();
            if (frameAnimationTime <= 0) {
                dogEarView.setVisible(false);
            } else {
                // hide the view once the hide animation has finished
                TimerTask tt = new TimerTask() {
                    @Override
                    public void run() {
                        Runnable r = () -> {
                            // Inside the lambda, `this` is the TimerTask, so only the task still
                            // registered for the view acts. For example, a hide at 0 ms taking 300
                            // ms, followed by a second hide at 100 ms, means the first task finds
                            // the second in the map at 300 ms and does nothing. The view is then
                            // hidden at 400 ms.
                            if (pendingHides.get(dogEarView) == this) {
                                pendingHides.remove(dogEarView);
                                dogEarView.setVisible(false);
                            }
                        };
                        // The timer fires on its own thread, so the visibility change is posted to
                        // the UI thread.
                        viewer.runOnUiThread(r);
                    }
                };
                if (timer == null) {
                    timer = new Timer();
                }
                pendingHides.put(dogEarView, tt);
                timer.schedule(tt, frameAnimationTime);
            }
        }
    }

    private void showDogearView(DogEarView dogEarView) {
        if (dogEarView != null) {
            // Removing the entry matters even when cancel comes too late. A runnable that was
            // already posted then fails its identity check and leaves the shown view visible.
            TimerTask pending = pendingHides.remove(dogEarView);
            if (pending != null) {
                pending.cancel();
            }
            dogEarView.show();
        }
    }

    @Override
    public void onDestroy(AbstractContentViewer<Volume> container) {
        if (timer != null) {
            // Stops future hide tasks. Runnables already posted to the UI thread can still run.
            timer.cancel();
        }
        super.onDestroy(container);
    }

    public void checkForDogearsOnCurrentSpread() {
        int spreadNum = viewer.getCurrentSpreadNumber();
        checkForDogearsOnSpread(spreadNum, getCurrentLeftDogearView(), getCurrentRightDogearView());
    }

    public void checkForDogearsOnSpread(int spreadNum, DogEarView left, DogEarView right) {
        // An invalid spread number leaves both views as they are.
        if (viewer.isValidSpreadNumber(spreadNum)) {
            // On a double page, each side reflects its own chapter. On a single page, the right
            // view shows the first chapter's dogear and the left view is always hidden.
            if (viewer.isDoublePageSkeleton(spreadNum)) {
                Dogear dogear = getDogear(viewer.convertSpreadNumberToChapterNumber(spreadNum, true));
                setDogearVisibility(right, dogear != null);
                dogear = getDogear(viewer.convertSpreadNumberToChapterNumber(spreadNum, false));
                setDogearVisibility(left, dogear != null);
            } else {
                Dogear dogear = getDogear(viewer.getFirstChapterNumber(spreadNum));
                setDogearVisibility(right, dogear != null);
                setDogearVisibility(left, false);
            }
        }
    }

    private void setDogearVisibility(DogEarView dogearView, boolean visible) {
        if (dogearView != null) {
            dogearView.setVisible(visible);
        }
    }

    @Override
    protected void doRefreshDogearOnResume() {
        // Posted to the UI thread because it changes view visibility.
        viewer.runOnUiThread(() -> checkForDogearsOnCurrentSpread());
    }

    private DogEarView getCurrentLeftDogearView() {
        return ((ComicsViewer) viewer).getCurrentDogearView(false);
    }

    private DogEarView getCurrentRightDogearView() {
        return ((ComicsViewer) viewer).getCurrentDogearView(true);
    }

}
