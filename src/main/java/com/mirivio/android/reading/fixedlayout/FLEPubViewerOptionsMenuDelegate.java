/*
 * Builds the options menu for the fixed-layout viewer: the base entries first, then the FLEPub
 * reading menu, with the reading-life debug entry removed. Returning true means the menu is shown.
 */
package com.mirivio.android.reading.fixedlayout;

import android.view.Menu;

import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.AbstractContentViewerOptionsMenuDelegate;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.tw.R;

public class FLEPubViewerOptionsMenuDelegate extends AbstractContentViewerOptionsMenuDelegate<Volume> {
    public FLEPubViewerOptionsMenuDelegate(AbstractContentViewer<Volume> flePubViewer) {
        super(flePubViewer);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        activity.getMenuInflater().inflate(R.menu.flepub_reading_menu, menu);
        // The item is removed after inflation, so the entry is gone whichever menu adds it.
        menu.removeItem(R.id.reading_life_debug_options_menu_item);
        return true;
    }
}
