package com.mirivio.android.content;

import java.io.Serializable;

/**
 * One itemref of a fixed-layout book's spine: its reading order, the manifest item it points to
 * and its page-spread side.
 */
public class SpineItem implements Serializable {

    private final int ePubItemOrder;
    private final String ePubItemIdRef;
    private final PageSpreadType pageSpreadType;

    public SpineItem(int ePubItemOrder, String ePubItemIdRef, PageSpreadType pageSpreadType) {
        this.ePubItemOrder = ePubItemOrder;
        this.ePubItemIdRef = ePubItemIdRef;
        this.pageSpreadType = pageSpreadType;
    }

    public int getEPubItemOrder() {
        return ePubItemOrder;
    }

    public String getEPubItemIdRef() {
        return ePubItemIdRef;
    }

    public PageSpreadType getPageSpreadType() {
        return pageSpreadType;
    }
}
