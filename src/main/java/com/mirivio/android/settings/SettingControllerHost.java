package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;

import java.util.List;

/**
 * The view a SettingController works in: it makes the components and their buttons and says how
 * the bubble and buttons animate.
 */
public interface SettingControllerHost {
    List<AnchoredSettingComponent> initializeComponents(Context context, SettingController controller);

    void addComponentView(AnchoredSettingComponent component);

    void setAnchorSelected(AnchoredSettingComponent component, boolean selected);

    /** The window of the host's activity (not named getWindow, so as not to clash with View's hidden getWindow). */
    Window getHostWindow();

    View getContentView();

    boolean canReopenLastPopup();

    void onAnchorModeChange(boolean visible);

    boolean hasBubbleViewAnimation(boolean show, boolean isFirstPopupFromClosed);

    /** Null for the default fade. */
    Animation getCustomBubbleViewAnimation(boolean show);

    /** Null for none. */
    Animation getButtonViewAnimation(boolean show);

    void linkBubbleAndAnchor(View bubble, View anchor);

    void handleClose();

    boolean isTablet();

    boolean isActionEnabled();
}
