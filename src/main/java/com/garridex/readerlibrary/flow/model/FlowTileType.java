/*
 * Lists the kinds of flow tile, each paired with the layout resource its view uses; the adapter
 * reports a constant's ordinal as the item view type.
 */
package com.garridex.readerlibrary.flow.model;

import com.garridex.readerlibrary.R;

public enum FlowTileType {
    BOOK(R.layout.arl__flow_book),
    EMPTY_CURRENT_READ(R.layout.arl__flow_empty_current_read),
    SEARCH(R.layout.arl__flow_search),
    TRIPLE_COVER(R.layout.arl__flow_triple_cover_layout),
    RATING(R.layout.arl__flow_rate_review),
    MESSAGE(R.layout.arl__flow_message),
    EVENT(R.layout.arl__flow_event),
    POPULAR_REVIEW(R.layout.arl__flow_popular_review),
    LOGIN_PROMPT(R.layout.arl__flow_login_prompt),
    PULSE(R.layout.arl__flow_pulse),
    FILTER(R.layout.arl__flow_filter),
    STAT(R.layout.arl__flow_stat),
    POCKET_FTE(R.layout.arl__flow_pocket_fte),
    POCKET_LATEST_ITEM(R.layout.arl__flow_pocket_latest_item),
    STACK(R.layout.arl__flow_stacks),
    @Deprecated
    AUTHOR_STACK(R.layout.arl__flow_author_stack),
    TASTE_PROFILE(R.layout.arl__flow_taste_profile),
    /**
     * Carries 0 rather than a layout resource, so getLayout returns 0 for this type.
     */
    LAUNCHER(0)
    ;

    private int mLayout;

    FlowTileType(int layout) {
        mLayout = layout;
    }

    public int getLayout() {
        return mLayout;
    }
}
