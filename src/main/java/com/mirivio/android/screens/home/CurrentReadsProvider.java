/*
 * Loads up to a given limit of current reads from SaxLiveContentProvider as library items. It then
 * splits them at the first item whose priority timestamp falls before a scan timestamp. The split
 * relies on the list's order: every item before the boundary is active, and the boundary item and
 * everything after it are decayed, even a later item with a newer timestamp. Both halves are
 * returned together in a CurrentReads.
 */
package com.mirivio.android.screens.home;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.providers.content.SaxLiveContentProvider;

import java.util.ArrayList;
import java.util.List;

final class CurrentReadsProvider {

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final CurrentReadsProvider INSTANCE = new CurrentReadsProvider();

	/**
	 * Loads the current reads and splits them into active and decayed ones.
	 * 
	 * @return active and decayed current reads
	 */
	CurrentReads getCurrentReads(int loadCurrentReadsLimit, long scanTimestamp, boolean log) {

		List<Content> currentReadContents = SaxLiveContentProvider.getInstance().getCurrentReads(loadCurrentReadsLimit);
        List<LibraryItem<Content>> currentReads = SaxLiveContentProvider.getInstance().getLibraryItems(currentReadContents);

        int decayedReadBoundary = getFirstDecayedContentIndex(scanTimestamp, currentReads);
        printDebugInfo(loadCurrentReadsLimit, scanTimestamp, log, currentReads, decayedReadBoundary);
        // The subLists are copied so the returned lists do not share storage with the loaded list.
        // For example, with timestamps [50, 40, 20, 45] and a scan timestamp of 30, the boundary
        // is 2, active is [50, 40] and decayed is [20, 45].
        List<LibraryItem<Content>> active = new ArrayList<>(currentReads.subList(0, decayedReadBoundary));
        List<LibraryItem<Content>> decayed = new ArrayList<>(currentReads.subList(decayedReadBoundary, currentReads.size()));

        printQuantityDebugInfo(log, active, decayed);
		
		return new CurrentReads(active, decayed);
	}

	/**
	 * Returns the list size when no item is older than the scan, leaving decayed empty; an empty
	 * list or an old first item gives 0, making everything decayed.
	 */
	private int getFirstDecayedContentIndex(long scanTimestamp, List<LibraryItem<Content>> currentReads) {
		int decayedReadBoundary = 0;
        for (; decayedReadBoundary < currentReads.size(); decayedReadBoundary++) {
            LibraryItem<Content> content = currentReads.get(decayedReadBoundary);
            long dateLastRead = content.getPriorityTimestamp();
            // A timestamp equal to the scan timestamp still counts as active.
            if (dateLastRead < scanTimestamp) {
                break;
            }
        }
		return decayedReadBoundary;
	}

	private void printQuantityDebugInfo(boolean log, List<LibraryItem<Content>> active, List<LibraryItem<Content>> decayed) {}

	private void printDebugInfo(int loadCurrentReadsLimit, long scanTimestamp, boolean log,
			List<LibraryItem<Content>> currentReads, int decayedReadBoundary) {}

    private CurrentReadsProvider(){}
}
