package com.mirivio.android.ui;

/**
 * Told when a view's fade-in or fade-out animation starts and ends.
 */
public interface AppearingAnimationHandler {

    void handleAppearingAnimationStart(boolean appearing);

    void handleAppearingAnimationEnd(boolean appearing);
}
