/*
 * Converts Tag and TagItem objects to ContentValues rows and back, with one row per tag and one
 * row per item that links to its tag through the TagId column. Enums are stored under their
 * toString names and parsed back with Guava's Enums.getIfPresent, so an unrecognised name becomes
 * null or a default rather than an exception.
 */
package com.mirivio.android.providers.api.onestore.responses.changes.tag;

import android.content.ContentValues;

import com.google.common.base.Enums;
import com.mirivio.android.providers.tags.TagContentState;
import com.mirivio.android.providers.tags.TagState;
import com.mirivio.android.util.ContentValuesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helper functions for transforming between ContentValues and Tags and TagItems
 */
final class TagTransformer {

	static ContentValues toContentValues(Tag tag) {
		ContentValues contentValues = new ContentValues();
		ContentValuesHelper.put(contentValues, "Type", tag.mType.toString());
		// Stores the internal id, which is the name for system tags rather than mId.
		ContentValuesHelper.put(contentValues, "TagId", tag.getInternalId());
		ContentValuesHelper.put(contentValues, "Name", tag.mName);
		ContentValuesHelper.put(contentValues, "Created", tag.mDateCreated);
		ContentValuesHelper.put(contentValues, "LastModified", tag.mDateLastModified);
		ContentValuesHelper.put(contentValues, "State", tag.mState.toString());
		// Put directly because the int field cannot be null.
		contentValues.put("LocalSortOrder", tag.mLocalSortOrder);
		return contentValues;
	}

	static List<ContentValues> itemsToContentValues(Tag tag, Collection<TagItem> tagItems) {
		List<ContentValues> itemCvList;
		if (tagItems == null) {
			// A null collection yields an immutable empty list, so callers must not add to it.
			itemCvList = Collections.emptyList();
		} else {
			itemCvList = new ArrayList<ContentValues>(tagItems.size());
			for (TagItem tagItem : tagItems) {
				ContentValues contentValues = new ContentValues();
				// Each item row carries its parent tag's key so rows can be grouped by tag.
				ContentValuesHelper.put(contentValues, "TagId", tag.getInternalId());
				ContentValuesHelper.put(contentValues, "Type", tagItem.mType.toString());
				ContentValuesHelper.put(contentValues, "RevisionId", tagItem.mRevisionId);
				ContentValuesHelper.put(contentValues, "State", tagItem.mState.toString());

				itemCvList.add(contentValues);
			}
		}
		return itemCvList;
	}

	static Tag tagFromContentValues(ContentValues cv) {
		Tag tag = new Tag();
		tag.mDateCreated = ContentValuesHelper.getAsLong(cv, "Created");
		tag.mDateLastModified = ContentValuesHelper.getAsLong(cv, "LastModified");
		tag.mType = Enums.getIfPresent(TagType.class, cv.getAsString("Type")).orNull();
		// Reads the stored internal id into mId, so a system tag loaded here has an mId equal to
		// its name.
		tag.mId = ContentValuesHelper.getAsString(cv, "TagId");
		tag.mName = ContentValuesHelper.getAsString(cv, "Name");
		// An unrecognised state name falls back to SYNCED, whereas an unrecognised type name
		// leaves mType null.
		tag.mState = Enums.getIfPresent(TagState.class, cv.getAsString("State")).or(TagState.SYNCED);
		tag.mLocalSortOrder = ContentValuesHelper.getAsInteger(cv, "LocalSortOrder");
		return tag;
	}
	
	static TagItem itemFromContentValues(ContentValues cv) {
		TagItem tagItem = new TagItem();
		// An unrecognised type name defaults to ProductRevisionTagItem.
		tagItem.mType = Enums.getIfPresent(TagItemType.class, cv.getAsString("Type")).or(TagItemType.ProductRevisionTagItem);
		tagItem.mRevisionId = ContentValuesHelper.getAsString(cv, "RevisionId");
		tagItem.mState = Enums.getIfPresent(TagContentState.class, cv.getAsString("State")).or(TagContentState.SYNCED);
		return tagItem;
	}

	private TagTransformer() {
	}
}
