/*
 * Builds the list of current reads for the home screen and moves a stored cut-off time.
 * getCurrentReadsListContents asks CurrentReadsProvider for up to the debug-configured number of
 * reads newer than six weeks. It appends the active reads with their remaining reading time in
 * hours and days, then appends every decayed read, marking as decayed ids only those at or after
 * the stored cut-off. Finally the last item's priority timestamp becomes the new cut-off. The
 * method is synchronized, so concurrent calls cannot interleave reads and writes of the cut-off
 * preference.
 */
package com.mirivio.android.screens.home;

import android.util.Pair;

import com.android.internal.util.Predicate;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.readinglife.statsengine.StatsProvider;
import com.mirivio.android.util.Helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rx.functions.Func1;

public final class NewLibraryHelper {

    /**
     * When the configured count is zero or negative, an empty info is returned, the provider is
     * not called and the cut-off is left unchanged.
     */
    public static synchronized CurrentReadsInfo getCurrentReadsListContents(final boolean printDebugLogs) {
        final CurrentReadsInfo info = new CurrentReadsInfo();

        final int numCurrentReadsToShow = DebugPrefs.getInstance().getNumCurrentReadsToShow();
        if (numCurrentReadsToShow > 0) {
            // six weeks in milliseconds
            final long minimumCurrentReadsTimestamp = DateUtil.getStandardDate() - 3628800000L;
            final CurrentReads currentReads = CurrentReadsProvider.INSTANCE.getCurrentReads(numCurrentReadsToShow, minimumCurrentReadsTimestamp, printDebugLogs);

            populateActiveInfo(info, currentReads);
            populateDecayedInfo(printDebugLogs, info, currentReads);

            // This runs after both populate steps. So the last entry, and with it the new cut-off,
            // is the last decayed read when any exist, and otherwise the last active read.
            updateCutOffTime(info.currentReads, printDebugLogs);

            if (printDebugLogs) {
                Log.d("CurrentReads", "-----------------------");
            }
        }
        return info;
    }

    private static void populateActiveInfo(final CurrentReadsInfo info, final CurrentReads currentReads) {
        if (!currentReads.active.isEmpty()) {
            for (final LibraryItem<Content> currentRead : currentReads.active) {
                final String contentId = currentRead.getId();
                final ContentType contentType = currentRead.getContent().getType();

                final double progress = currentRead.getProgress();

                final int hoursToGo = StatsProvider.instance().getReadingTimeRemainingInHours(contentId, contentType, progress);
                final int daysToGo = StatsProvider.instance().getReadingTimeRemainingInDays(contentId, contentType, progress);

                info.currentReads.add(currentRead);
                info.currentReadsRemainingTimes.put(contentId, Pair.create(hoursToGo, daysToGo));
            }
        }
    }

    private static void populateDecayedInfo(final boolean printDebugLogs, final CurrentReadsInfo info, final CurrentReads currentReads) {
        if (!currentReads.decayed.isEmpty()) {
            final long cutOffTime = SettingsProvider.LongPrefs.SETTINGS_CURRENT_READ_CUT_OFF_TIME.get();

            if (printDebugLogs) {
                Log.d("CurrentReads", String.format("Old cut-off time: %s",
                        cutOffTime <= 0 ? "0" : DateUtil.getDateStringForRequest(cutOffTime)));
            }

            final Collection<LibraryItem<Content>> filtered = Helper.filter(currentReads.decayed, new Predicate<LibraryItem<Content>>() {
                @Override
                public boolean apply(final LibraryItem<Content> t) {
                    // A read whose priority timestamp equals the old cut-off also counts as a
                    // decayed id.
                    return t.getPriorityTimestamp() >= cutOffTime;
                }
            });

            final Collection<String> ids = Helper.map(filtered, new Func1<LibraryItem<Content>, String>() {
                @Override
                public String call(final LibraryItem<Content> input) {
                    return input.getId();
                }
            });

            info.decayedReadIds.addAll(ids);
            // All decayed reads are added to the list, not only the filtered ones. The filter
            // decides only which ids are marked decayed, so getDecayedCurrentReadsCount can be
            // smaller than the number of decayed items in the list.
            info.currentReads.addAll(currentReads.decayed);
        }
    }

    private static <T extends ContentHolderInterface<Content>> void updateCutOffTime(final List<T> contentList, final boolean printDebugLogs) {
        if (!contentList.isEmpty()) {
            // The cast relies on every element being a LibraryItem, which holds for the list built
            // by the two populate methods.
            final LibraryItem<Content> libraryItem = (LibraryItem<Content>) contentList.get(contentList.size() - 1);
            final long cutOffTime = libraryItem.getPriorityTimestamp();
            SettingsProvider.LongPrefs.SETTINGS_CURRENT_READ_CUT_OFF_TIME.put(cutOffTime);
            if (printDebugLogs) {
                Log.d("CurrentReads", String.format("New cut-off time: %s",
                        cutOffTime <= 0 ? "0" : DateUtil.getDateStringForRequest(cutOffTime)));
            }
        }
    }

    /**
     * currentReads keeps active reads before decayed ones. decayedReadIds is a set, so a repeated
     * id is counted once. currentReadsRemainingTimes maps a content id to its (hours, days)
     * remaining and is filled for active reads only.
     */
    public static class CurrentReadsInfo {
        List<ContentHolderInterface<Content>> currentReads = new ArrayList<ContentHolderInterface<Content>>();
        Collection<String> decayedReadIds = new HashSet<String>();
        Map<String, Pair<Integer, Integer>> currentReadsRemainingTimes = new HashMap<String, Pair<Integer, Integer>>();

        public int getCount() {
            return currentReads.size();
        }

        public int getDecayedCurrentReadsCount() {
            return decayedReadIds.size();
        }
    }

}
