/*
 * Binds a string and an array of ContentOrigin values to a ContentDbProvider. Run calls
 * _lambda$clearItemsOfContentOrigin$47 with both, plus the cursor container, and returns its
 * result.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$22 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final String arg$2;
    private final ContentOrigin[] arg$3;

    private ContentDbProvider$$Lambda$22(ContentDbProvider provider, String value, ContentOrigin[] origins) {
        this.arg$1 = provider;
        this.arg$2 = value;
        // The array is held by reference rather than copied, so element changes made before run
        // reach the method.
        this.arg$3 = origins;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, String value, ContentOrigin[] origins) {
        return new ContentDbProvider$$Lambda$22(provider, value, origins);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        return this.arg$1._lambda$clearItemsOfContentOrigin$47(this.arg$2, this.arg$3, cursorContainer);
    }
}
