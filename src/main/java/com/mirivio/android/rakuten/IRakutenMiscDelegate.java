/*
 * Declares the miscellaneous delegate contract (related readings, information pages, Japanese
 * comparators, a local broadcast receiver and bubble detection) together with EmptyMiscDelegate, a
 * fallback implementation. RakutenDelegateProvider hands out EmptyMiscDelegate when
 * Application.IS_JAPAN_APP is false. Callers must handle that fallback's null comparators and its
 * exceptions.
 */
package com.mirivio.android.rakuten;

import android.content.BroadcastReceiver;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.RelatedReading;
import com.mirivio.android.content.SortType;
import com.mirivio.android.screens.KoboActivity;

import java.util.Comparator;
import java.util.List;

public interface IRakutenMiscDelegate {

    List<RelatedReading> getRelatedReadings(String contentID, int limit);

    void finishInformationPages(String contentID);

    Comparator getJapaneseComparator(SortType sortType);

    Comparator getJapaneseNameComparator();
    
    BroadcastReceiver registerLocalBroadcastReceiver(KoboActivity activity);

    boolean isContentBubbleDetectable(Content content);

    /**
     * Fallback implementation. It throws for two methods, returns null or false for three, and
     * does nothing for finishInformationPages.
     */
    class EmptyMiscDelegate implements IRakutenMiscDelegate {

        @Override
        public List<RelatedReading> getRelatedReadings(String contentID, int limit) {
            // Callers get an UnsupportedOperationException here rather than an empty list, so this
            // must not be reached outside the Japan app.
            throw new UnsupportedOperationException("this should only be called within Japan app.");
        }

        @Override
        public void finishInformationPages(String contentID) {

        }

        @Override
        public Comparator getJapaneseComparator(SortType sortType) {
            // Returns no comparator, so callers must null-check before sorting with it.
            return null;
        }

        @Override
        public Comparator getJapaneseNameComparator() {
            return null;
        }

        @Override
        public BroadcastReceiver registerLocalBroadcastReceiver(KoboActivity activity) {
            throw new UnsupportedOperationException("this should only be called within Japan app");
        }

        @Override
        public boolean isContentBubbleDetectable(Content content) {
            // Reports every content item as not bubble-detectable.
            return false;
        }
    }
}
