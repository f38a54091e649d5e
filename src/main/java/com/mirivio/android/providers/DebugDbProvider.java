/*
 * A debug provider that runs one raw SQL statement on the provider's database through the
 * inherited Querier, and skips null or empty input.
 */
package com.mirivio.android.providers;

import android.content.Context;
import android.text.TextUtils;

public class DebugDbProvider extends DbProviderImpl {

	public DebugDbProvider(Context ctx) {
		super(ctx);
	}

	public void executeStatement(final String statement) {
		if (!TextUtils.isEmpty(statement)) {
			new DbProviderImpl.Querier<Void>().tryQuery((DbProviderImpl.CursorContainer outCursor) -> {
				getDb().execSQL(statement);
				return null;
			});
		}
	}

}
