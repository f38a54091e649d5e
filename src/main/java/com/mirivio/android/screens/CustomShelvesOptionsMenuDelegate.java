/*
 * Options menu delegate that adds no menu items, returns false from onCreateOptionsMenu, and
 * ignores every other callback.
 */
package com.mirivio.android.screens;

import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.android.OptionsMenuDelegate;

public class CustomShelvesOptionsMenuDelegate implements OptionsMenuDelegate {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) { return false; }

    @Override
    public void onPrepareOptionsMenu(Menu menu) { }

    @Override
    public void onOptionsItemSelected(MenuItem item) { }

    @Override
    public void setMenuItemEnabled(int itemId, boolean enabled) { }

    @Override
    public void update() { }
}
