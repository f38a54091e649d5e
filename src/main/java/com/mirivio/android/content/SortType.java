/*
 * Defines the sort orders for library and content lists, each with a comparator, a dialog-label
 * string resource and a display order number. Callers sort through sort() or compare(), which use
 * the Rakuten misc delegate's Japanese comparator in place of, or after, the constant's own
 * comparator whenever it returns one. Most comparators share ListItemComparator's case-insensitive
 * string comparison and place Volume items before Magazine items. toInt and fromInt convert a
 * constant to and from its ordinal, with BY_RECENTLY_READ as the fallback in both directions.
 */
package com.mirivio.android.content;

import android.text.TextUtils;

import com.garridex.readerlibrary.util.StringUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.rakuten.RakutenDelegateProvider;
import com.mirivio.android.screens.SimpleListModel;
import com.mirivio.android.tw.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Several constants share a display order, such as the four author and name sorts at 3, so display
 * order does not identify a constant.
 */
public enum SortType {
    /**
     * This comparator answers 1 for every pair, and its label resource and display order are both
     * 0.
     */
    BY_TAB_ORDER(new Comparator<ContentHolderInterface<? extends Content>>() {
        @Override
        public int compare(ContentHolderInterface<? extends Content> lhs, ContentHolderInterface<? extends Content> rhs) {
            return 1;
        }
    },
            0,
            0),
    BY_TITLE(new TitleComparator(), R.string.sort_by_title_dialog_text, 2),
    BY_AUTHOR(new LastNameComparator(), R.string.sort_by_author_dialog_text, 3),
    BY_RECENTLY_READ(new Comparator<ContentHolderInterface<? extends Content>>() {
        @Override
        public int compare(ContentHolderInterface<? extends Content> lhs, ContentHolderInterface<? extends Content> rhs) {
            long lhsTime = getPriorityTimestamp(lhs);
            long rhsTime = getPriorityTimestamp(rhs);
            // The arguments are swapped so that newer timestamps come first: lhs 200 and rhs 100
            // give Long.compare(100, 200) = -1, putting lhs ahead.
            int result = Long.compare(rhsTime, lhsTime);
            if (result == 0) { // equal timestamps fall back to title order
                String lhsTitle = getTitleToSort(lhs);
                String rhsTitle = getTitleToSort(rhs);
                result = lhsTitle.compareToIgnoreCase(rhsTitle);
            }
            return result;
        }
    }, R.string.sort_by_last_read_dialog_text, 1),
    BY_PUBLISHER(new PublisherComparator(), R.string.sort_by_title_dialog_text, 4),
    /**
     * This comparator accepts only Magazine items and puts later publication dates first; the long
     * difference is reduced to -1, 0 or 1 rather than being narrowed to an int.
     */
    BY_ISSUE_DATE(new Comparator<Magazine> ()
    {
        @Override
        public int compare(Magazine lhs, Magazine rhs)
        {
            long compare = rhs.getPublicationDate() - lhs.getPublicationDate();
            return ( compare < 0 ? -1 : ( compare > 0 ? 1 : 0 ) );
        }

    }, R.string.sort_by_date, 5),
    BY_SERIES( new SeriesComparator(), R.string.sort_by_title_dialog_text, 6),
    BY_LAST_NAME(new LastNameComparator(), R.string.sort_by_last_name_dialog_text, 3),
    BY_FIRST_NAME(new FirstNameComparator(), R.string.sort_by_first_name_dialog_text, 3),
    /**
     * The comparator is fetched from the delegate once, when the enum class initializes, and is
     * not looked up again on later sorts.
     */
    BY_AUTHOR_FULL_NAME(RakutenDelegateProvider.getMiscDelegate().getJapaneseNameComparator(), R.string.sort_by_name_dialog_text, 3);

    /**
     * The comparator is held as a raw type so that it can store both the holder comparators and
     * the Magazine comparator; every call through it is unchecked.
     */
    private final Comparator sortingComparator;
    private final int mDisplayTitle;
    private final int mDisplayOrder;

    private SortType( Comparator<? extends ContentHolderInterface<? extends Content>> comparator, int title, int displayOrder) {
        sortingComparator = comparator;
        mDisplayTitle = title;
        mDisplayOrder = displayOrder;
    }

