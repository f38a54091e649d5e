/*
 * Every setter keeps value within 0..max, and each change refreshes which button is enabled.
 * Button clicks go through step, which reports fromUser true. setValue reports false and notifies
 * the listener even when the value has not changed.
 */
package com.mirivio.android.views;

import android.view.View;

/**
 * A value from 0 to a maximum, stepped by a back and a forward button. Reversed (right-to-left
 * books), the buttons step the other way. Steps are refused while the listener is busy loading.
 */
public class RangeNavigator {

    public interface OnRangeNavigatorChangeListener {
        boolean isChapterLoadingInProgress();

        void onValueChanged(RangeNavigator view, int newValue, boolean fromUser);
    }

    private final View backButton;
    private final View forwardButton;
    private OnRangeNavigatorChangeListener listener;
    private boolean reversed;
    private int max;
    private int value;

    public RangeNavigator(View backButton, View forwardButton) {
        this.backButton = backButton;
        this.forwardButton = forwardButton;
        // reversed is read at click time, so setReversed takes effect without registering the
        // listeners again.
        backButton.setOnClickListener(v -> step(reversed ? 1 : -1));
        forwardButton.setOnClickListener(v -> step(reversed ? -1 : 1));
        updateButtons();
    }

    private void step(int delta) {
        // A click made while a chapter is loading is dropped, not queued.
        if (listener != null && listener.isChapterLoadingInProgress()) {
            return;
        }
        // Example: with max 5 and value 5, a forward step gives 5 again, so there is no callback.
        int newValue = Math.max(0, Math.min(max, value + delta));
        if (newValue != value) {
            value = newValue;
            updateButtons();
            if (listener != null) {
                listener.onValueChanged(this, value, true);
            }
        }
    }

    private void updateButtons() {
        boolean canGoDown = value > 0;
        boolean canGoUp = value < max;
        backButton.setEnabled(reversed ? canGoUp : canGoDown);
        forwardButton.setEnabled(reversed ? canGoDown : canGoUp);
    }

    public void setOnRangeNavigatorChangeListener(OnRangeNavigatorChangeListener listener) {
        this.listener = listener;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
        updateButtons();
    }

    public void setMax(int max) {
        this.max = Math.max(0, max);
        // Shrinking max pulls value down to fit without telling the listener.
        value = Math.min(value, this.max);
        updateButtons();
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(0, Math.min(max, value));
        updateButtons();
        if (listener != null) {
            listener.onValueChanged(this, this.value, false);
        }
    }

    public void setFocusable(boolean focusable) {
        backButton.setFocusable(focusable);
        forwardButton.setFocusable(focusable);
    }

    public void setEnabled(boolean enabled) {
        // Follows the same direction rule as updateButtons, but enabled false turns both buttons
        // off. The next step, setValue, setMax or setReversed enables them again from value alone.
        backButton.setEnabled(enabled && (reversed ? value < max : value > 0));
        forwardButton.setEnabled(enabled && (reversed ? value > 0 : value < max));
    }
}
