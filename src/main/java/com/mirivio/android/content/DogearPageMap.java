/*
 * Groups dog-ears into lists keyed by page number and creates a page's list on the first add.
 * Lookups hand out copies, so callers cannot change the stored lists.
 */
package com.mirivio.android.content;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The dog-ears of the current chapter, by the page they fall on.
 */
public class DogearPageMap {

    private final SparseArray<List<Dogear>> dogearsByPage = new SparseArray<List<Dogear>>();

    public void addDogear(Dogear dogear, int page) {
        List<Dogear> dogears = dogearsByPage.get(page);
        if (dogears == null) {
            dogears = new ArrayList<Dogear>();
            dogearsByPage.put(page, dogears);
        }
        dogears.add(dogear);
    }

    public List<Dogear> getDogearsListCopy(int page) {
        List<Dogear> dogears = dogearsByPage.get(page);
        return dogears == null ? new ArrayList<Dogear>() : new ArrayList<Dogear>(dogears);
    }

    public void clearDogears(int page) {
        // Drops the page's whole list, so the next add for that page starts a new one.
        dogearsByPage.remove(page);
    }

    public boolean isDogearOnPage(int page) {
        List<Dogear> dogears = dogearsByPage.get(page);
        return dogears != null && !dogears.isEmpty();
    }

    public void clear() {
        dogearsByPage.clear();
    }
}
