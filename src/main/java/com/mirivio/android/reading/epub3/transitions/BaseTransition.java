package com.mirivio.android.reading.epub3.transitions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Useful to extend {@link BaseTransition}, much nicer than directly implementing
 * {@link Transition} because it provides useful default implementations.
 */
public abstract class BaseTransition implements Transition {

    /**
     * Every transition starts READY and moves READY, then INITIALIZED, then ANIMATING, then either
     * READY or FINISHING; each public step only acts in its expected state.
     */
    private TransitionState transitionState = TransitionState.READY;
    private OnTransitionStateChangeListener listener;

    @Override
    public void initializeTransition(boolean pageForward) {
        // A call made in any other state is ignored, so a busy transition cannot be re-initialized
        // halfway through.
        if (transitionState == TransitionState.READY) {
            onInitializeTransition(pageForward);
            changeState(TransitionState.INITIALIZED);
        }
    }

    @Override
    public void runTransition() {
        if (transitionState == TransitionState.INITIALIZED) {
            // The state is still INITIALIZED while onRunTransition runs, so a subclass that calls
            // finishTransition synchronously from it would be ignored; completion has to come
            // later.
            onRunTransition();
            onAnimationStarted();
        }
    }

    @Override
    public void finishTransition(boolean success) {
        if (transitionState == TransitionState.ANIMATING) {
            onFinishTransition(success);
            // FINISHING keeps isBusy true until the subclass calls resetTransition.
            changeState(needsReset() ? TransitionState.FINISHING : TransitionState.READY);
        }
    }

    /**
     * Called after the transition has started animating to put the transition in the {@link TransitionState#ANIMATING}
     * state. Subclasses that override this should make sure to call this via <code>super</code>.
     */
    protected void onAnimationStarted() {
        changeState(TransitionState.ANIMATING);
    }

    /**
     * Should return true if {@link #resetTransition()} needs to be called by the subclass to transition out of
     * {@link TransitionState#FINISHING}. If this returns false, the transition will be transitioned directly to
     * {@link TransitionState#READY} at the end of {@link #finishTransition(boolean)}.
     *
     * @return true if the subclass transition needs to be reset manually.
     */
    protected boolean needsReset() {
        return false;
    }


    /**
     * Called to manually clean up after transitions that require it by transitioning out of
     * {@link TransitionState#FINISHING}.
     */
    protected void resetTransition() {
        if (transitionState == TransitionState.FINISHING) {
            changeState(TransitionState.READY);
        }
    }

    @Override
    public void setOnTransitionStateChangeListener(OnTransitionStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isBusy() {
        // FINISHING also counts as busy, not just INITIALIZED and ANIMATING.
        return transitionState != TransitionState.READY;
    }

    private void changeState(TransitionState newState) {
        // The field is set before notifying, so a listener that queries the transition sees the
        // new state.
        this.transitionState = newState;
        if (this.listener != null) {
            listener.onTransitionStateChanged(this, newState);
        }
    }

    /**
     * @return the current transition state.
     */
    protected TransitionState getTransitionState() {
        return transitionState;
    }

    /**
     * Called from {@link #finishTransition(boolean)} while animating, before the state leaves
     * {@link TransitionState#ANIMATING}.
     *
     * @param success whether the transition completed.
     */
    protected abstract void onFinishTransition(boolean success);

    /**
     * Called from {@link Transition#initializeTransition(boolean)} to prepare the items needed for transitions
     * prior to animation start (e.g. screenshot). Afterwards the transition is in the
     * {@link TransitionState#INITIALIZED} state.
     *
     * @param pageForward whether the transition is going to the next or previous page.
     */
    protected abstract void onInitializeTransition(boolean pageForward);

    /**
     * Called from {@link #runTransition()} to kick off the actual animation of the transition.
     */
    protected abstract void onRunTransition();

    /**
     * Takes a screenshot of the passed in {@link View} with the specified {@link BitmapReuser} and returns the filled in
     * {@link Bitmap}.
     *
     * @param view the view to screenshot.
     * @param reuser the reuser that supplies the bitmap.
     * @return the bitmap of the screenshot.
     */
    protected Bitmap takeScreenshot(View view, BitmapReuser reuser) {
        Bitmap bitmap = reuser.obtainBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
