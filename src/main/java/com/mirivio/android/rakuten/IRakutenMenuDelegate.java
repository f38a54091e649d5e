package com.mirivio.android.rakuten;

import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.android.screens.KoboActivity;

/**
 * The Japan build's options menu items.
 */
public interface IRakutenMenuDelegate {

    void onPrepareOptionsMenu(KoboActivity activity, Menu menu);

    /**
     * @return true when the item was handled
     */
    boolean onOptionsItemSelected(KoboActivity activity, MenuItem item);

    /**
     * Adds no item and handles none.
     */
    class EmptyMenuDelegate implements IRakutenMenuDelegate {

        @Override
        public void onPrepareOptionsMenu(KoboActivity activity, Menu menu) {
        }

        @Override
        public boolean onOptionsItemSelected(KoboActivity activity, MenuItem item) {
            return false;
        }
    }
}
