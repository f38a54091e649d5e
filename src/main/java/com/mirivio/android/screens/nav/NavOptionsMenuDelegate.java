package com.mirivio.android.screens.nav;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Lets a main-navigation page hand its options-menu callbacks to a separate object.
 */
public interface NavOptionsMenuDelegate {

    void onPrepareOptionsMenu(Menu menu);

    boolean onOptionsItemSelected(MenuItem item);
}
