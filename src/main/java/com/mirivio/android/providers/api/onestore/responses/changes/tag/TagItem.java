/*
 * Holds one tagged item as a type and revision id read from JSON, plus a local sync state that
 * Gson skips. equals and hashCode use only type and revision id, so the state never affects
 * membership in a tag's item set.
 */
package com.mirivio.android.providers.api.onestore.responses.changes.tag;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.tags.TagContentState;

public final class TagItem {

	@SerializedName("Type")
	public TagItemType mType;

	@SerializedName("RevisionId")
	public String mRevisionId;

	/**
	 * Starts as SYNCED unless it is loaded from a row that holds another state.
	 */
	public transient TagContentState mState = TagContentState.SYNCED;

	public static TagItem fromContentValues(ContentValues cv) {
		return TagTransformer.itemFromContentValues(cv);
	}

	@Override
	public boolean equals(Object object) {
		if(this == object) return true;
		if(object == null || getClass() != object.getClass()) return false;
		TagItem tagItem = (TagItem) object;
		return mType == tagItem.mType && (mRevisionId != null ? mRevisionId.equals(tagItem.mRevisionId) : tagItem.mRevisionId == null);
	}

	@Override
	public int hashCode() {
		int result = mType != null ? mType.hashCode() : 0;
		result = 31 * result + (mRevisionId != null ? mRevisionId.hashCode() : 0);
		return result;
	}
}
