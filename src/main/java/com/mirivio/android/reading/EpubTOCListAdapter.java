/*
 * Fills the table of contents for a volume. The rows are the chapters listed for the current
 * orientation. Each row is indented by its chapter level. A row's title colour depends on the
 * chapter's state and on whether the row matches the bookmarked chapter. Only unlocked chapters
 * can show the accent colour.
 */
package com.mirivio.android.reading;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mirivio.android.content.Chapter;
import com.mirivio.android.content.ChapterState;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;

public class EpubTOCListAdapter extends ChapterListAdapter<Volume, LibraryItem<Volume>> {
    /**
     * The chapter number passed in as currentChapterNum, compared against each row to choose the
     * accent colour.
     */
    private final int bookmarkedChapterNumber;

    public EpubTOCListAdapter(Activity activity, LibraryItem<Volume> volume, int currentChapterNum) {
        super(activity, volume);
        bookmarkedChapterNumber = currentChapterNum;
    }

    protected void loadItems() {
        setItems(content.getContent().getChaptersForTOC(
                activity.getResources().getConfiguration().orientation, true));
    }

    @Override
    protected void fillView(int pos, View view, Chapter chapter) {
        super.fillView(pos, view, chapter);

        TextView titleTextView = (TextView) view.findViewById(R.id.content_title);
        int paddingLeft = 0;
        int level = chapter.getLevel();
        if (level != 1) {
            // Each level below 1 adds one toc_item_left_padding, so a level 3 row is indented by
            // twice that dimension.
            paddingLeft = (level - 1) * resources.getDimensionPixelSize(R.dimen.toc_item_left_padding);
        }

        View tocItemRow = view.findViewById(R.id.toc_item_row);
        // Only the left padding is replaced, and the top, right and bottom padding keep their
        // layout values.
        tocItemRow.setPadding(paddingLeft, tocItemRow.getPaddingTop(),
                tocItemRow.getPaddingRight(), tocItemRow.getPaddingBottom());

        int colorResourceID;


        ChapterState chapterState = EPubUtil.getInstance().getChapterState(content.getContent().getEPubInfo(), content.isPreview(), chapter.getChapterNumber());

        switch (chapterState) {
        case unlocked:
            if (isBookmarkedChapterMatch(pos, chapter)) {
                colorResourceID = R.color.dark_accent;
            } else {
                colorResourceID = R.color.grey_0c;
            }
            break;

        // Every state other than unlocked gets the grey colour, whether or not the row matches the
        // bookmark.
        default:
            colorResourceID = R.color.grey_B2;
            break;

        }

        titleTextView.setTextColor(activity.getResources().getColor(colorResourceID));


    }

    /**
     * A row whose number equals the bookmarked number matches outright if either anchor is empty,
     * and otherwise only when the anchors are equal. For fixed-layout or comic books, a row also
     * matches when the bookmarked number lies strictly between this row's number and the next
     * row's, so rows 2 and 5 with bookmark 4 highlight row 2.
     */
    private boolean isBookmarkedChapterMatch(int itemIndex, Chapter chapter) {
        boolean productOfFlattenedLayer = false;

        int chapterNumber = chapter.getChapterNumber();

        if (bookmarkedChapterNumber == chapterNumber) {
            //if the location matches with the anchor, then bookmarked chapter is matched
            String currentChapterAnchor = getCurrentChapterAnchor();
            if (TextUtils.isEmpty(currentChapterAnchor) || TextUtils.isEmpty(chapter.getAnchor())) {
                return true;
            }

            return currentChapterAnchor.equals(chapter.getAnchor());
        } else {
            if (content.getContent().getEPubInfo().isFLEPubOrComic()) {
                if (itemIndex < getCount() - 1) {
                    Chapter nextChapter = (Chapter) getItem(itemIndex + 1);
                    productOfFlattenedLayer = bookmarkedChapterNumber > chapterNumber
                            && bookmarkedChapterNumber < nextChapter.getChapterNumber();
                } else if (bookmarkedChapterNumber > chapterNumber) {
                    // the last entry also covers every chapter after it
                    productOfFlattenedLayer = true;
                }
            }
        }
        return productOfFlattenedLayer;
    }


}
