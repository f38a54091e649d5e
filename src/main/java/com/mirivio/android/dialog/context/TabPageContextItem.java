/*
 * Enumerates the actions a tab-page context menu can offer, each tied to the string resource used
 * as its label. Declaration order is visible to users, because ContextMenuHelper sorts menu rows
 * by ordinal.
 */
package com.mirivio.android.dialog.context;

import com.mirivio.android.tw.R;

public enum TabPageContextItem {
    BUY(R.string.tab_context_buy),
    REDEEM(R.string.redeem_x_points),
    DOWNLOAD_BOOK(R.string.download_full_book_menu_item),
    
    SEE_DETAILS(R.string.tab_context_details),
    SEE_DETAILS_STORE(R.string.tab_context_store_details),
    
    RATE_REVIEW(R.string.tab_context_rate),
    /**
     * Shares its label resource with RATE_REVIEW, so both entries show the same text.
     */
    RATE_REVIEW_STORE(R.string.tab_context_rate),
    SHARE_TO_FACEBOOK(R.string.tab_context_share),
    REMOVE(R.string.remove_camelcase),
    MARK_AS_CLOSED(R.string.mark_as_finished_camel),
    ADD_TO_COLLECTION(R.string.tab_context_pin),
    PIN_TO_TAPESTRY(R.string.tab_context_pin_tapestry),
    REMOVE_RECOMMENDATION(R.string.taste_profile_in_menu_button_not_interested),
    MANAGE_SUBSCRIPTION(R.string.tab_content_manage_magazine_subscription),

    ;

    private int mDisplayResId;

    private TabPageContextItem(int resId) {
        this.mDisplayResId = resId;
    }

    public int getDisplayName() {
        return mDisplayResId;
    }
}
