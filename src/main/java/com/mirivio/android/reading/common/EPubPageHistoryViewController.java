package com.mirivio.android.reading.common;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.fixedlayout.AbstractFLEPubViewer;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.DeviceUtil;

/**
 * A controller class that controls the previous page button.
 * Contains two positions: {@code primaryPosition} and {@code secondaryPosition}.
 */
public class EPubPageHistoryViewController extends ClickablePageHistoryViewController {
    
    private boolean inPrimaryPosition = true;
    private boolean isFlepubMode = false;
    
    public EPubPageHistoryViewController(AbstractContentViewer viewer, ImageView previousPageFixedButton) {
        super(viewer, previousPageFixedButton);
        isFlepubMode = viewer instanceof AbstractFLEPubViewer;
        
        if (!inPrimaryPosition) {
            moveToSecondaryPosition();
        }
        if(isFlepubMode && DeviceFactory.INSTANCE.isSmallestWidth600dp(viewer)) {
            previousPageFixedButton.setBackgroundResource(R.drawable.settings_view_background);
            previousPageFixedButton.setImageResource(R.drawable.page_history_back_white);
        }
    }
    
    /**
     * Update the background and icon for the view. The fixed layout appearance is changed in
     * different modes.
     */
    private void updateResources() {
        if(isFlepubMode && !DeviceFactory.INSTANCE.isSmallestWidth600dp(viewer)) {
            if(inPrimaryPosition) {
                backButton.setBackgroundResource(R.drawable.settings_view_background);
                ((ImageView)backButton).setImageResource(R.drawable.page_history_back_white);
            } else {
                backButton.setBackgroundResource(0);
                ((ImageView)backButton).setImageResource(R.drawable.page_history_back);
            }
        }
    }
    
    /**
     * Set the bottom margin of the button.
     * 
     * @param bottomMargin bottom margin of the view
     */
    private void setBottomMargin(int bottomMargin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) backButton.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottomMargin);
        backButton.setLayoutParams(params);
    }
    
    /**
     * Move the previous page button to a specified position.
     * 
     * @param primaryPosition true for the primary position, false for the secondary position
     */
    private void moveToPosition(boolean primaryPosition) {
        
        this.inPrimaryPosition = primaryPosition;
        int margin = primaryPosition? 
                viewer.getResources().getDimensionPixelSize(R.dimen.page_history_back_button_bottom_margin):
                viewer.getResources().getDimensionPixelSize(R.dimen.page_history_back_button_bottom_margin_secondary);
        if(!primaryPosition && DeviceFactory.INSTANCE.isKitKatOrLater() && !DeviceUtil.isImmersiveMode(viewer))
        {
        	margin += DeviceUtil.getHorizontalNavigationBarHeight();
        }
        
        updateResources();
        update();
        setBottomMargin(margin);
    }

    /**
     * Move the previous page button to the primary position.
     */
    public void moveToPrimaryPosition() {
        moveToPosition(true);
    }
    
    /**
     * Move the previous page button to the secondary position.
     */
    public void moveToSecondaryPosition() {
        moveToPosition(false);
    }

}
