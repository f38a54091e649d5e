/*
 * Uploads the user's locally recorded stats and reading days to the event submission endpoint and
 * marks them as synched once the server accepts them. getRequestData loads the stats and reading
 * days from statsProvider into an EventSubmissionData. getRequestBody serialises its two
 * collections, and onRequestSuccess passes the same collections back to statsProvider to be
 * marked. EventSubmissionData can also be split into batches of up to ten items, stats before
 * reading days. Each batch call removes what it hands out from the holder's own collections.
 */
package com.mirivio.android.readinglife.synching;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.responsehandlers.EmptyResponseHandler;
import com.mirivio.android.providers.responsehandlers.IResponseHandler;
import com.mirivio.android.readinglife.statsengine.ReadingDays;
import com.mirivio.android.readinglife.statsengine.Stat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

class EventSubmissionRequest extends SocialRequest<Void, EventSubmissionRequest.EventSubmissionData> {

    /**
     * Holds the two collections being submitted; getNextBatch drains them, so a holder used as a
     * batch source ends up empty.
     */
    static class EventSubmissionData implements BatchData<EventSubmissionData> {
        private List<Stat> stats = new ArrayList<Stat>();
        private Collection<ReadingDays> datesByContentId = new HashSet<ReadingDays>();

        /**
         * True only when both collections are non-null; if either is null, onRequestSuccess marks
         * nothing, not even the collection that is set.
         */
        private boolean isGood() {
            return stats != null && datesByContentId != null;
        }

        @Override
        public String toString() {
            return stats.toString() + " & " + datesByContentId.toString();
        }

        @Override
        public EventSubmissionData getNextBatch() {
            EventSubmissionData newData = new EventSubmissionData();
            newData.stats = new ArrayList<Stat>();
            newData.datesByContentId = new HashSet<ReadingDays>();

            // stats are sent first, then reading days, at most 10 items per batch
            if (stats != null && !stats.isEmpty()) {
                // Taking index 0 each time keeps stats in their original order. Example: 23 stats
                // and 5 reading days give batches of 10, 10 and 3 stats, then one batch of the 5
                // reading days; a batch never mixes the two.
                int size = Math.min(10, stats.size());
                for (int i = 0; i < size; i++) {
                    newData.stats.add(stats.remove(0));
                }
            } else if (datesByContentId != null && !datesByContentId.isEmpty()) {
                int i = 0;
                // HashSet iteration order is unspecified, so which ten reading days go into a
                // batch is arbitrary.
                for (ReadingDays data : datesByContentId) {
                    newData.datesByContentId.add(data);
                    i++;
                    if (i >= 10) {
                        break;
                    }
                }
                // The chosen entries are removed after the loop, not inside it, so the set is not
                // modified while being iterated, and the next call cannot return them again.
                datesByContentId.removeAll(newData.datesByContentId);
            }
            return newData;
        }

        @Override
        public boolean hasNextBatch() {
            return (stats != null && !stats.isEmpty()) || (datesByContentId != null && !datesByContentId.isEmpty());
        }
    }

    EventSubmissionRequest(SocialRequestBuilder builder, SocialRequestBuilder.HMACGenerator hmacGenerator, SocialRequestHelper socialRequestHelper,
            ExecutorService threadExecutor) {
        super(builder, hmacGenerator, socialRequestHelper, threadExecutor);
    }

    @Override
    EventSubmissionData getRequestData(User user) {
        EventSubmissionData data = new EventSubmissionData();
        data.stats = statsProvider.getStatsForSynching(user);
        data.datesByContentId = statsProvider.getReadingDayDatesByContentId(user, true, false);
        return data;
    }

    @Override
    String getRequestBody(User user, EventSubmissionData requestData) throws IOException {
        return builder.buildEventSubmissionRequestBody(user, requestData.stats, requestData.datesByContentId);
    }

    @Override
    IResponseHandler<Void> getResponseHandler() {
        return new EmptyResponseHandler();
    }

    @Override
    void onRequestSuccess(User user, IResponseHandler<Void> responseHandler, EventSubmissionData extraData) {
        if (extraData.isGood()) {
            Log.d(getClass().getName(), "SUCCESS - " + extraData.toString());
            Log.d(getClass().getName(), "extra data is good - marking as synched");
            // Both collections are marked together, and only after isGood has confirmed that
            // neither is null.
            statsProvider.markStatsAsSynched(user, extraData.stats);
            statsProvider.markDatesAsSynched(user, extraData.datesByContentId);
        }
    }

    @Override
    String getRequestURL() {
        return String.format(Locale.US, "%s/EventService/events/submit/1.0", socialRequestHelper.getSocialURLBase());
    }
}
