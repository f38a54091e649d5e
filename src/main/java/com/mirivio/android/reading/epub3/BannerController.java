/*
 * Manages a reading banner inside a content viewer and decides whether it may appear from the
 * device type, the orientation and an app-wide flag. The banner is created from a layout stub the
 * first time showView runs. Until then, hideView, updateViewAppearance and the banner part of
 * onConfigurationChanged do nothing. Subclasses decide whether the close button is enabled, and
 * onDestroy and onActivityResult are empty hooks they can override.
 */
package com.mirivio.android.reading.epub3;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.mirivio.android.Application;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.relatedreading.ReadingExperienceBannerView;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;

public abstract class BannerController {

    protected AbstractContentViewer viewer;
    protected ReadingExperienceBannerView view;

    public BannerController(AbstractContentViewer viewer) {
        this.viewer = viewer;
    }

    /**
     * Tablets allow the banner in any orientation, phones only in portrait, and IS_JAPAN_APP
     * blocks it everywhere; a phone in landscape gets false.
     */
    protected boolean isViewAllowed() {
        return (DeviceUtil.isTabletDevice() || !DeviceUtil.isLandscape()) && !Application.IS_JAPAN_APP;
    }

    public void onConfigurationChanged() {
        final ViewStub frictionlessReadingViewStub = (ViewStub) viewer.findViewById(R.id.frictionless_reading_view_stub);
        // After inflation the stub has replaced itself in the layout and may no longer be found,
        // so the margins are only refreshed when it is still present.
        if (frictionlessReadingViewStub != null) {
            final int frictionlessReadingMargin = viewer.getResources().getDimensionPixelSize(R.dimen.frictionless_reading_view_margin);
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frictionlessReadingViewStub.getLayoutParams();
            layoutParams.leftMargin = frictionlessReadingMargin;
            layoutParams.rightMargin = frictionlessReadingMargin;
        }

        // Only phones react here, because rotation changes isViewAllowed only on phones: turning
        // to landscape hides the banner at once, and turning back shows it again if the viewer
        // permits.
        if (view != null && !DeviceUtil.isTabletDevice()) {
            if (!isViewAllowed()) {
                view.hide(false);
            } else if (viewer.canShowBannerView()) {
                view.show(false);
            }
        }
    }

    public void hideView() {
        hideView(false);
    }

    /**
     * The hide is animated unless hideImmediately is true or the banner is no longer allowed. A
     * banner that is not VISIBLE is left untouched.
     */
    public void hideView(boolean hideImmediately) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.hide(!hideImmediately && isViewAllowed());
        }
    }

    /**
     * showView calls this only while view is null, so the stub is inflated once and the
     * close-button setting is read once.
     */
    protected void inflateBanner() {
        final ViewStub bannerStub = (ViewStub) viewer.findViewById(R.id.frictionless_reading_view_stub);
        view = (ReadingExperienceBannerView) bannerStub.inflate();
        view.setCloseButtonEnabled(shouldShowCloseButton());
    }

    /**
     * Returns false without creating anything when the banner is not allowed; otherwise it returns
     * true, even if the banner was already showing.
     */
    public boolean showView() {
        boolean shown = true;

        if (!isViewAllowed()) {
            shown = false;
        } else {
            if (view == null) {
                inflateBanner();
            }
            view.show(true);
        }

        return shown;

    }

    public void updateViewAppearance() {
        if (isViewAllowed() && view != null) {
            view.updateAppearance();
        }
    }

    public void onDestroy() {
    }

    protected abstract boolean shouldShowCloseButton();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