    public Comparator getSortingComparator()
    {
        return sortingComparator;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    /**
     * The stored int is the ordinal, so reordering or inserting constants changes which constant a
     * previously stored int maps back to.
     */
    public static int toInt(SortType sortType) {
        if (sortType == null) {
            sortType = BY_RECENTLY_READ;
        }

        return sortType.ordinal();
    }

    /**
     * Any int that matches no ordinal, such as -1 or a value past the last constant, falls back to
     * BY_RECENTLY_READ.
     */
    public static SortType fromInt(int sortType) {
        for (SortType value: values()) {
            if (value.ordinal() == sortType)
                return value;
        }

        return BY_RECENTLY_READ;
    }

    /**
     * Two volumes compare by series name, with named series ahead of unnamed ones and titles used
     * only when both series are empty. Two magazines compare by publication name, and volumes come
     * before magazines.
     */
    public static class SeriesComparator extends ListItemComparator<ContentHolderInterface<Content>>
    {
        SeriesComparator() {}

        @Override
        public int compare(ContentHolderInterface<Content> lhsHolder, ContentHolderInterface<Content> rhsHolder) {
            Content lhs = lhsHolder.getContent();
            Content rhs = rhsHolder.getContent();
            ContentType lhsContentType = lhs.getType();
            ContentType rhsContentType = rhs.getType();

            int result;
            if (lhsContentType == ContentType.Volume && rhsContentType == ContentType.Volume) {
                String lhsSeries = ((Volume) lhs).getSeriesName();
                String rhsSeries = ((Volume) rhs).getSeriesName();

                if (!TextUtils.isEmpty(lhsSeries)) {
                    if (!TextUtils.isEmpty(rhsSeries)) {
                        result = stringComparator.compare(lhsSeries, rhsSeries);
                    } else {
                        result = -1;
                    }
                } else if (!TextUtils.isEmpty(rhsSeries)) {
                    result = 1;
                } else {
                    String lhsTitle = lhs.getTitle();
                    String rhsTitle = rhs.getTitle();
                    result = stringComparator.compare(lhsTitle, rhsTitle);
                }
            } else if ((rhsContentType == ContentType.Magazine) && (lhsContentType == ContentType.Magazine)) {
                String lhsTitle = ((Magazine) lhs).getPublicationName();
                String rhsTitle = ((Magazine) rhs).getPublicationName();
                result = stringComparator.compare(lhsTitle, rhsTitle);
            } else if ((rhsContentType == ContentType.Volume) && (lhsContentType == ContentType.Magazine)) {
                result = 1;
            } else {
                result = -1;
            }

            return result;
        }
    }

    public static class LastNameComparator extends NameComparator
    {
        LastNameComparator() {
            super();
        }

        @Override
        String getName(ContentHolderInterface<Content> item) {
            return item.getContent().getInvertedAuthor();
        }
    }

    public static class FirstNameComparator extends NameComparator
    {
        public FirstNameComparator() {
            super();
        }

        @Override
        String getName(ContentHolderInterface<Content> item) {
            return item.getContent().getAuthor();
        }
    }

    public static class PublisherComparator extends ListItemComparator<ContentHolderInterface<Content>>
    {
        PublisherComparator() {}

        @Override
        public int compare(ContentHolderInterface<Content> lhs, ContentHolderInterface<Content> rhs)
        {
            String lhsTitle = ((Magazine)lhs.getContent()).getPublicationName();
            String rhsTitle = ((Magazine)rhs.getContent()).getPublicationName();

            return  stringComparator.compare(lhsTitle, rhsTitle);
        }
    }

    /**
     * Subclasses supply only getName; the Volume-before-Magazine ordering and the magazine
     * publication-name comparison are shared.
     */
    private abstract static class NameComparator extends ListItemComparator<ContentHolderInterface<Content>>
    {
        @Override
        public int compare(ContentHolderInterface<Content> lhsHolder, ContentHolderInterface<Content> rhsHolder) {
            int result;

            Content lhs = lhsHolder.getContent();
            Content rhs = rhsHolder.getContent();

            if ((lhs.getType() == ContentType.Volume) && (rhs.getType() == ContentType.Volume))
            {
                String lhsAuthor;
                String rhsAuthor;
                // In the Japan build getName is ignored, and the key is the author with its
                // bracketed section removed, followed by " : " and the sort title. For example,
                // author "A" and title "B" give "A : B", so books by one author also order by
                // title.
                if (Application.IS_JAPAN_APP) {
                    lhsAuthor = StringUtil.removeBracketedSection(lhs.getAuthor());
                    lhsAuthor += " : " + SortType.getTitleToSort(lhs);
                    rhsAuthor = StringUtil.removeBracketedSection(rhs.getAuthor());
                    rhsAuthor += " : " + SortType.getTitleToSort(rhs);
                } else {
                    lhsAuthor = getName(lhs);
                    rhsAuthor = getName(rhs);
                }

                result = stringComparator.compare(lhsAuthor, rhsAuthor);
            }
            else if ((rhs.getType() == ContentType.Magazine) && (lhs.getType() == ContentType.Magazine))
            {
                String lhsTitle = ((Magazine)lhs).getPublicationName();
                String rhsTitle = ((Magazine)rhs).getPublicationName();

                result = stringComparator.compare(lhsTitle, rhsTitle);
            }
            else if ((rhs.getType() == ContentType.Volume) && (lhs.getType() == ContentType.Magazine))
            {
                result = 1;
            }
            else
            {
                result = -1;
            }

            return result;
        }

        abstract String getName(ContentHolderInterface<Content> item);
    }

    public static class TitleComparator extends ListItemComparator<ContentHolderInterface<Content>>
    {
        TitleComparator() {}

        @Override
        public int compare(ContentHolderInterface<Content> lhs, ContentHolderInterface<Content> rhs)
        {
            String lhsTitle = getTitleToSort(lhs);
            String rhsTitle = getTitleToSort(rhs);

            int result =  stringComparator.compare(lhsTitle, rhsTitle);

            // The tie-break compares rhs id to lhs id, so equal titles order by id descending,
            // ignoring case.
            if (result == 0) { // if titles are the same
                result =  rhs.getId().compareToIgnoreCase(lhs.getId());
            }

            return result;
        }
    }

    /**
     * Subclasses inherit a case-insensitive string comparator; a null left-hand string throws
     * NullPointerException inside compareToIgnoreCase.
     */
    public static abstract class ListItemComparator<T> implements Comparator<T>
    {
        Comparator<String> stringComparator;

        ListItemComparator()
        {
            this.stringComparator = new Comparator<String>()
            {
                @Override
                public int compare(String lhs, String rhs)
                {
                    return lhs.compareToIgnoreCase(rhs);
                }
            };
        }
    }

    /**
     * Holders that are neither a ContentPile nor a LibraryItem get 0, so under BY_RECENTLY_READ
     * they come after every holder with a positive timestamp.
     */
    private static long getPriorityTimestamp(ContentHolderInterface<? extends Content> item) {
        long timestamp = 0;

        if (item instanceof ContentPile) {
            timestamp = ((ContentPile) item).getPriorityTimestamp();
        } else if (item instanceof LibraryItem) {
            timestamp = ((LibraryItem) item).getPriorityTimestamp();
        }

        return timestamp;
    }

    /**
     * Magazines sort by publication name, and all other content sorts by display title.
     */
    public static String getTitleToSort(ContentHolderInterface<? extends Content> contentHolder) {

        Content content = contentHolder.getContent();
        return content.getType() == ContentType.Magazine ? ((Magazine)content).getPublicationName() : content.getDisplayTitle();
    }

    @SuppressWarnings("unchecked")
    public int compare(ListItem lhs, ListItem rhs) {
        Comparator jpComparator = RakutenDelegateProvider.getMiscDelegate().getJapaneseComparator(this);
        return jpComparator == null ? sortingComparator.compare(lhs, rhs) : jpComparator.compare(lhs, rhs);
    }

    @SuppressWarnings("unchecked")
    public void sort(SimpleListModel listModel) {
        listModel.sortListbyComparator(sortingComparator);
        Comparator japaneseComparator = RakutenDelegateProvider.getMiscDelegate().getJapaneseComparator(this);
        if (japaneseComparator != null) {
            listModel.sortListbyComparator(japaneseComparator);
        }
    }

    @SuppressWarnings("unchecked")
    public void sort(List<?> list) {
        Collections.sort(list, sortingComparator);
        Comparator japaneseComparator = RakutenDelegateProvider.getMiscDelegate().getJapaneseComparator(this);
        if (japaneseComparator != null) {
            Collections.sort(list, japaneseComparator);
        }
    }

    public int getDisplayTitle() {
        return mDisplayTitle;
    }
}
