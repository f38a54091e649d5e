/*
 * Defers _lambda$saveDogear$70 on a ContentDbProvider, keeping the ContentValues to pass until run
 * receives a cursor container.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$46 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final ContentValues arg$2;

    private ContentDbProvider$$Lambda$46(ContentDbProvider contentDbProvider, ContentValues contentValues) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = contentValues;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, ContentValues contentValues) {
        return new ContentDbProvider$$Lambda$46(contentDbProvider, contentValues);
    }

    /**
     * Each call to run invokes the provider method again with the same ContentValues object, so
     * running one instance twice repeats the call.
     */
    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$saveDogear$70(this.arg$2, container);
    }
}
