package com.mirivio.android.reading;

import com.mirivio.android.content.Magazine;
import com.mirivio.android.util.EPubUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table of contents of a downloaded magazine: the titles of its articles, in the order the
 * magazine engine reads them (the issue's own pages first, then each article folder by name).
 */
public class ZaveTOCItemList extends TOCItemList {

    private final List<String> tocContent;

    public ZaveTOCItemList(Magazine magazine) {
        File root = new File(EPubUtil.getInstance().getEPubSavePath(magazine.getId(), 3));
        if (!root.isDirectory()) {
            root = new File(EPubUtil.getInstance().getEPubSavePath(magazine.getId(), 2));
        }
        List<String> titles = new ArrayList<>();
        if (hasPages(root)) {
            titles.add(magazine.getTitle());
        }
        File[] children = root.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() && hasPages(child)) {
                    titles.add(child.getName());
                }
            }
        }
        tocContent = titles.isEmpty() ? null : titles;
    }

    private static boolean hasPages(File folder) {
        File[] pages = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g|webp)$"));
        return pages != null && pages.length > 0;
    }

    /** @return the article titles, or null when the magazine has none on disk. */
    public List<String> getTocContent() {
        return tocContent;
    }
}
