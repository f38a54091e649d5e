/*
 * Inflates the base options menu into an activity's menu, keeps a reference to it, and handles
 * item selection: the home item first tries the activity's own home action and falls back to back
 * navigation, while two other items open the debug options and feeds screens. The stored menu lets
 * update and setMenuItemEnabled change items after creation, but both do nothing until
 * onCreateOptionsMenu has run. prepareMenuItems hides the debug item by default and is the hook
 * subclasses override to change item visibility.
 */
package com.mirivio.android;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.android.debug.screens.DebugOptionsPage;
import com.mirivio.android.rssfeeds.ui.RSSFeedsActivity;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;

public class BaseOptionsMenuDelegate implements OptionsMenuDelegate {
    protected KoboActivity activity;
    /**
     * Set only in onCreateOptionsMenu and null before that, which is why update and
     * setMenuItemEnabled check it first.
     */
    protected Menu menu;

    public BaseOptionsMenuDelegate(KoboActivity activity) {
        this.activity = activity;
    }

    public boolean onCreateOptionsMenu(Menu menuArg) {
        menu = menuArg;
        // Inflation has to come before update, because prepareMenuItems looks up the debug item in
        // the inflated menu.
        activity.getMenuInflater().inflate(R.menu.base_options_menu, menuArg);
        update();
        // Returning true tells Android to show the menu.
        return true;
    }

    public void onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case android.R.id.home: // Handles tapping on the app icon
                // The back press runs only when the activity reports that it did not handle the
                // home action itself.
                if (!activity.doHomeButtonAction()) {
                    activity.onBackPressed();
                }
                break;

            case R.id.debug_options:
                intent = new Intent(activity, DebugOptionsPage.class);
                activity.startActivity(intent);
                break;

            case R.id.news_feed_menu_item:
                intent = new Intent(activity, RSSFeedsActivity.class);
                activity.startActivity(intent);
                break;
        }
    }

    protected void prepareMenuItems(Menu menu) {
        // By default, hide the debug options menu item.
        // Subclasses may override this.
        MenuItem debugItem = menu.findItem(R.id.debug_options);
        debugItem.setVisible(false);
    }

    public void update() {
        if (menu != null) {
            prepareMenuItems(menu);
        }
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // Uses the menu passed in rather than the stored field, so it runs even while the field is
        // still null.
        prepareMenuItems(menu);
    }

    public void setMenuItemEnabled(int menuItemId, boolean enabled) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(menuItemId);
            // Ids that are not in the current menu are ignored.
            if (menuItem != null) {
                menuItem.setEnabled(enabled);
            }
        }
    }
}
