/*
 * Builds a magazine's chapter rows from the article titles of a ZaveTOCItemList. Each title
 * becomes one Chapter with the magazine's content id, numbered from zero in title order. Any other
 * kind of TOCItemList, or one with no titles, gives an empty list.
 */
package com.mirivio.android.reading;

import android.app.Activity;

import com.mirivio.android.content.Chapter;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.library.item.LibraryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Table-of-contents rows for a magazine: one per article.
 */
public class ZAveTOCAdapter extends ChapterListAdapter<Magazine, LibraryItem<Magazine>> {
    private final TOCItemList toc;

    public ZAveTOCAdapter(Activity activity, LibraryItem<Magazine> magazine, TOCItemList toc) {
        super(activity, magazine);
        this.toc = toc;
    }

    @Override
    protected void loadItems() {
        List<Chapter> chapters = new ArrayList<>();
        if (toc instanceof ZaveTOCItemList && ((ZaveTOCItemList) toc).getTocContent() != null) {
            List<String> titles = ((ZaveTOCItemList) toc).getTocContent();
            for (int i = 0; i < titles.size(); i++) {
                // The loop index is the chapter number, so the row order follows the title order.
                chapters.add(new Chapter(content.getContent().getId(), i, titles.get(i), 1));
            }
        }
        setItems(chapters);
    }
}
