/*
 * Represents one library shelf as a main-navigation entry of type LIBRARY. The static factory sets
 * the entry's order from the shelf's type: custom shelves get primary order 5, a user-set
 * secondary order, and can be reordered. Other shelves get primary order 4 and their type's
 * navigation order. A click tells the current fragment to show this entry's shelf.
 */
package com.mirivio.android.screens.nav;

import android.content.Context;

import com.mirivio.android.content.Shelf;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.library.ShelfFragment;
import com.mirivio.android.screens.MainNavFragment;

public class ShelfMainNavItem extends MainNavItem {
	
	private String shelfId;
	
	/**
	 * Worked case: a CUSTOM shelf with local sort order 3 gets order 5, secondary order 3 and
	 * canBeReordered true. Any other type gets order 4 and keeps the default canBeReordered.
	 */
	public static ShelfMainNavItem createShelfItem(Shelf shelf) {
		ShelfMainNavItem item = new ShelfMainNavItem(shelf.getId(), shelf.getName(), 
			shelf.getType() == LibraryListType.CUSTOM ? 5 : 4 );
		if (shelf.getType() == LibraryListType.CUSTOM) {
			item.secondaryListNavOrder = shelf.getTagInfo().mLocalSortOrder;
			item.canBeReordered = true;
		} else {
			item.secondaryListNavOrder = shelf.getType().getNavOrder();
		}
		return item;
	}
	
	ShelfMainNavItem(String shelfId, String shelfName, int order) {
		// Every shelf entry passes the same LIBRARY string as its id, so entries are told apart
		// only by shelfId.
		super(MainNavType.LIBRARY.toString(), shelfName, MainNavType.LIBRARY, order);
		this.shelfId = shelfId;
	}
	
	public String getShelfId() {
		return shelfId;
	}
	
	public void setShelfId(String shelfId) {
		this.shelfId = shelfId;
	}

	@Override
	public boolean handleItemClick(Context activityContext, MainNavFragment currentFragment) {
		// A non-null current fragment is cast to ShelfFragment without a check. Any other fragment
		// type throws ClassCastException here.
		if (currentFragment != null) {
			((ShelfFragment) currentFragment).setShelf(shelfId, true);
		}
		return false;
	}

}
