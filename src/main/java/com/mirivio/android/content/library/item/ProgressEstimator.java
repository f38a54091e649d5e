package com.mirivio.android.content.library.item;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.util.Helper;

/**
 * Derives a book's bookmarked chapter number and its overall progress from the bookmark's chapter
 * path and chapter progress, for books whose table of contents is known. Other items are left as
 * they are.
 */
public final class ProgressEstimator {

    private ProgressEstimator() {
    }

    public static <T extends Content> void initBookmarkedChapterNumber(LibraryItem<T> libraryItem) {
        TOCItemList toc = getToc(libraryItem);
        Bookmark bookmark = libraryItem.getBookmark();
        if (toc == null || bookmark == null) {
            return;
        }
        int chapter = Helper.getChapterNumberFromPath(bookmark.getChapterPath(), toc);
        libraryItem.setBookmark(new BookmarkBuilder(bookmark).chapterNumber(chapter).build());
    }

    /**
     * Progress = (bytes of the chapters before + the read share of this chapter) / all bytes; by
     * chapter count where the sizes are not known.
     */
    public static <T extends Content> void setEstimatedBookProgress(LibraryItem<T> libraryItem) {
        TOCItemList toc = getToc(libraryItem);
        Bookmark bookmark = libraryItem.getBookmark();
        if (toc == null || toc.isEmpty() || bookmark == null || bookmark.getChapterNumber() == null
                || bookmark.getChapterNumber() < 0) {
            return;
        }
        int chapter = Math.min(bookmark.getChapterNumber(), toc.size() - 1);
        double chapterProgress = bookmark.getChapterProgress() == null ? 0 : Math.max(0, Math.min(1, bookmark.getChapterProgress()));
        double progress;
        long total = toc.getContentByteSizeSum();
        if (total > 0) {
            double read = chapter > 0 ? toc.getContentByteSizeSum(chapter - 1) : 0;
            read += toc.getEPubItem(chapter).getSize() * chapterProgress;
            progress = read / total;
        } else {
            progress = (chapter + chapterProgress) / toc.size();
        }
        libraryItem.setBookmark(new BookmarkBuilder(bookmark).bookProgress(Math.min(progress, 1.0)).build());
    }

    private static <T extends Content> TOCItemList getToc(LibraryItem<T> libraryItem) {
        if (!(libraryItem.getContent() instanceof Volume)) {
            return null;
        }
        Volume volume = (Volume) libraryItem.getContent();
        if (volume.getEPubInfo() == null || volume.getEPubInfo().getEPubItems() == null) {
            return null;
        }
        return volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
    }
}
