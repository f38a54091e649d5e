package com.garridex.readerlibrary.api;

/**
 * Where the library's API services send requests and what they say about the app and user.
 */
public interface IServiceConfiguration {
    String getAffiliateName();

    String getPlatformId();

    String getDeviceId();

    String getApplicationVersion();

    String getServiceRootUrl();

    /**
     * Null when no user is signed in.
     */
    String getUserKey();
}
