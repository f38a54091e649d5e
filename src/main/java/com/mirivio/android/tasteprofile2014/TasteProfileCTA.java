package com.mirivio.android.tasteprofile2014;

import com.mirivio.android.tw.R;

/**
 * Texts for the Taste Profile banner and CTA tile, indexed by the number
 * of questions answered so far. A banner text id of -1 means no banner is shown.
 *
 */
public enum TasteProfileCTA {
    /**
     * Declaration order matters: fromOrdinal indexes by the number of questions answered, so
     * reordering constants changes which texts show. ZERO has no banner because nothing has been
     * answered yet.
     */
    ZERO(-1,
            R.string.taste_profile_tile_text_zero_answered,
            R.string.taste_profile_landing_page_get_started),

    ONE(R.string.taste_profile_banner_text_one_answered,
        R.string.taste_profile_tile_text_one_answered,
        R.string.continue_text),

    TWO(R.string.taste_profile_banner_text_two_answered,
        R.string.taste_profile_tile_text_two_answered,
        R.string.continue_text);

    private int bannerTextId;
    private int tileMainTextId;
    private int tileSubTextId;

    private TasteProfileCTA(int bannerTextId, int tileMainTextId, int tileSubTextId) {
        this.bannerTextId = bannerTextId;
        this.tileMainTextId = tileMainTextId;
        this.tileSubTextId = tileSubTextId;
    }

    public int getBannerTextId() {
        return bannerTextId;
    }

    public int getTileMainTextId() {
        return tileMainTextId;
    }

    public int getTileSubTextId() {
        return tileSubTextId;
    }

    /**
     * Any count outside 0..2, such as 3 or -1, gives null, so callers must check the result before
     * using it.
     */
    public static TasteProfileCTA fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }
}
