/*
 * Splits library items into piles keyed by author, series or publication name, with each pile
 * sorted internally by a sort type the caller picks. Each constant supplies getGroupKey. group
 * walks the list once: it creates a pile the first time a key appears and appends each item to the
 * pile for its key. compare orders items with the sort type paired to the grouping, which is
 * separate from the inner sort used within piles.
 */
package com.mirivio.android.content;

import android.text.TextUtils;

import com.mirivio.android.Application;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum GroupType {
    BY_AUTHOR(SortType.BY_AUTHOR) {
        @Override
        public String getGroupKey(ContentHolderInterface<Content> item) {
            // If the author string is empty, use the ID of the content instance as the key to
            // avoid grouping together items with no author.
            Content contentInstance = item.getContent();
            // Only non-empty authors are normalized in Japan builds, so two author strings that
            // normalize alike land in the same pile while the ID fallback stays untouched.
            String key = contentInstance.getAuthor();
            if (TextUtils.isEmpty(key)) {
                key = contentInstance.getId();
            } else if (Application.IS_JAPAN_APP) {
                key = StringUtil.normalizeJapaneseText(key, true, true, false);
            }
            return key;
        }
    },
    BY_SERIES(SortType.BY_SERIES) {
        @Override
        public String getGroupKey(ContentHolderInterface<Content> item) {
            // If the series string is empty, use the ID of the content instance as the key to
            // avoid grouping together items with no series.
            Content contentInstance = item.getContent();
            String key = contentInstance.getId();
            // Only volumes carry a series ID, so any other content type keeps its own ID and forms
            // a one-item pile. The series ID is trimmed, so ' S1 ' and 'S1' group together.
            if (contentInstance.getType() == ContentType.Volume) {
                if (!TextUtils.isEmpty(((Volume)contentInstance).getSeriesId())) {
                    key = ((Volume)contentInstance).getSeriesId().trim();
                }
            }
            return key;
        }
    },
    BY_PUBLISHER(SortType.BY_PUBLISHER) {
        @Override
        public String getGroupKey(ContentHolderInterface<Content> item) {
            // Assumes every item holds a magazine; the cast throws ClassCastException otherwise.
            // Issues share a pile when their publication names match, and a missing name comes
            // back as the empty string, so all such issues group together.
            Magazine issue = (Magazine)item.getContent();
            return issue.getPublicationName();
        }
    };

    private final SortType mSortType;

    GroupType(SortType sortType) {
        this.mSortType = sortType;
    }

    public <V extends ContentHolderInterface<? extends Content>> int compare(V content1, V content2) {
        return mSortType.compare(content1, content2);
    }

    public abstract String getGroupKey(ContentHolderInterface<Content> item);

    public Map<String, ContentPile<Content>> group(List<ContentHolderInterface<Content>> data,
            SortType innerSortType) {
        HashMap<String, ContentPile<Content>> piles = new HashMap<String, ContentPile<Content>>();
        for (ContentHolderInterface<Content> aData : data) {
            // Each element must be a LibraryItem or this cast throws. Piles live in a HashMap, so
            // the returned map has no defined order.
            LibraryItem<Content> libraryItem = (LibraryItem<Content>)aData;
            String key = getGroupKey(libraryItem);
            ContentPile<Content> pile = piles.get(key);
            if (pile == null) {
                // The magazine flag comes from the item that opens the pile, and later items do
                // not change it.
                pile = ContentPile.createPile(
                    innerSortType, key, libraryItem.getContent().getType() == ContentType.Magazine);
                piles.put(key, pile);
            }
            pile.addContent(libraryItem);
        }
        return piles;
    }
}
