/*
 * Contract for an object that builds, prepares and handles an activity's options menu, and can
 * later refresh it or enable items by id.
 */
package com.mirivio.android;

import android.view.Menu;
import android.view.MenuItem;

public interface OptionsMenuDelegate {
    public boolean onCreateOptionsMenu(Menu menu);

    public void onPrepareOptionsMenu(Menu menu);

    public void onOptionsItemSelected(MenuItem menuItem);

    public void update();

    public void setMenuItemEnabled(int itemId, boolean enabled);
}
