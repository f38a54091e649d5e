package com.mirivio.android.reading.common;

import android.view.KeyEvent;

import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.ui.InteractionType;

/**
 * Handle key events for all readers.
 */
public class ContentViewerKeyListener {
    protected AbstractContentViewer viewer;

    public ContentViewerKeyListener(AbstractContentViewer viewer) {
        super();
        this.viewer = viewer;
    }

    public boolean onKey(int keyCode, KeyEvent event) {
        boolean preventEvent = true;
        int key = event.getKeyCode();
        
        boolean overlaysRemoved = viewer.removeSelectionOverlaysIfShowing();
        
        // A back press that removed selection overlays is consumed without further handling
        if (!overlaysRemoved || keyCode != KeyEvent.KEYCODE_BACK) {
        	if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN && !viewer.isSettingsShowingPanel()) {
        		viewer.showOverlay(InteractionType.ACTION_KEY);
        	}
        
	        // disable turning pages while chapter is loading.
        	if (allowKey(key)){
	        	preventEvent = false;
	        } else if (isBackwardKey(key) || isForwardKey(key)) {
	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                if (!viewer.isChapterLoadingInProgress()) {
	                    if (isBackwardKey(key)) {
	                        viewer.goBack();
	                    } else if (isForwardKey(key)) {
	                    	viewer.goForward();
	                    }
	                }
	            }
	        } else { // all other keys
	            if (viewer.isAnyOverlayActive()) {
	            	viewer.hideOverlay();
	            }
	        }
        }
        return preventEvent;
    }
    
    /**
     * If the supplied key will turn a page backward given the current page progression direction
     * @param key the android keycode to check
     * @return true if this key will turn a page backward, false otherwise
     */
    private boolean isBackwardKey (int key) {
        boolean shouldGoBackward = false;
        if (!viewer.isPageProgressionRightToLeft()) {
        	if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_VOLUME_UP) {
        		shouldGoBackward = true;
        	}
        } else {
        	if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_VOLUME_DOWN) {
        		shouldGoBackward = true;
        	}
        }
        return shouldGoBackward;
    }
    
    /**
     * If the supplied key will turn a page forward given the current page progression direction
     * @param key the android keycode to check
     * @return true if this key will turn a page forward, false otherwise
     */
    private boolean isForwardKey (int key) {
        boolean shouldGoForward = false;
        if (!viewer.isPageProgressionRightToLeft()) {
        	if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_VOLUME_DOWN) {
        		shouldGoForward = true;
        	}
        } else {
        	if (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_VOLUME_UP) {
        		shouldGoForward = true;
        	}
        }
        return shouldGoForward;
    }
    
    /**
     * If the supplied key should be allowed to propagate normally and not trigger navigation
     * @param key android keycode to check
     * @return true if the event should be allowed to propagate, false otherwise
     */
    private boolean allowKey (int key) {
    	boolean allow = key == KeyEvent.KEYCODE_MENU || key == KeyEvent.KEYCODE_HOME || key == KeyEvent.KEYCODE_SEARCH || key == KeyEvent.KEYCODE_BACK;
    	
        if (!allow && (!SettingsProvider.BooleanPrefs.SETTINGS_TURN_PAGES_BY_VOLUME_BUTTONS.get() || !viewer.allowVolumeKeyPaging())) {
        	if (key == KeyEvent.KEYCODE_VOLUME_DOWN || key == KeyEvent.KEYCODE_VOLUME_UP) {
        		allow = true;
        	}
        }
    
        return allow;
    }

    
}
