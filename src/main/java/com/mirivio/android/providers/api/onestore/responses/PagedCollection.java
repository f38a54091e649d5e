package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a paged server list. The paging figures are those the server reported, whatever is
 * later added or dropped from the items.
 */
public class PagedCollection<T> {
    @SerializedName("Items") List<T> items = new ArrayList<T>();
    @SerializedName("ItemCount") int itemCount;
    @SerializedName("TotalPageCount") int totalPageCount;
    @SerializedName("TotalItemCount") int totalItemCount;
    @SerializedName("CurrentPageIndex") int currentPageIndex;
    @SerializedName("ItemsPerPage") int itemsPerPage;

    public PagedCollection(int itemCount, int totalPageCount, int totalItemCount, int currentPageIndex, int itemsPerPage) {
        this.itemCount = itemCount;
        this.totalPageCount = totalPageCount;
        this.totalItemCount = totalItemCount;
        this.currentPageIndex = currentPageIndex;
        this.itemsPerPage = itemsPerPage;
    }

    public void addItem(T item) {
        items.add(item);
    }

    /**
     * Never null: a page whose JSON has no Items gives an empty list.
     */
    public List<T> getItems() {
        if (items == null) {
            items = new ArrayList<T>();
        }
        return items;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public int getItemsPerPage() {
        return itemsPerPage;
    }
}
