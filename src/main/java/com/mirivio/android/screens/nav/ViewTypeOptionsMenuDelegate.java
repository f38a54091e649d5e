/*
 * Drives the grid/list toggle in the options menu from one stored integer preference. When the
 * menu is prepared, only the item that switches to the other mode is shown. Selecting that item
 * saves the new mode's ordinal to the same preference and notifies the listener given to the
 * constructor.
 */
package com.mirivio.android.screens.nav;

import android.view.Menu;
import android.view.MenuItem;

import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.screens.TabViewType;
import com.mirivio.android.tw.R;

public class ViewTypeOptionsMenuDelegate implements NavOptionsMenuDelegate {
        
    public ViewTypeOptionsMenuDelegate(ViewTypeChangeListener listener) {
        this.viewTypeListener = listener;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        TabViewType viewType = TabViewType.fromInt(SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.get());

        MenuItem gridItem = menu.findItem(R.id.grid_view_type_menu_item);
        MenuItem listItem = menu.findItem(R.id.list_view_type_menu_item);
        
        // Worked case: when the stored type is ListView, only the grid item shows, and when it is
        // GridView, only the list item shows. Any other type hides both. A menu without one of
        // these items simply skips it.
        if (gridItem != null) {
            gridItem.setVisible(viewType == TabViewType.ListView);
        }
        if (listItem != null) {
            listItem.setVisible(viewType == TabViewType.GridView);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TabViewType newType = null;
        switch (item.getItemId()) {
            case R.id.list_view_type_menu_item:
                newType = TabViewType.ListView;
                break;
            case R.id.grid_view_type_menu_item:
                newType = TabViewType.GridView;
                break;
            default:
                break;
        }
        // Only the two view-type ids set newType. Any other id returns false and changes nothing.
        if (newType != null) {
            // The ordinal written here is the integer that onPrepareOptionsMenu later passes to
            // TabViewType.fromInt.
            SettingsProvider.IntPrefs.SETTINGS_VIEW_TYPE.put(newType.ordinal());
            viewTypeListener.onViewTypeChanged(newType);
            return true;
        }
        return false;
    }


    public interface ViewTypeChangeListener {
        /**
         * Notified when view type changes, 
         * @param viewType
         */
        public void onViewTypeChanged(TabViewType viewType);
    }
    
    /**
     * Set only by the constructor and used without a null check, so it must be non-null before a
     * view-type item is selected.
     */
    private ViewTypeChangeListener viewTypeListener;
    
}
