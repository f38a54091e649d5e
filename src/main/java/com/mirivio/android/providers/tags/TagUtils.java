/*
 * Builds a new user shelf Tag created offline, stamped with one timestamp that serves as its id
 * suffix and both dates. The given content ids become product-revision tag items whose state
 * depends on whether the EPUB is sideloaded.
 */
package com.mirivio.android.providers.tags;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItem;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItemType;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagType;
import com.mirivio.android.util.EPubUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

final class TagUtils {

    static Tag createCreatedTag(String shelfName, Collection<String> contentIds) {
        long currentTime = DateUtil.getStandardDate();
        Tag tag = new Tag();
        // The id is the prefix plus the raw time value, e.g. a standard date of 42 gives
        // "OFFLINE_42".
        tag.mId = "OFFLINE_" + currentTime;
        tag.mName = shelfName;
        tag.mDateCreated = currentTime;
        tag.mDateLastModified = currentTime;
        tag.mType = TagType.UserTag;
        tag.mState = TagState.CREATED;
        tag.mItems = buildTagItems(contentIds);

        return tag;
    }

    private static Set<TagItem> buildTagItems(Collection<String> booksToAdd) {
        // An empty collection of ids yields an empty item set, so the tag is created with no
        // items.
        Set<TagItem> items = new HashSet<TagItem>(booksToAdd.size());
        for (String revisionId : booksToAdd) {
            TagItem item = new TagItem();
            item.mRevisionId = revisionId;
            item.mType = TagItemType.ProductRevisionTagItem;
            item.mState = getType(revisionId);
            items.add(item);
        }
        return items;
    }

    private static TagContentState getType(String contentId) {
        // Sideloaded EPUBs start as SYNCED; every other id starts as ADDED.
        return EPubUtil.getInstance().isEpubSideloaded(contentId) ? TagContentState.SYNCED : TagContentState.ADDED;
    }
}
