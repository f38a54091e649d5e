/*
 * Queues analytics events locally, pushes them to the analytics service and fetches test
 * configurations. trackEvent saves the event on a background task and then submits a sync to one
 * single-thread executor shared by all instances, so syncs run one at a time in submission order.
 * Each sync reads every unsent event from the provider, posts them in batches, and deletes both
 * accepted and rejected ids from the store; a null response leaves that batch stored for a later
 * sync. Test configurations come from the local store, with a blocking server fetch as fallback
 * that also replaces the stored key and configurations.
 */
package com.garridex.readerlibrary.analytics;

import android.content.Context;

import com.garridex.readerlibrary.api.AnalyticsService;
import com.garridex.readerlibrary.api.IServiceConfiguration;
import com.garridex.readerlibrary.api.analytics.GetTestsResponse;
import com.garridex.readerlibrary.api.analytics.SubmitEventsResponse;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.ConnectionUtil;
import com.garridex.readerlibrary.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";

    private AnalyticsProvider mProvider;
    private AnalyticsService mService;
    private Context mContext;

    /**
     * Static, so every manager shares it; one sync finishes removing sent events before the next
     * one reads the unsent list.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();
    /**
     * Batch size per request: for example, 60 unsent events go out as batches of 25, 25 and 10.
     */
    private static final int MAX_EVENTS_TO_SYNC = 25;

    public AnalyticsManager(Context context, IServiceConfiguration configuration) {
        mProvider = new AnalyticsProvider(context);
        mService = new AnalyticsService(configuration);
        mContext = context;
    }

    /**
     * Saving and scheduling inside the same task means the sync is queued only after this event is
     * in the database, so that sync can pick it up.
     */
    public void trackEvent(final AnalyticsEvent event) {
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                // insert new event to the db
                mProvider.saveAnalyticsEvent(event);

                // sync events with the server
                scheduleEventSync();
            }
        }.submit(new Void[0]);
    }

    /**
     * Calls the network on the caller's thread when the stored entry is missing or invalid, so it
     * must not run on the main thread. Returns null if the fetch fails or the server has no valid
     * test with this name; a successful fetch replaces every stored configuration, not just this
     * one.
     */
    public TestConfiguration getTestConfiguration(String testName) {
        TestConfiguration testConfiguration = mProvider.getTestConfiguration(testName);
        if (testConfiguration == null || !testConfiguration.isValid()) {
            // Get Tests from server
            String testKey = mProvider.getTestKey();
            GetTestsResponse testResponse = mService.getTests(testKey);

            // Update tables
            if (testResponse != null && testResponse.getResult() == GetTestsResponse.GetTestsRequestResult.Success) {
                mProvider.setTestKey(testResponse.getTestKey());
                mProvider.setTestConfigurations(testResponse.getTests().values());

                testConfiguration = testResponse.getTests().get(testName);
                if (testConfiguration == null || !testConfiguration.isValid()) {
                    testConfiguration = null;
                }
            } else {
                testConfiguration = null;
            }
        }
        return testConfiguration;
    }

    /**
     * Runs syncTest on a background task, for callers that cannot block.
     */
    public void scheduleTestSync() {
        new StatelessAsyncTask() {

            @Override
            protected void doTask() {
                syncTest();
            }
        }.submit(new Void[0]);
    }

    /**
     * Unconditional refresh; a failed or null response leaves the stored key and configurations as
     * they were.
     */
    public void syncTest() {
        // Get Tests from server
        String testKey = mProvider.getTestKey();
        GetTestsResponse testResponse = mService.getTests(testKey);

        // Update tables
        if (testResponse != null && testResponse.getResult() == GetTestsResponse.GetTestsRequestResult.Success) {
            mProvider.setTestKey(testResponse.getTestKey());
            mProvider.setTestConfigurations(testResponse.getTests().values());
        }
    }

    public void scheduleEventSync() {
        QUEUE.submit(new SyncEventsRunnable());
    }

    private class SyncEventsRunnable implements Runnable {

        @Override
        public void run() {
            // Without a connection the whole run is skipped, and events stay stored until a later
            // sync.
            if (ConnectionUtil.isConnected(mContext)) {
                boolean successful = false;
                InputStream input = null;
                try {
                    List<AnalyticsEvent> events = mProvider.getUnsentEvents();

                    List<AnalyticsEvent> sublist = new ArrayList<AnalyticsEvent>(MAX_EVENTS_TO_SYNC);
                    // Each pass removes its batch from this in-memory list whatever the response,
                    // so the loop always ends; events the server did not answer for stay in the
                    // database only.
                    while (events.size() > 0) {
                        sublist.clear();
                        sublist.addAll(events.subList(0, Math.min(events.size(), MAX_EVENTS_TO_SYNC)));

                        SubmitEventsResponse response = mService.submitAnalyticsEvents(sublist);
                        if (response != null) {
                            // Update Database
                            mProvider.removeEvents(response.getAcceptedEvents());

                            // TODO: How do we handle rejected events
                            List<String> rejectedEventIds = new ArrayList<String>(response.getRejectedEvents().keySet());
                            mProvider.removeEvents(rejectedEventIds);
                        } // Do nothing, leave events for next send

                        events.removeAll(sublist);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error in Sending Events", e);
                } finally {
                    if (successful) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error in closing stream", e);
                        }
                    }
                }
            }
        }
    }
}
