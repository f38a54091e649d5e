/*
 * A list entry for a collection: a title, an id, and the content ids the collection holds, which
 * contains checks against. The static factory builds the special "add to a new collection" entry
 * with a fixed id and a localized title.
 */
package com.mirivio.android.content;

import com.mirivio.android.Application;
import com.mirivio.android.tw.R;

import java.util.Collection;

public class CollectionListItem implements ListItem {

	private final String collectionTitle;
	private final String collectionId;
	private final Collection<String> contentIds;

	public static CollectionListItem createAddToCollectionItem() {
		// This entry has a null content-id collection, so contains must not be called on it.
		return new CollectionListItem(
				Application.getContext().getString(R.string.add_to_a_new_collection),
				"CREATE_NEW_COLLECTION_ID", null);
	}
	
	public CollectionListItem(final String collectionTitle, final String collectionId,
			final Collection<String> contentIds) {
		this.collectionTitle = collectionTitle;
		this.collectionId = collectionId;
		this.contentIds = contentIds;
	}

	public boolean contains(final String contentId) {
		return contentIds.contains(contentId);
	}

	public String getTitle() {
		return collectionTitle;
	}

	@Override
	public String getId() {
		return collectionId;
	}

	/**
	 * Collections have no parent, so they sit at the top level of any list built from ListItem
	 * parent ids.
	 */
	@Override
	public String getParentId() {
		return null;
	}
}
