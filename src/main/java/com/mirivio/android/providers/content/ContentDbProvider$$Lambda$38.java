/*
 * Defers _lambda$removeRecommendation$62 on a ContentDbProvider, bundling the ContentValues and
 * String it needs so the call can happen later inside run with a cursor container.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$38 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final ContentValues arg$2;
    private final String arg$3;

    /**
     * Only lambdaFactory$ calls this; the fields are final, so an instance's captured arguments
     * cannot be reassigned after creation.
     */
    private ContentDbProvider$$Lambda$38(ContentDbProvider contentDbProvider, ContentValues contentValues, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = contentValues;
        this.arg$3 = str;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, ContentValues contentValues, String str) {
        return new ContentDbProvider$$Lambda$38(contentDbProvider, contentValues, str);
    }

    /**
     * Returns the provider's result without inspecting it, and any exception the provider throws
     * propagates out of run.
     */
    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$removeRecommendation$62(this.arg$2, this.arg$3, container);
    }
}
