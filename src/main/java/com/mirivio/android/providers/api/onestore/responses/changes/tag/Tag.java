/*
 * Holds a tag as Gson parses it from a changes response, plus local fields marked transient that
 * Gson skips, and hands row conversion to TagTransformer. Identity rests on getInternalId: system
 * tags are keyed by name and all other tags by id. equals and hashCode both use that key, so two
 * tags with the same key count as equal in sets even when their other fields differ.
 */
package com.mirivio.android.providers.api.onestore.responses.changes.tag;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.tags.TagState;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Tag {

	@SerializedName("Id")
	public String mId;

	@SerializedName("Name")
	public String mName;

	@SerializedName("Type")
	public TagType mType;

	/**
	 * A set, so items equal by type and revision id collapse into one entry.
	 */
	@SerializedName("Items")
	public Set<TagItem> mItems = new HashSet<TagItem>();

	public transient Long mDateCreated;
	public transient Long mDateLastModified;
	public transient TagState mState = TagState.SYNCED;

	/**
	 * Local ordering of the tag, stored alongside it but not serialized.
	 */
	public transient int mLocalSortOrder;


	public ContentValues toContentValues() {
		return TagTransformer.toContentValues(this);
	}

	public List<ContentValues> itemsToContentValues() {
		return TagTransformer.itemsToContentValues(this, mItems);
	}

	public static Tag fromContentValues(ContentValues cv) {
		return TagTransformer.tagFromContentValues(cv);
	}

	/**
	 * For example, type SystemTag with name X gives X, while any other type, null included, gives
	 * mId.
	 */
	public String getInternalId() {
		return mType == TagType.SystemTag ? mName : mId;
	}

	@Override
	public boolean equals(Object object) {
		if(this == object) return true;
		if(object == null || getClass() != object.getClass()) return false;
		Tag tag = (Tag) object;
		if (getInternalId() != null) {
			return getInternalId().equals(tag.getInternalId());
		} else {
			return tag.getInternalId() == null;
		}
	}

	@Override
	public int hashCode() {
		return getInternalId() != null ? getInternalId().hashCode() : 0;
	}

	@Override
	public String toString() {
		return String.format("Tag{mType=%s, mId='%s', mName='%s', mState=%s}", mType, mId, mName, mState);
	}
}
