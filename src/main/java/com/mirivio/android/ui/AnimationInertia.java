package com.mirivio.android.ui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Plays frame animations as a view's background, keeping track of the one still playing so that
 * a new request can either wait for it or cut it short.
 */
public class AnimationInertia {

    private final View view;
    private long activeUntil;

    public AnimationInertia(View view) {
        this.view = view;
    }

    public boolean hasActiveAnimation() {
        return SystemClock.uptimeMillis() < activeUntil;
    }

    /**
     * Sets a still background (0: none). With stopActiveAnimation false a playing animation ends
     * first.
     */
    public void setBackgroundResource(final int resId, boolean stopActiveAnimation) {
        if (stopActiveAnimation || !hasActiveAnimation()) {
            activeUntil = 0;
            view.setBackgroundResource(resId);
        } else {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setBackgroundResource(resId, true);
                }
            }, activeUntil - SystemClock.uptimeMillis());
        }
    }

    /**
     * Plays the frame animation as the background.
     *
     * @param gotoLastOnActiveAnimation while another animation plays, show this one's last frame
     *                                  at once instead of playing it
     * @return how long the animation plays, in milliseconds (0 when it is not played)
     */
    public int setBackgroundDrawable(int resId, boolean gotoLastOnActiveAnimation) {
        boolean wasActive = hasActiveAnimation();
        view.setBackgroundResource(resId);
        Drawable background = view.getBackground();
        if (!(background instanceof AnimationDrawable)) {
            activeUntil = 0;
            return 0;
        }
        AnimationDrawable animation = (AnimationDrawable) background;
        int frames = animation.getNumberOfFrames();
        if (wasActive && gotoLastOnActiveAnimation && frames > 0) {
            view.setBackground(animation.getFrame(frames - 1));
            activeUntil = 0;
            return 0;
        }
        int duration = 0;
        for (int i = 0; i < frames; i++) {
            duration += animation.getDuration(i);
        }
        animation.setOneShot(true);
        animation.stop();
        animation.start();
        activeUntil = SystemClock.uptimeMillis() + duration;
        return duration;
    }
}
