/*
 * Builds a deferred database query that keeps a ContentDbProvider and a ContentValues and, when
 * run is given a cursor container, hands both to the provider's
 * _lambda$markAllHighlightsForDeletion$56 and returns its result.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$31 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    /**
     * Held by reference, not copied, so edits to these values made before run are seen by the
     * query.
     */
    private final ContentValues arg$2;

    private ContentDbProvider$$Lambda$31(ContentDbProvider contentDbProvider, ContentValues contentValues) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = contentValues;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, ContentValues contentValues) {
        return new ContentDbProvider$$Lambda$31(contentDbProvider, contentValues);
    }

    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$markAllHighlightsForDeletion$56(this.arg$2, container);
    }
}
