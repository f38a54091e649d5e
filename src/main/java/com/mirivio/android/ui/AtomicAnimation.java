package com.mirivio.android.ui;

import android.view.View;

/**
 * Abstraction to make it easy to atomically transition a view from one
 * animation to another and back again. Implemented as a class to allow for state to be associated with the
 * animation and also allows the generic type of object to be specified as the requested animation state.
 *
 * As soon as an invocation to {@link AtomicAnimation#animate(View, Object)} is made, the animation state
 * is that requested; earlier animations are cancelled and later state is not queued.
 */
public abstract class AtomicAnimation<State> {
    private Object savedAnimation;
    private State lastState;
    private boolean hasState;

    /**
     * Invoked to reset the animation as though the class is constructed as a new object.
     * To reuse this object, {@link #animate(View, Object)} must be reinvoked.
     */
    public final synchronized void reset() {
        hasState = false;
        lastState = null;
        savedAnimation = null;
    }

    /** Animates the view to the specified state. Returns false if the requested state is the
     * same as the last requested state. Otherwise, builds a new animation according to the
     * provided state and returns true. */
    public final synchronized boolean animate(View view, State newState) {
        // Animates only when the requested state differs from the last one. The first call after
        // construction or reset() always animates.
        boolean animationChanged = false;
        boolean hadState = this.hasState;
        State oldState = this.lastState;
        // A copy is stored so that later changes to the caller's object cannot make the next
        // equality check pass wrongly.
        this.lastState = newState == null ? null : copyState(newState);
        this.hasState = true;
        // Two null states count as equal. Otherwise the comparison uses State.equals.
        if (!(hadState && (oldState == null ? newState == null : oldState.equals(newState)))) {
            if (savedAnimation != null) {
                // The running animation is cancelled before a new one replaces it, so only one
                // acts on the view.
                UIHelper.INSTANCE.cancelAnimation(savedAnimation);
            }
            savedAnimation = buildAnimation(view, newState, () -> handleAnimationEnd(newState));
            animationChanged = true;
        }
        return animationChanged;
    }

    /**
     * When overridden by sub-classes, the runnable completeTask should be invoked when the view
     * reaches the target end state. The animation object should be returned when created.
     */
    protected abstract Object buildAnimation(final View view, final State state, final Runnable completeTask);

    protected abstract void handleAnimationEnd(final State finalState);

    protected abstract State copyState(final State stateToCopy);
}
