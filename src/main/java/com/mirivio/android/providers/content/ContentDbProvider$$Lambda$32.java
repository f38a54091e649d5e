/*
 * Wraps a ContentValues and a String with a ContentDbProvider as a DbQuery whose run passes them,
 * along with the cursor container it receives, to _lambda$deleteHighlight$57.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;

import com.mirivio.android.providers.DbProviderImpl;

final class ContentDbProvider$$Lambda$32 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final ContentValues arg$2;
    private final String arg$3;

    /**
     * Private, so lambdaFactory$ is the only way to create one, and each factory call yields a new
     * object.
     */
    private ContentDbProvider$$Lambda$32(ContentDbProvider contentDbProvider, ContentValues contentValues, String str) {
        this.arg$1 = contentDbProvider;
        this.arg$2 = contentValues;
        this.arg$3 = str;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider contentDbProvider, ContentValues contentValues, String str) {
        return new ContentDbProvider$$Lambda$32(contentDbProvider, contentValues, str);
    }

    /**
     * Arguments go in the order values, string, container, and the result comes back unchanged as
     * an Object.
     */
    @Override
    public Object run(DbProviderImpl.CursorContainer container) {
        return this.arg$1._lambda$deleteHighlight$57(this.arg$2, this.arg$3, container);
    }
}
