/*
 * Setting bar for the article viewer that shows setting components as a horizontal row of icon
 * buttons. Phones and tablets differ here, with a tablet meaning a smallest width of 600dp or
 * more. On phones the popup slides in vertically, overlays are hidden while it is open, and
 * entering settings mode tells the navigator. On tablets the bubble animates only on its first
 * open from closed, and a re-layout after a configuration change is delayed while a content panel
 * is open. Selection state is pushed to every component held by the controller.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.zave.ui.ArticleNavigationContainer;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.InteractionType;

import java.util.ArrayList;
import java.util.List;

public class ZAveSettingView extends AbstractSettingView {

    /**
     * Found in onFinishInflate. addComponentView adds buttons to it, so it must be inflated first.
     */
    private LinearLayout container;

    /**
     * Optional; when it is null, onAnchorModeChange skips the navigator callback.
     */
    private ArticleNavigationContainer navigator;

    public ZAveSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZAveSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZAveSettingView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutID() {
        return R.layout.zave_settings_buttons_view;
    }

    public void setNavigator(ArticleNavigationContainer navigator) {
        this.navigator = navigator;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        container = (LinearLayout) findViewById(R.id.setting_buttons_container);
    }

    /**
     * Phones only; tablets get null. The animation slides by the view's own height: showing moves
     * from one height below up to place, and hiding does the reverse, over 300 ms.
     */
    @Override
    public Animation getCustomBubbleViewAnimation(boolean show) {
        TranslateAnimation animation = null;
        if (!isTablet()) {
            float fromX = 0;
            float toX = 0;
            float fromY = show ? 1 : 0;
            float toY = show ? 0 : 1;

            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY,
                                               Animation.RELATIVE_TO_SELF, toY);
            animation.setDuration(300L);
        }
        return animation;
    }

    @Override
    public boolean hasBubbleViewAnimation(boolean show, boolean isFirstPopupFromClosed) {
        // Phones animate every show and hide. Tablets animate only a show that opens from the
        // fully closed state.
        return !isTablet() || (show && isFirstPopupFromClosed);
    }

    @Override
    public void onAnchorModeChange(boolean settingsMode) {
        // On phones, the navigator is told before the parent class handles the mode change.
        if (settingsMode && !isTablet() && navigator != null) {
            navigator.onShowFullSettings();
        }
        super.onAnchorModeChange(settingsMode);
    }

    @Override
    public List<AnchoredSettingComponent> initializeComponents(Context context, SettingController controller) {
        // Returns a new empty list, so this view supplies no components of its own.
        return new ArrayList<AnchoredSettingComponent>();
    }

    @Override
    public void addComponentView(AnchoredSettingComponent settingComponent) {
        // Inflating with the container as parent but not attached gives LinearLayout params that
        // can be edited. The button's id is set to the component's anchor id, which makes it
        // findable by that id.
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ImageView componentView = (ImageView) inflater.inflate(R.layout.bar_setting_component, container, false);
        componentView.setImageResource(settingComponent.getBarIcon());
        componentView.setId(settingComponent.getAnchorID());
        final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.zave_settings_button_side_margin);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) componentView.getLayoutParams();
        params.rightMargin = margin;
        container.addView(componentView);
    }

    /**
     * Selecting marks only the chosen component; deselecting marks all of them selected. Example:
     * with A, B and C, selecting B gives false, true, false, and deselecting gives true for all
     * three.
     */
    @Override
    public void setAnchorSelected(AnchoredSettingComponent selectedComponent, boolean selected) {
        final AnchoredSettingComponent[] allComponents = controller.getSettingComponents();
        if (!selected) {
            for (AnchoredSettingComponent component : allComponents) {
                component.setAnchorSelected(true);
            }
        } else {
            for (AnchoredSettingComponent component : allComponents) {
                component.setAnchorSelected(component == selectedComponent);
            }
        }
    }

    @Override
    protected void updateLayoutParam(boolean showPopup) {
        // nothing to do
    }

    @Override
    public boolean isTablet() {
        return DeviceFactory.INSTANCE.isSmallestWidth600dp(getContext());
    }

    @Override
    protected boolean isAnimating() {
        // don't animate
        return false;
    }

    @Override
    public boolean isActive() {
        // it's never considered active
        return false;
    }

    @Override
    public void setNightMode(boolean enabled) {
        // no op
    }

    @Override
    public void onHide() {
        // noop
    }

    @Override
    public void onShowOverlay(InteractionType interactionType) {
        // nop
    }

    /**
     * Returns the first HistoricalBackSettingComponent the controller holds, or null.
     * ZAveSettingsManager adds one only at a smallest width of 600dp, so on phones the result is
     * null.
     */
    public HistoricalBackSettingComponent getHistoricalBack() {
        final AnchoredSettingComponent[] settingComponents = controller.getSettingComponents();
        for (SettingComponent component : settingComponents) {
            if (component instanceof HistoricalBackSettingComponent) {
                return (HistoricalBackSettingComponent) component;
            }
        }
        return null;
    }

    @Override
    public void onConfigurationChanged() {
        final AnchoredSettingComponent active = controller.getActive();
        // The 300 ms delay applies only on tablets while the active component is a content panel;
        // every other case re-lays out immediately.
        if (isTablet() && active != null && active instanceof ContentSettingComponent) {
            // on tablets with a content setting open, re-layout after a short delay
            postDelayed(() -> super.onConfigurationChanged(), 300);
        } else {
            super.onConfigurationChanged();
        }
    }

    /**
     * On phones, the listener is asked to hide overlays when the popup opens and to show them when
     * it closes, before the parent class reacts.
     */
    @Override
    protected synchronized void onPopupChange(boolean isOpening) {
        if (!isTablet()) {
            if (isOpening) {
                listener.onSettingsRequestedHideOverlays(this);
            } else {
                listener.onSettingsRequestedShowOverlays(this);
            }
        }
        super.onPopupChange(isOpening);
    }
}
