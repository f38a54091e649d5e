/*
 * Changes the State column of Tags and Tags_Contents rows to record sync and deletion progress for
 * a tag and its contents. Every update matches rows by TagId. Tag deletion and item removal each
 * run inside a transaction. Deleting a tag also marks all of its content rows REMOVED in the same
 * transaction, so the tag and its items change together.
 */
package com.mirivio.android.providers.tags;

import android.content.ContentValues;

import com.mirivio.android.Application;
import com.mirivio.android.helpers.db.Where;
import com.mirivio.android.helpers.db.WhereBuilder;
import com.mirivio.android.providers.DbProviderImpl;

final class TagsDbMarker extends DbProviderImpl {
	private static final TagsDbMarker INSTANCE = new TagsDbMarker();
	static TagsDbMarker getInstance() { return INSTANCE; }
	
	/**
	 * Marks every Tags_Contents row of this tag as SYNCED, not a single item.
	 */
	void markContentSynced(final String internalId) {
		(new Querier<Void>()).tryQueryInTransaction(new DbQuery<Void>() {
			@Override public Void run(CursorContainer out) {
				ContentValues cv = new ContentValues();
				cv.put("State", TagContentState.SYNCED.name());
				getDb().update("Tags_Contents", cv, "TagId = ?", new String[]{internalId});
				return null;
			}
		});
	}

	
	void markTagAsDeleted(final String internalId) {
		(new Querier<Void>()).tryQueryInTransaction(new DbQuery<Void>() {
			@Override public Void run(CursorContainer outCursor) {
				ContentValues cv = new ContentValues();
				cv.put("State", TagState.DELETED.toString());
				getDb().update("Tags", cv, "TagId = ?", new String[]{internalId});
				
				// Runs inside this transaction, so the tag's state and its items' states are
				// applied together.
				markItemsRemoved(internalId);
				
				return null;
			}
		});
	}
	/**
	 * Has no Querier of its own and relies on the caller's transaction; a null tagId leaves the
	 * rows untouched.
	 */
	private void markItemsRemoved(String tagId) {
		if(tagId != null) {
			ContentValues cv = new ContentValues();
			cv.put("State", TagContentState.REMOVED.toString());
			getDb().update(
					"Tags_Contents", 
					cv, 
					"TagId = ?", 
					new String[]{tagId});
		}
	}
	
	/**
	 * Each id in books is matched against RevisionId together with TagId. An id with no matching
	 * row updates nothing, and an empty books leaves the table unchanged.
	 */
	void markItemsRemoved(final String tag, final Iterable<String> books) {
		(new Querier<Void>()).tryQueryInTransaction(new DbQuery<Void>() {
			@Override public Void run(CursorContainer outCursor) {
				for(String contentId : books) {
					ContentValues cv = new ContentValues();
					cv.put("State", TagContentState.REMOVED.toString());
					
					Where w = WhereBuilder.create()
							.equalsArg("TagId", tag)
							.and()
							.equalsArg("RevisionId", contentId)
							.build();
					
					getDb().update("Tags_Contents", cv, w.getWhereClause(), w.getWhereArgs());
				}
				return null;
			}
		});
	}
	
	
	/**
	 * Performs a single update through tryQuery instead of tryQueryInTransaction. Item states are
	 * not changed here; markContentSynced handles those.
	 */
	void markTagAsSynced(final String internalId) {
		(new Querier<Void>()).tryQuery(new DbQuery<Void>() {
			@Override public Void run(CursorContainer outCursor) {
				ContentValues cv = new ContentValues();
				cv.put("State", TagState.SYNCED.toString());
				getDb().update("Tags", cv, "TagId = ?", new String[]{internalId});
				return null;
			}
		});
	}
	
	
	private TagsDbMarker() { super(Application.getContext()); }
}
