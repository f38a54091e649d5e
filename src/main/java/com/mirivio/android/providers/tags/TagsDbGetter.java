/*
 * Builds the full tag list as shelves by reading every row of the Tags table into a map keyed by
 * each tag's internal id, then reading Tags_Contents and adding each item to the tag whose
 * internal id matches the row's TagId. The map must be complete before the items are added, so the
 * tags are read first. Items whose TagId matches no loaded tag are dropped. Each resulting Tag is
 * then wrapped in a Shelf.
 */
package com.mirivio.android.providers.tags;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.mirivio.android.Application;
import com.mirivio.android.content.Shelf;
import com.mirivio.android.providers.DbProviderImpl;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.TagItem;
import com.mirivio.android.util.Helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rx.functions.Func1;

final class TagsDbGetter extends DbProviderImpl {
	private static final TagsDbGetter INSTANCE = new TagsDbGetter();
	static TagsDbGetter getInstance() { return INSTANCE; }
	
	/**
	 * Tags come back in HashMap order, so callers cannot rely on any ordering.
	 */
	Collection<Shelf> getAllTagsWithDeleted() {
		Map<String, Tag> tags = getAllTags();
		
		populateTagItems(tags);
		
		return Helper.map(tags.values(), new Func1<Tag, Shelf>() {@Override public Shelf call(Tag t){ return new Shelf(t); }});
	}
	
	
	private Map<String, Tag> getAllTags() {
		// The cursor goes into outCursor rather than a local variable so that Querier keeps hold
		// of it.
		Map<String, Tag> result = (new Querier<Map<String, Tag>>()).tryQuery(new DbQuery<Map<String, Tag>>() {
			@Override public Map<String, Tag> run(CursorContainer outCursor) {
				outCursor.cursor = query("Tags", null);
				Map<String, Tag> tags = new HashMap<String, Tag>(outCursor.cursor.getCount());
				
				while(outCursor.cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(outCursor.cursor, cv);
					Tag tag = Tag.fromContentValues(cv);
					// If two rows share an internal id, the later row replaces the earlier one.
					tags.put(tag.getInternalId(), tag);
				}
				
				return tags;
			}
		});
		// When tryQuery yields null, an empty immutable map is returned instead, and
		// populateTagItems then returns before adding anything to it.
		if(result == null) result = Collections.emptyMap();
		return result;
	}
	
	private void populateTagItems(final Map<String, Tag> tags) {
		// An empty map skips the Tags_Contents query entirely, since no item could find its tag.
		if(tags == null || tags.isEmpty()) return;
		
		(new Querier<Void>()).tryQuery(new DbQuery<Void>() {
			@Override public Void run(CursorContainer outCursor) {
				outCursor.cursor = query("Tags_Contents", null);
				
				while(outCursor.cursor.moveToNext()) {
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(outCursor.cursor, cv);
					String tagId = cv.getAsString("TagId");
					TagItem item = TagItem.fromContentValues(cv);
					
					Tag tag = tags.get(tagId);
					if(tag != null) {
						// Items are appended to the Tag held in the map, so the results are
						// visible through getAllTags' map without returning anything.
						tag.mItems.add(item);
					}
				}
				
				return null;
			}
		});
	}
	
	
	private TagsDbGetter() { super(Application.getContext()); }
}
