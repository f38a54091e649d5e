/*
 * Robolectric test that an event tracked while the service is unreachable is kept in the local
 * analytics store. It tracks one event through AnalyticsManager. Then it polls the store through
 * AnalyticsProvider, idling the main looper between reads, until the event appears or the wait
 * runs out.
 */
package com.garridex.readerlibrary.analytics;

import android.os.Looper;

import com.garridex.readerlibrary.api.IServiceConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    /** No server answers at this address, so nothing is accepted and the event stays stored. */
    private static class Offline implements IServiceConfiguration {
        public String getAffiliateName() { return "Mirivio"; }
        public String getPlatformId() { return "1"; }
        public String getDeviceId() { return "device"; }
        public String getApplicationVersion() { return "1.0"; }
        public String getServiceRootUrl() { return "http://127.0.0.1:9/"; }
        public String getUserKey() { return null; }
    }

    @Test
    public void trackedEventIsStoredUntilTheServerTakesIt() throws Exception {
        AnalyticsManager manager = new AnalyticsManager(RuntimeEnvironment.getApplication(), new Offline());
        AnalyticsEvent event = new AnalyticsEvent();
        event.setId("e1");
        event.setEventType("OpenBook");
        event.setAttributes(Collections.singletonMap("Title", "A Book"));
        manager.trackEvent(event);

        List<AnalyticsEvent> unsent = null;
        // Storing finishes asynchronously, so the store is polled up to 50 times, 100 ms apart,
        // for about five seconds in all.
        for (int i = 0; i < 50; i++) {
            // Idling the main looper runs any work the manager posted to it.
            shadowOf(Looper.getMainLooper()).idle();
            unsent = new AnalyticsProvider(RuntimeEnvironment.getApplication()).getUnsentEvents();
            if (!unsent.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        // If the wait ran out, unsent is an empty list and this fails. The test expects exactly
        // one stored event, with the tracked id and attribute.
        assertEquals(1, unsent.size());
        assertEquals("e1", unsent.get(0).getId());
        assertEquals("A Book", unsent.get(0).getAttributes().get("Title"));
    }
}
