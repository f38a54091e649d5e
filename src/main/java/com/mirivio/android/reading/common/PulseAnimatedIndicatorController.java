package com.mirivio.android.reading.common;

import android.view.View;
import android.widget.ImageView;

import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;

/**
 * Pulse animated indicator can be an icon and/or an animated view. It indicates that there is
 * social reading data. This controller controls visibility and listens to click event.
 */
public class PulseAnimatedIndicatorController<T extends Content> {
	
    private PulseIndicatorOnClickRunnable clickRunnable;
    private ImageView pulseIndicator;
    private AbstractContentViewer<T> viewer;
    private CurrentChapterLocationDelegate currentChapterLocationDelegate;
	
	public PulseAnimatedIndicatorController(AbstractContentViewer<T> viewer, CurrentChapterLocationDelegate currentChapterLocationDelegate) {
		this.viewer = viewer;
		pulseIndicator = (ImageView)this.viewer.findViewById(R.id.btb_icon);	
		this.currentChapterLocationDelegate = currentChapterLocationDelegate;
		setupPulseIndicator();
	}

	/**
	 * Update Pulse indicator's visibility. It depends on the BTB setting, the user,
	 * the viewer content and the app edition.
	 */
	public void updatePulseIndicatorStatus() {
	    
		T viewerContent = viewer.getContent();
		boolean btbSetting = SettingsProvider.BooleanPrefs.SETTINGS_SHOW_BTB.get();
		boolean isPrimarySocial = btbSetting && !UserProvider.getInstance().isUserChild() &&
								viewerContent != null && Application.IS_JAPAN_APP;
		if(isPrimarySocial) {
		    pulseIndicator.setVisibility(View.VISIBLE);
		} else {
		    pulseIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Hide Pulse indicator.
	 */
	public void hidePulseIndicatorStatus() {
	    pulseIndicator.setVisibility(View.GONE);
	}

    /**
     * Return clickRunnable buildOnDemand.
     * @return the click listener, created on first use
     */
    private PulseIndicatorOnClickRunnable getClickRunnable() {
        if(clickRunnable == null) {
            clickRunnable = new PulseIndicatorOnClickRunnable();
        }
        return clickRunnable;
    }
    
    /**
     * Setup Pulse indicator, then update visibility and add event listener.
     */
    private void setupPulseIndicator(){
        if(pulseIndicator != null) {
	        if(Application.IS_JAPAN_APP) {
			    pulseIndicator.setImageResource(R.drawable.pulse_page_button_selector);
			    pulseIndicator.setPadding(pulseIndicator.getPaddingLeft(), pulseIndicator.getPaddingTop(), pulseIndicator.getPaddingRight(), 0);
	        }
	        updatePulseIndicatorStatus();
	        pulseIndicator.setOnClickListener(getClickRunnable());
        }
    }
    
    /**
     * Pulse Indicator onclick runnable.
     * It launches BTB activity to view BTB data.
     */
    class PulseIndicatorOnClickRunnable implements View.OnClickListener {
    	
        @Override
        public void onClick(View v) {
            viewer.removeSelectionOverlaysIfShowing();
            NavigationHelper.INSTANCE.goToChapterBTBActivity(viewer, viewer.getContent(), 0, currentChapterLocationDelegate.getChapterNumber(), 
            		currentChapterLocationDelegate.getCurrentPageStartPercentage(),
            		currentChapterLocationDelegate.getCurrentPageEndPercentage(),
            		true);
        }
    }
}
