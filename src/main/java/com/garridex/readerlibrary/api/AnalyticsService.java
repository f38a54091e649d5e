/*
 * Client for two analytics endpoints. Each builds a request stamped with the affiliate,
 * application version, platform and device id from the service configuration, POSTs it as JSON to
 * the service root URL plus a fixed path, and decodes the reply. It returns null when the base
 * class reports a transport, status or parse failure.
 */
package com.garridex.readerlibrary.api;

import com.garridex.readerlibrary.analytics.AnalyticsEvent;
import com.garridex.readerlibrary.api.analytics.AnalyticsRequest;
import com.garridex.readerlibrary.api.analytics.GetTestsRequest;
import com.garridex.readerlibrary.api.analytics.GetTestsResponse;
import com.garridex.readerlibrary.api.analytics.SubmitEventsRequest;
import com.garridex.readerlibrary.api.analytics.SubmitEventsResponse;

import java.util.List;

public class AnalyticsService extends BaseApiService {
    private static String TAG = AnalyticsService.class.getSimpleName();

    private static final String ANALYTICS_API_BASE = "/Applications/V2/";
    private static final String ANALYTICS_URL_BASE = ANALYTICS_API_BASE + "Analytics.svc/";
    /**
     * Resolves to the service root URL followed by /Applications/V2/Analytics.svc/submitevents;
     * gettests below differs only in the final segment.
     */
    private static final String ANALYTICS_SUBMIT_EVENTS = ANALYTICS_URL_BASE + "submitevents";
    private static final String ANALYTICS_GET_TESTS = ANALYTICS_URL_BASE + "gettests";

    public AnalyticsService(IServiceConfiguration configuration) {
        super(configuration);
    }

    public SubmitEventsResponse submitAnalyticsEvents(List<AnalyticsEvent> analyticsEvents) {
        SubmitEventsRequest request = populateRequest(new SubmitEventsRequest());
        request.setEvents(analyticsEvents);
        
        String url = mConfiguration.getServiceRootUrl() + ANALYTICS_SUBMIT_EVENTS;
        return postJsonRequest(url, request, SubmitEventsResponse.class, TAG);
    }

    /**
     * testKey may be null when none has been stored yet; it is set on the request unchanged.
     */
    public GetTestsResponse getTests(String testKey) {
        GetTestsRequest request = populateRequest(new GetTestsRequest());
        request.setTestKey(testKey);

        String url = mConfiguration.getServiceRootUrl() + ANALYTICS_GET_TESTS;
        return postJsonRequest(url, request, GetTestsResponse.class, TAG);
    }

    /**
     * Generic so that the same filler returns the concrete request subtype, letting callers chain
     * their own setters without a cast.
     */
    private <T extends AnalyticsRequest> T populateRequest(T request) {
        request.setAffilitateName(mConfiguration.getAffiliateName());
        request.setApplicationVersion(mConfiguration.getApplicationVersion());
        request.setPlatfomId(mConfiguration.getPlatformId());
        request.setSerialNumber(mConfiguration.getDeviceId());
        return request;
    }
}
