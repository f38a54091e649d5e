/*
 * Turns a settings-bar anchor into a back-through-page-history button. Once the anchored view is
 * known, it builds a PageHistoryViewController for the viewer and that view, and each show of the
 * component is forwarded to the controller as a back-button click. The controller exists only
 * after setAnchoredView, so onShow and the getter depend on that call coming first.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.view.View;

import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.common.PageHistoryViewController;
import com.mirivio.android.tw.R;

public class HistoricalBackSettingComponent extends TaskComponent {
    protected AbstractContentViewer viewer;
    private PageHistoryViewController pageHistoryViewController;

    public HistoricalBackSettingComponent(Context ctx,
                                          SettingController controller,
                                          int anchorID,
                                          AbstractContentViewer viewer) {
        super(ctx, controller,
                anchorID,
                R.drawable.reading_setting_bar_back_selector,
                0);
        this.viewer = viewer;
    }

    @Override
    public void setAnchoredView(View anchoredView) {
        super.setAnchoredView(anchoredView);
        // A fresh controller replaces any earlier one each time a view is anchored.
        pageHistoryViewController = new PageHistoryViewController(viewer, anchoredView);
        pageHistoryViewController.update();
    }

    @Override
    public void onShow(SettingComponent prev) {
        // super.onShow is not called, so the click on the controller is the whole action.
        pageHistoryViewController.onBackButtonClicked();
    }

    @Override
    public void onClose(SettingComponent next) {
        // nothing to do here
    }

    public PageHistoryViewController getPageHistoryViewController() {
        return pageHistoryViewController;
    }

}
