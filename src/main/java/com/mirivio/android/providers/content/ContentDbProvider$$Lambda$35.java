/*
 * Maps a RecommendationType to the value of its getStringId, as an rx Func1 shared through one
 * instance.
 */
package com.mirivio.android.providers.content;

import com.mirivio.android.content.RecommendationType;

import rx.functions.Func1;

final class ContentDbProvider$$Lambda$35 implements Func1 {
    /**
     * Holds no state, so one object serves all callers, and lambdaFactory$ returns this same
     * instance each time.
     */
    private static final ContentDbProvider$$Lambda$35 instance = new ContentDbProvider$$Lambda$35();

    private ContentDbProvider$$Lambda$35() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    /**
     * A null argument, or one that is not a RecommendationType, throws when cast or dereferenced.
     */
    @Override
    public Object call(Object obj) {
        return ((RecommendationType) obj).getStringId();
    }
}
