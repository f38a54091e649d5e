/*
 * Supplies the service-client configuration by reading values from application constants, the
 * content provider, the settings helper and the current user. Each getter looks its value up on
 * every call rather than storing it.
 */
package com.mirivio.android.providers.api.shortcovers;

import com.garridex.readerlibrary.api.IServiceConfiguration;
import com.mirivio.android.Application;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.settings.SettingsHelper;

public class ServiceConfiguration implements IServiceConfiguration {

    @Override
    public String getAffiliateName() {
        return Application.AFFILIATE;
    }

    @Override
    public String getPlatformId() {
        return Application.PLATFORM_ID;
    }

    @Override
    public String getDeviceId() {
        return SaxLiveContentProvider.getInstance().getDeviceId(false);
    }

    @Override
    public String getApplicationVersion() {
        return Application.APPLICATION_VERSION;
    }

    @Override
    public String getServiceRootUrl() {
        return SettingsHelper.getInstance().getApi5SecureServerAddress();
    }

    @Override
    public String getUserKey() {
        // Returns null when no user is set; getUser is called a second time after the null check.
        return UserProvider.getInstance().getUser() != null ? UserProvider.getInstance().getUser().getUserKey() : null;
    }
}
