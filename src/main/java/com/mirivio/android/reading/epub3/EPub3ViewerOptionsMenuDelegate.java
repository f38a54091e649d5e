/*
 * Builds and handles the EPUB reading options menu on top of the shared content-viewer menu
 * delegate. onCreateOptionsMenu adds the reading menu after the base items. onPrepareOptionsMenu
 * shows either the add or the remove dog-ear item, based on the dog-ear controller's visibility,
 * and hides the public notes item for some users and content. onOptionsItemSelected handles this
 * menu's items and then always passes the item on to the base class.
 */
package com.mirivio.android.reading.epub3;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Volume;
import com.mirivio.android.debug.screens.ReadingLifeDebugOptionsPage;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.reading.AbstractContentViewerOptionsMenuDelegate;
import com.mirivio.android.reading.common.CurrentChapterLocationDelegate;
import com.mirivio.android.tw.R;

public class EPub3ViewerOptionsMenuDelegate extends AbstractContentViewerOptionsMenuDelegate<Volume> {
    private EPub3Viewer viewer;

    public EPub3ViewerOptionsMenuDelegate(EPub3Viewer contentViewer) {
        super(contentViewer);
        this.viewer = (EPub3Viewer) super.contentViewer;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        viewer.getMenuInflater().inflate(R.menu.epub_reading_menu, menu);

        return true;
    }

    @Override
    public void onOptionsItemSelected(MenuItem item) {
        // Each case breaks out to the call to super, so the base class sees every item, including
        // the ones handled here.
        switch(item.getItemId()) {
            case R.id.add_dogear_menu_item:
                viewer.getDogEarController().show();
                break;
            case R.id.remove_dogear_menu_item:
                viewer.getDogEarController().hide();
                break;
            case R.id.public_notes_menu_item:
                // Selection overlays are removed before leaving. The current page number, the
                // chapter and the page's start and end percentages are then passed to the notes
                // screen.
                viewer.removeSelectionOverlaysIfShowing();
                CurrentChapterLocationDelegate loc = viewer.getCurrentChapterLocationDelegate();
                NavigationHelper.INSTANCE.goToChapterBTBActivity(viewer, viewer.getContent(), loc.getCurrentPageNumber(), loc.getChapterNumber(), loc.getCurrentPageStartPercentage(), loc.getCurrentPageEndPercentage(), true);
                Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.OPEN_READING_SETTING_MENU_BTB);
                break;
            case R.id.reading_life_debug_options_menu_item:
                // The intent uses contentViewer as its context but is started through the activity
                // field.
                Intent intent = new Intent(contentViewer, ReadingLifeDebugOptionsPage.class);
                activity.startActivity(intent);
                break;
        }

        super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // With no dog-ear controller, both dog-ear items keep the visibility they were inflated
        // with.
        if (viewer.getDogEarController() != null) {
            boolean isBookMarked = viewer.getDogEarController().isVisible();

            menu.findItem(R.id.add_dogear_menu_item).setVisible(!isBookMarked);
            menu.findItem(R.id.remove_dogear_menu_item).setVisible(isBookMarked);
        }


        MenuItem btbMenuItem = menu.findItem(R.id.public_notes_menu_item);
        // The item is visible only when the user is neither a child nor anonymous and the content
        // supports social reading.
        boolean isBtbMenuItemVisible = !(UserProvider.getInstance().isUserChild() || UserProvider.getInstance().isAnonymousUser() || !contentViewer.getContent().isSocialReadingSupported());
        btbMenuItem.setVisible(isBtbMenuItemVisible);
    }
}
