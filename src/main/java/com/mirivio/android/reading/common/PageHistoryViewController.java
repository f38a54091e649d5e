package com.mirivio.android.reading.common;

import android.view.View;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.epub3.EPub3Viewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls a previous page button. This is a very simple version. It implements the previous page history.
 *
 * @see ClickablePageHistoryViewController
 * @see EPubPageHistoryViewController
 */
public class PageHistoryViewController {
    
    protected View backButton;
    protected AbstractContentViewer viewer;
    private List<PageReference> pageReferenceHistory = new ArrayList<>();
    private int pageTurnCount;
    
    public PageHistoryViewController(AbstractContentViewer viewer, View previousPageFixedButton) {
        super();
        this.viewer = viewer;
        this.backButton = previousPageFixedButton;
    }

    /**
     * Update visibility of the button and show the button.
     */
    public void show() {
        update();
    }
    
    /**
     * Hide the button.
     */
    public void hide() {
        backButton.setVisibility(View.GONE);
    }
    
    /**
     * Update visibility of the button.
     */
    public void update() {
    	if(pageReferenceHistory.size() > 0 && (DeviceFactory.INSTANCE.isSmallestWidth600dp(viewer) || !viewer.isSettingsShowingPanel()) 
    			&& (!(viewer instanceof EPub3Viewer) || !((EPub3Viewer)viewer).isSearchBarShowing())) {
    		backButton.setVisibility(View.VISIBLE);
    	} else {
    		backButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Add a new page reference to the history.
     * 
     * @param pageReference page reference that links to current page
     */
    public synchronized void addToHistory(PageReference pageReference) {
    	if(pageReferenceHistory.size() == 0 || !pageReferenceHistory.get(pageReferenceHistory.size()-1).equals(pageReference)) {
	        pageReferenceHistory.add(pageReference);
	        if(pageReferenceHistory.size() > 10) {
	        	pageReferenceHistory.remove(0);
	        }
	        pageTurnCount = 0;
    	}
        update();
    }
    
    /**
     * Process click on the back button. It pops up the previous page history and
     * navigates to that page. Display will be updated accordingly.
     */
    public synchronized void onBackButtonClicked() {
        if(viewer != null) {
        	if(pageReferenceHistory.size() > 0) {
	            viewer.goToPage(pageReferenceHistory.remove(pageReferenceHistory.size()-1));
	            pageTurnCount = 0;
        	}
            update();
        }
    }
    
    /**
     * Increment page turn count. When it reaches 5, all history will be cleared and
     * previous page button will be hidden.
     */
    public void incrementPageTurnCount() {
        pageTurnCount++;
        if(pageTurnCount == 5) {
        	pageReferenceHistory.clear();
            update();
        }
    }

}
