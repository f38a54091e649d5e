/*
 * Provides the options menu for the reading life screen. The debug item opens the debug options
 * page, and the refresh item starts a sync of stats and awards. Both handled items return true,
 * and any other item returns false so that other handlers can take it. The debug item is hidden
 * every time the menu is prepared, so it never shows in this menu.
 */
package com.mirivio.android.readinglife;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.mirivio.android.Application;
import com.mirivio.android.debug.screens.ReadingLifeDebugOptionsPage;
import com.mirivio.android.readinglife.synching.SocialRequestHelper;
import com.mirivio.android.screens.nav.NavOptionsMenuDelegate;
import com.mirivio.android.tw.R;

public class ReadingLifeActivityOptionsMenuDelegate implements NavOptionsMenuDelegate {

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.reading_life_page_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()) {
            case R.id.reading_life_debug_options_menu_item:
                Intent intent = new Intent(Application.getContext(), ReadingLifeDebugOptionsPage.class);
                // The activity is started from the application context rather than from an
                // Activity, which requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getContext().startActivity(intent);
                return true;
            case R.id.refresh_reading_life_menu_item:
                SocialRequestHelper.getInstance().syncStatsAndAwards();
                return true;
            default:
                return false;
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem debugOptionsMenuItem = menu.findItem(R.id.reading_life_debug_options_menu_item);
        // The item is hidden unconditionally.
        debugOptionsMenuItem.setVisible(false);
    }

}
