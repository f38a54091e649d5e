/*
 * View modes, each with a label string resource ID, plus conversion to and from their ordinal int.
 */
package com.mirivio.android.screens;

import com.mirivio.android.tw.R;

public enum TabViewType {
    /**
     * Tab carries 0 instead of a string resource ID.
     */
    ListView(R.string.show_as_list_dialog_text), GridView(R.string.show_as_shelf_dialog_text), Tab(0);

    private final int stringResourceID;

    TabViewType(int stringResourceID) {
        this.stringResourceID = stringResourceID;
    }

    public int getStringResourceID() {
        return stringResourceID;
    }
    
    public static int toInt(TabViewType type){
        // null maps to ListView's ordinal, 0; ordinals follow declaration order, so reordering the
        // constants changes these ints.
        return (type == null? TabViewType.ListView : type).ordinal();   
    }
    public static TabViewType fromInt(final int index){
        final TabViewType[] values  = TabViewType.values();
        // Out-of-range indexes such as -1 or 3 return null rather than throwing.
        if(index < 0 || index >= values.length)
            return null;
        return values[index];
    }
}
