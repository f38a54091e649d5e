package com.mirivio.android.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Adapter over a database that is being created or upgraded: it works on the handle it is given
 * and leaves the shared helper and its connection count alone.
 */
public class DbAdapterForMigration extends DbAdapter {

	public DbAdapterForMigration(Context ctx, SQLiteDatabase db) {
		super(ctx, db);
	}

	@Override
	protected void createHelper(Context ctx) {
		// the shared helper stays; the handle given is used instead
	}

	@Override
	protected DbAdapter open() {
		return this;
	}

	@Override
	protected void close() {
	}
}
