package com.mirivio.android.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades views in (made visible first) and out (gone at the end), with hooks at the start and end
 * of each fade.
 */
public class ViewFader {

    private static final int DEFAULT_DURATION = 300;

    private final int duration;

    public ViewFader() {
        this(DEFAULT_DURATION);
    }

    public ViewFader(int duration) {
        this.duration = duration;
    }

    public void fade(View view, boolean fadeIn) {
        fade(view, fadeIn, null);
    }

    public void fade(boolean fadeIn, View view) {
        fade(view, fadeIn, null);
    }

    /**
     * A null view fades nothing (e.g. the magazine reader's table of contents before its first is shown).
     */
    public void fade(final View view, final boolean fadeIn, final Runnable onEnd) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (fadeIn && view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(fadeIn ? 1f : 0f).setDuration(duration).setListener(new BaseAnimatorListener() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                handleAppearingAnimationStart(view, fadeIn);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().setListener(null);
                if (cancelled) {
                    return;
                }
                if (!fadeIn) {
                    view.setVisibility(View.GONE);
                }
                handleAppearingAnimationEnd(view, fadeIn);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
    }

    public void handleAppearingAnimationStart(View view, boolean isViewAppearing) {
    }

    public void handleAppearingAnimationEnd(View view, boolean isViewAppearing) {
    }

    /**
     * Moves the view vertically from one offset to another over the given time (0: at once).
     */
    protected void animateYTranslation(View view, float fromY, float toY, long durationMillis) {
        if (durationMillis <= 0) {
            view.setTranslationY(toY);
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY);
        animator.setDuration(durationMillis);
        animator.start();
    }
}
