/*
 * Maps loyalty tier tags, both numeric and string, to tiers and their display string resources.
 */
package com.mirivio.android.content;

import com.mirivio.android.tw.R;

public enum LoyaltyType {
    NONE(0, "None", R.string.empty_string),
    KOBO_LOVE_GUEST(1, "KoboLoveGuest", R.string.settings_kobo_love_guest_member),
    KOBO_LOVE_BASIC(2, "KoboLoveBasic", R.string.settings_kobo_love_basic_member),
    KOBO_LOVE_VIP(4, "KoboLoveVIP", R.string.settings_kobo_love_vip_member);
    
    private int mTag;
    private String mTagString;
    private int mStringResId;
    
    private LoyaltyType(int tag, String tagString, int stringResourceId) {
        mTag = tag;
        mTagString = tagString;
        mStringResId = stringResourceId;
    }
    
    public int getTag() {
        return mTag;
    }
    
    public String getTagString() {
        return mTagString;
    }
    
    /**
     * Searches the tiers linearly by numeric tag. A tag with no match, such as 3, falls back to
     * NONE rather than failing.
     */
    public static LoyaltyType getLoyaltyType(int tag) {
        for (LoyaltyType loyaltyType : values()) {
            if (loyaltyType.getTag() == tag) {
                return loyaltyType;
            }
        }
        
        return NONE;
    }
    
    public int getStringResource() {
        return mStringResId;
    }
}
