/*
 * Fills award completion data with the library's most-represented author and that author's titles,
 * numbered from 1.
 */
package com.mirivio.android.readinglife.awardsengine;

import com.mirivio.android.providers.AuthorCount;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;

import java.util.List;
import java.util.Map;

public class SameAuthorDataInjector implements DynamicDataInjector {

    public static final SameAuthorDataInjector INSTANCE = new SameAuthorDataInjector();
    
    @Override
    public void injectCompletionData(AwardType type, Map<EventParameterKey, Object> data) {
        SaxLiveContentProvider provider = getContentProvider();
        AuthorCount authorCount = provider.getAuthorWithMostVolumesInLibrary();
        List<String> titles = provider.getTitlesForAuthor(authorCount.author);
        data.put(EventParameterKey.EVENT_PARAMETER_AUTHOR, authorCount.author);
        // Writes at most min(target count, titles found) titles: with a target of 3 and 5 titles,
        // TITLE_1 to TITLE_3 get the first three.
        for (int i = 1; i <= type.getTotalCountToAchieve() && i <= titles.size(); i++) {
            // Enum.valueOf throws IllegalArgumentException when no constant exists for an index,
            // so every index up to the target needs a matching key.
            EventParameterKey key = EventParameterKey.valueOf("EVENT_PARAMETER_TITLE_" + i);
            data.put(key, titles.get(i - 1));
        }
    }

    /* package */ SaxLiveContentProvider getContentProvider()
    {
        return SaxLiveContentProvider.getInstance();
    }

}
