/*
 * Measures progress as the number of local library items matching ContentFilter.IN_CLOUD_LIBRARY
 * divided by the award type's target count, so 30 items against a target of 50 gives 0.6. Initial
 * and updated progress are computed the same way.
 */
package com.mirivio.android.readinglife.awardsengine.progresscalculators;

import com.mirivio.android.content.ContentFilter;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.awardsengine.AwardType;

public class LibrarySizeProgressCalculator implements ProgressCalculator {
    public static final LibrarySizeProgressCalculator INSTANCE = new LibrarySizeProgressCalculator();

    LibrarySizeProgressCalculator() {
    }

    @Override
    public double initProgress(AwardType type) {
        return updateProgress(type);
    }

    @Override
    public double updateProgress(AwardType type) {
        return ((double)getContentProvider().getLocalLibrarySize(ContentFilter.IN_CLOUD_LIBRARY, false)) / type.getTotalCountToAchieve();
    }

    SaxLiveContentProvider getContentProvider() {
        return SaxLiveContentProvider.getInstance();
    }
}
