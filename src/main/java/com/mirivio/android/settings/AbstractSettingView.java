/*
 * Builds a settings panel view that inflates a subclass-supplied layout and switches between a
 * compact mode, wrapped and pinned to the bottom-right of its parent, and a popup mode that fills
 * the parent and shows the anchor container. After construction, setup must be called to attach
 * the listener and create a SettingControllerImpl, since most overrides delegate to that
 * controller or listener. Popup state lives in an AtomicBoolean, so onAnchorModeChange acts only
 * on real transitions. The inner scrubber task reports its show and close back to this view, which
 * forwards them to the listener.
 */
package com.mirivio.android.settings;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.garridex.readerlibrary.view.AnchoredView;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.tw.R;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractSettingView extends RelativeLayout implements SettingControllerHost, SettingView {

    protected final AtomicBoolean isShowingPopup = new AtomicBoolean();
    protected SettingController controller;
    protected SettingViewListener listener;

    protected AbstractSettingView(Context context) {
        super(context);
        // Each constructor ends here, so getLayoutID runs during construction and must not depend
        // on subclass fields, which are not yet initialized at this point.
        setupLayout();
    }

    protected AbstractSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout();
    }

    protected AbstractSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupLayout();
    }

    protected abstract int getLayoutID();

    protected void setupLayout() {
        inflate(getContext(), getLayoutID(), this);
        // isShowingPopup starts false, so compareAndSet(true, false) fails and this call changes
        // nothing; it therefore never reaches the listener, which stays null until setup.
        onPopupModeChange(false);
    }

    private void onPopupModeChange(boolean showPopup) {
        // Proceeds only when the flag actually flips; for example, a second
        // onAnchorModeChange(true) in a row returns without touching the layout or the listener.
        if (isShowingPopup.compareAndSet(!showPopup, showPopup)) {
            updateLayoutParam(showPopup);

            View anchorContainer = findViewById(R.id.setting_main_anchor_container);
            // Fall back to the activity's view hierarchy when the container is not a child of this view
            if (anchorContainer == null && getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                anchorContainer = activity.findViewById(R.id.setting_main_anchor_container);
            }
            if (anchorContainer != null) {
                anchorContainer.setVisibility(showPopup ? View.VISIBLE : View.GONE);
                if (showPopup) {
                    anchorContainer.bringToFront();
                }
                // The listener is notified only when an anchor container was found, while the
                // layout params above change either way.
                onPopupChange(showPopup);
            }
        }
    }

    protected void onPopupChange(boolean showPopup) {
        // Dereferences listener without a null check, so a popup change requires setup to have
        // run.
        listener.onPopupChange(showPopup, isTablet());
        if (showPopup) {
            listener.requestScreenPriority();
        }
        requestLayout();
    }

    protected void updateLayoutParam(boolean showPopup) {
        RelativeLayout.LayoutParams param;
        if (showPopup) {
            param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Only compact mode gets the default rules; subclasses can override
            // addDefaultLayoutParam to pin the view elsewhere.
            addDefaultLayoutParam(param);
        }
        setLayoutParams(param);
    }

    protected void addDefaultLayoutParam(RelativeLayout.LayoutParams param) {
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    }

    @Override
    public void setup(SettingViewListener listener, SettingsManager settingsManager) {
        this.listener = listener;
        // The controller is created here, so every method that delegates to controller needs setup
        // to have run first.
        this.controller = new SettingControllerImpl(getContext(), settingsManager, this);
        this.controller.createUI();
    }

    @Override
    public void unregisterBroadcastReceivers() {
        this.controller.unbindListeners();
    }

    @Override
    public View getContentView() {
        return this;
    }

    @Override
    public void handleClose() {
        this.controller.unselectActive();
    }

    @Override
    public Window getHostWindow() {
        // Assumes the context is an Activity; any other context throws ClassCastException.
        return ((Activity) getContext()).getWindow();
    }

    @Override
    public boolean canReopenLastPopup() {
        return false;
    }

    @Override
    public void onConfigurationChanged() {
        this.controller.handleConfigChange();
    }

    @Override
    public void onAnchorModeChange(boolean visible) {
        onPopupModeChange(visible);
    }

    @Override
    public void onImmersiveMode(boolean isImmersiveMode) {
    }

    @Override
    public Animation getButtonViewAnimation(boolean show) {
        return null;
    }

    abstract protected boolean isAnimating();

    @Override
    public boolean linkScrubber() {
        AnchoredSettingComponent scrubberComponent = this.controller.findComponent(R.id.setting_main_scrubber_button);
        AnchoredSettingComponent activeComponent = this.controller.getActive();
        // Shows the scrubber only when it exists and is not already the active component; the
        // return value tells whether it was shown.
        if (scrubberComponent != null && scrubberComponent != activeComponent) {
            scrubberComponent.showSelf();
            return true;
        }
        return false;
    }

    @Override
    public void linkBubbleAndAnchor(View bubble, View anchor) {
        if (bubble instanceof AnchoredView) {
            ((AnchoredView) bubble).setAnchorView(anchor);
        }
    }

    @Override
    public boolean handleBackPressed() {
        // Short-circuits in order: closing an active component consumes the back press, and
        // otherwise back is still consumed while this view or the bubble is animating.
        return closeActive() || isAnimating() || this.controller.isBubbleViewAnimating();
    }

    public boolean closeActive() {
        AnchoredSettingComponent activeComponent = this.controller.getActive();
        // The scrubber task is left open on back, so this reports false for it, just as it does
        // when nothing is active.
        if (activeComponent != null && !(activeComponent instanceof AbstractSettingView.ScrubberTaskComponent)) {
            this.controller.onUserCloseRequest();
            return true;
        } else{
            return false;
        }
    }

    @Override
    public boolean containsLocation(int xInScreen, int yInScreen) {
        return false;
    }

    protected void onScrubberShow(SettingComponent component, SettingComponent oldComponent) {
        // The null check lets the scrubber callbacks run before setup without failing.
        if (this.listener != null) {
            this.listener.onSettingsRequestedScrubber(this, true);
        }
    }

    protected void onScrubberClose(SettingComponent component, SettingComponent newComponent) {
        if (this.listener != null) {
            this.listener.onSettingsRequestedScrubber(this, false);
        }
    }

    @Override
    public boolean isActionEnabled() {
        return this.listener.isSettingActionEnabled(this);
    }

    @Override
    public boolean isShowingPanel() {
        return (this.controller.getActive() instanceof ContentSettingComponent);
    }

    @Override
    public boolean isShowingPopup() {
        return isShowingPopup.get();
    }

    protected class ScrubberTaskComponent extends TaskComponent {

        public ScrubberTaskComponent(Context context, SettingController controller, int buttonID) {
            super(context, controller, buttonID, R.drawable.reading_setting_bar_scrubber, R.drawable.settings_menu_level_list_scrubber);
        }

        @Override
        public void onShow(SettingComponent oldComponent) {
            AbstractSettingView.this.onScrubberShow(this, oldComponent);
            // Showing both notifies the host and records an analytics event, while closing only
            // notifies the host.
            Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.OPEN_READING_SETTING_MENU_SCRUBBER);
        }

        @Override
        public void onClose(SettingComponent newComponent) {
            AbstractSettingView.this.onScrubberClose(this, newComponent);
        }
    }
}
