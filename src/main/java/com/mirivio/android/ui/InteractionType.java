package com.mirivio.android.ui;

/**
 * What made a reader show its overlay.
 */
public enum InteractionType {
    TAP,
    ACTION_KEY,
    INFORMATION_DISPLAY,
    EXIT_IMMERSIVE_MODE
}
