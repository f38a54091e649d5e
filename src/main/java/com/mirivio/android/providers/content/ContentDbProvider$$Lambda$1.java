/*
 * Holds a ContentDbProvider and a Content so that _lambda$saveContent$26 can be called later
 * through the DbProviderImpl.DbQuery interface. Only lambdaFactory$ can build one, because the
 * constructor is private.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.content.Content;
import com.mirivio.android.providers.DbProviderImpl;

import java.lang.invoke.LambdaForm$Hidden;

final class ContentDbProvider$$Lambda$1 implements DbProviderImpl.DbQuery {
    private final ContentDbProvider arg$1;
    private final Content arg$2;

    private ContentDbProvider$$Lambda$1(ContentDbProvider provider, Content content) {
        this.arg$1 = provider;
        this.arg$2 = content;
    }

    public static DbProviderImpl.DbQuery lambdaFactory$(ContentDbProvider provider, Content content) {
        return new ContentDbProvider$$Lambda$1(provider, content);
    }

    @Override
    @LambdaForm$Hidden
    public Object run(DbProviderImpl.CursorContainer cursorContainer) {
        // The cursor container is passed last, after the captured content, and the method's result
        // is returned unchanged.
        return this.arg$1._lambda$saveContent$26(this.arg$2, cursorContainer);
    }
}
