package com.mirivio.android.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Flow_Tiles table behind the flow (home) screen. Rows are handed out in the column order of
 * TileDataContentProvider's cursor: type, json, intent, intent_type, data_type, date_stamp,
 * sort_class, data_id, column_bias; intent, intent_type and column_bias are left for the provider
 * to fill.
 */
public class TileDataDbProvider extends DbProviderImpl {
	private static final String TABLE = "Flow_Tiles";
	private static final String[] COLUMNS = { "type", "json", "data_type", "date_stamp", "sort_class", "data_id" };

	public TileDataDbProvider(Context context) {
		super(context);
	}

	/**
	 * Empties the tile table.
	 */
	@Override
	public void clear() {
		clearTable(TABLE);
	}

	public List<Object[]> getRowsForAllTiles(final String selection, final String[] selectionArgs) {
		return getRows(selection, selectionArgs);
	}

	public List<Object[]> getRowsForTile(int dataType, String dataId, boolean useDate, long date) {
		List<String> args = new ArrayList<>();
		return getRows(tileWhere(dataType, dataId, useDate, date, args), args.toArray(new String[args.size()]));
	}

	/**
	 * Writes the tile of the given data type, id and (when useDate is set) date stamp.
	 */
	public boolean updateTile(int dataType, String dataId, boolean useDate, long date, ContentValues values,
			boolean updateIfModified, boolean createIfNotPresent) {
		List<String> args = new ArrayList<>();
		String where = tileWhere(dataType, dataId, useDate, date, args);
		return updateTile(values, updateIfModified, createIfNotPresent, where, args.toArray(new String[args.size()]));
	}

	/**
	 * Inserts the tile when no row matches and createIfNotPresent is set; updates the matching rows
	 * when updateIfModified is set and a value other than the date stamp differs. Returns whether
	 * anything was written.
	 */
	public boolean updateTile(final ContentValues values, final boolean updateIfModified, final boolean createIfNotPresent,
			final String whereClause, final String[] whereArgs) {
		Boolean written = new Querier<Boolean>().tryQueryInTransaction(outCursor -> {
			outCursor.cursor = getDb().query(TABLE, null, whereClause, whereArgs, null, null, null);
			Cursor cursor = outCursor.cursor;
			if (cursor.getCount() == 0) {
				if (createIfNotPresent) {
					return getDb().insert(TABLE, null, values) != -1;
				}
				return false;
			}
			if (updateIfModified && isModified(cursor, values)) {
				return getDb().update(TABLE, values, whereClause, whereArgs) > 0;
			}
			return false;
		});
		return Boolean.TRUE.equals(written);
	}

	private static boolean isModified(Cursor cursor, ContentValues values) {
		while (cursor.moveToNext()) {
			for (Map.Entry<String, Object> value : values.valueSet()) {
				int index = cursor.getColumnIndex(value.getKey());
				if (index < 0 || "date_stamp".equals(value.getKey())) {
					continue;
				}
				String stored = cursor.getString(index);
				String given = value.getValue() != null ? value.getValue().toString() : null;
				if (stored == null ? given != null : !stored.equals(given)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean deleteTile(int dataType, String dataId, boolean useDate, long date) {
		final List<String> args = new ArrayList<>();
		final String where = tileWhere(dataType, dataId, useDate, date, args);
		Integer deleted = new Querier<Integer>().tryQuery(unused ->
				getDb().delete(TABLE, where, args.toArray(new String[args.size()])));
		return deleted != null && deleted > 0;
	}

	private static String tileWhere(int dataType, String dataId, boolean useDate, long date, List<String> args) {
		StringBuilder where = new StringBuilder("data_type = ?");
		args.add(String.valueOf(dataType));
		if (dataId == null) {
			where.append(" AND data_id IS NULL");
		} else {
			where.append(" AND data_id = ?");
			args.add(dataId);
		}
		if (useDate) {
			where.append(" AND date_stamp = ?");
			args.add(String.valueOf(date));
		}
		return where.toString();
	}

	private List<Object[]> getRows(final String selection, final String[] selectionArgs) {
		return new Querier<List<Object[]>>().tryQuery(outCursor -> {
			outCursor.cursor = getDb().query(TABLE, COLUMNS, selection, selectionArgs, null, null, "sort_class ASC, date_stamp DESC");
			Cursor cursor = outCursor.cursor;
			List<Object[]> rows = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				rows.add(new Object[] {
						cursor.getString(0),
						cursor.getString(1),
						null,
						null,
						cursor.getInt(2),
						cursor.getLong(3),
						cursor.getInt(4),
						cursor.getString(5),
						null,
				});
			}
			return rows;
		});
	}
}
