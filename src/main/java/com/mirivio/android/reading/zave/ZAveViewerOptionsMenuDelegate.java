/*
 * Builds the first-level options menu for the magazine viewer from the base delegate's menu, then
 * removes its two debug entries so they do not appear here.
 */
package com.mirivio.android.reading.zave;

import android.view.Menu;

import com.mirivio.android.content.Magazine;
import com.mirivio.android.reading.AbstractContentViewerOptionsMenuDelegate;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;

public class ZAveViewerOptionsMenuDelegate extends AbstractContentViewerOptionsMenuDelegate<Magazine> {

    public ZAveViewerOptionsMenuDelegate(AbstractContentViewer<Magazine> viewer) {
        super(viewer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //First level option menu
        super.onCreateOptionsMenu(menu);

        // Now remove the debug items from the menu
        menu.removeItem(R.id.reading_life_debug_options_menu_item);
        // Removal runs after the super call so it acts on the items the base delegate added, and
        // returning true lets the menu be shown.
        menu.removeItem(R.id.reading_debug_options_menu_item);
        return true;
    }
}
