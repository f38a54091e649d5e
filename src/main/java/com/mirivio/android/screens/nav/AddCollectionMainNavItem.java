/*
 * Main navigation entry that is never selectable; tapping it launches the shelf-customizing screen
 * with an insert-or-edit intent. Its factory builds it with a fresh random UUID as the ID, the
 * localized add-shelf label, a null nav type and primary list order 6.
 */
package com.mirivio.android.screens.nav;

import android.content.Context;
import android.content.Intent;

import com.mirivio.android.screens.CustomizeCustomShelfActivity;
import com.mirivio.android.screens.MainNavFragment;
import com.mirivio.android.tw.R;

import java.util.UUID;

public class AddCollectionMainNavItem extends MainNavItem {

    AddCollectionMainNavItem(String id, String name, MainNavType type, int primaryListNavOrder) {
        super(id, name, type, primaryListNavOrder);
    }

    @Override
    public boolean isAddCollection() {
        return true;
    }

    @Override
    public boolean handleItemClick(Context context, MainNavFragment mnf) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setClass(context, CustomizeCustomShelfActivity.class);
        context.startActivity(intent);
        // Returning true tells the caller the click was fully handled here.
        return true;
    }

    public static AddCollectionMainNavItem createAddCollectionItem(Context context) {
        AddCollectionMainNavItem retval = new AddCollectionMainNavItem(UUID.randomUUID().toString(),
                context.getString(R.string.add_shelf), null, 6);
        return retval;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
