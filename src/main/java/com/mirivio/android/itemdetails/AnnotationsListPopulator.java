/*
 * Task that gathers every highlight and dogear of one volume and merges them into a single list
 * sorted by reading position. createResult also sets the adapter's chapters, using TOC chapters
 * for fixed-layout volumes and reading-order chapters otherwise. onPostExecute hands the sorted
 * list to the adapter and then runs the optional callback. The volume ID is taken once at
 * construction.
 */
package com.mirivio.android.itemdetails;

import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.IntervalItemContent;
import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.AnnotationsListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class AnnotationsListPopulator extends AsyncResultTask<List<? extends ListItem>> {

    private final Content content;
    private String volumeID;
    private AnnotationsListAdapter adapter;
    private final Runnable onPostRunnable;

    public AnnotationsListPopulator(Content content, AnnotationsListAdapter adapter, Runnable onPostRunnable) {
        this.content = content;
        this.volumeID = content.getId();
        this.adapter = adapter;
        this.onPostRunnable = onPostRunnable;
    }

    @Override
    protected List<? extends ListItem> createResult() {
        List<Highlight> highlights = SaxLiveContentProvider.getInstance().getHighlightList(volumeID, ContentDbProvider.HighlightFilter.ALL);
        List<Dogear> dogears = SaxLiveContentProvider.getInstance().getDogears(volumeID);
        List<ListItem> allItems = new ArrayList<ListItem>();

        allItems.addAll(highlights);
        allItems.addAll(dogears);

        // Items are ordered by chapter number first. Within a chapter, two Kobo highlights are
        // compared by their start element path and every other pair by chapter progress. For
        // example, chapter 2 against chapter 5 gives -3, so the chapter-2 item sorts first.
        Collections.sort(allItems, new Comparator<ListItem>() {
            @Override
            public int compare(ListItem object1, ListItem object2) {
                // Every list item is assumed to be an IntervalItemContent; any other type makes
                // the sort throw ClassCastException.
                IntervalItemContent item1 = (IntervalItemContent) object1;
                IntervalItemContent item2 = (IntervalItemContent) object2;
                int compareValue;
                if (item1.getChapterNumber() == item2.getChapterNumber()) {
                    if (areKoboHighlights(item1, item2)) {
                        compareValue = compareKoboHighlights((Highlight)item1, (Highlight)item2);
                    } else {
                        double diff = item1.getChapterProgress() - item2.getChapterProgress();
                        // Taking the sign of the difference avoids truncating a fraction: progress
                        // 0.25 against 0.75 gives -1, whereas casting -0.5 to int would give 0 and
                        // tie them.
                        compareValue = diff > 0 ? 1 : diff < 0 ? -1 : 0;
                    }
                } else {
                    compareValue = item1.getChapterNumber() - item2.getChapterNumber();
                }

                return compareValue;
            }

            private boolean areKoboHighlights(IntervalItemContent item1, IntervalItemContent item2) {
                return item1 instanceof Highlight &&
                    item2 instanceof Highlight &&
                    ((Highlight)item1).isKoboBook() &&
                    ((Highlight)item2).isKoboBook();
            }

            private int compareKoboHighlights(Highlight highlight1, Highlight highlight2) {
                final String koboSpanTag1 = highlight1.getStartElementPath();
                final String koboSpanTag2 = highlight2.getStartElementPath();
                try {
                    // The regex matches a backslash plus one following character, so a path such
                    // as span#kobo\.12\.4 splits into "span#kobo", "12" and "4".
                    String[] parts1 = koboSpanTag1.split("\\\\.");
                    String[] parts2 = koboSpanTag2.split("\\\\.");

                    // Start at 1 to skip past "span#kobo" part
                    for (int i = 1; i < parts1.length; i++) {
                        int diff = Integer.parseInt(parts1[i]) - Integer.parseInt(parts2[i]);
                        if (diff > 0) {
                            return 1;
                        } else if (diff < 0) {
                            return -1;
                        }
                    }
                } catch (Exception e) {
                    Log.e(getClass().getName(), "compareKoboHighlights(): Kobo span tags " + koboSpanTag1 + " and/or " + koboSpanTag2 + " not in expected format of span#kobo\\.x\\.x", e);
                }

                return 0;
            }
        });

        // Fixed-layout and comic volumes take TOC chapters for the current screen orientation;
        // other volumes take reading-order chapters. Content that is not a Volume leaves the
        // adapter's chapters unchanged.
        if (content instanceof Volume) {
            if (((Volume)content).getEPubInfo().isFLEPubOrComic()) {
                adapter.setChapters(((Volume)content).getChaptersForTOC(Application.getContext().getResources().getConfiguration().orientation, false));
            } else {
                adapter.setChapters(((Volume)content).getEPubInfo().getEPubItems().getChaptersInReadingOrder());
            }
        }

        return allItems;
    }

    @Override
    protected void onPostExecute(List<? extends ListItem> result) {
        // Items are set before the callback runs, so a callback that refreshes the tab state
        // already sees the new list.
        adapter.setItems(result);
        if (onPostRunnable != null) {
            onPostRunnable.run();
        }
    }
}
