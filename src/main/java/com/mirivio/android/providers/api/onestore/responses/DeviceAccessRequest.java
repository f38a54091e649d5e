/*
 * Request body identifying this app install: affiliate, platform, app version, device id and, for
 * signed-in users, the user key. All of these are captured once in the constructor from global
 * providers and exposed through read-only getters.
 */
package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.Application;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.Base64;

public class DeviceAccessRequest {
    @SerializedName("AffiliateName") String affiliateName = Application.AFFILIATE;
    @SerializedName("ClientKey") String clientKey;
    @SerializedName("PlatformId") String platformId;
    @SerializedName("AppVersion") String appVersion;
    @SerializedName("DeviceId") String deviceId;
    @SerializedName("UserKey") String userKey;

    public DeviceAccessRequest() {
        // Anonymous users get no UserKey; the field stays null.
        if (!UserProvider.getInstance().isAnonymousUser()) {
            userKey         = UserProvider.getInstance().getUser().getUserKey();
        }
        deviceId        = SaxLiveContentProvider.getInstance().getDeviceId(false);
        appVersion      = Application.APPLICATION_VERSION;
        platformId      = Application.PLATFORM_ID;
        // This must follow the platformId assignment above; if moved earlier, platformId would
        // still be null and getBytes would throw NullPointerException. getBytes uses the platform
        // default charset.
        clientKey       = Base64.encodeBytes(platformId.getBytes());
    }

    public String getAffiliateName() {
        return affiliateName;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPlatformId() {
        return platformId;
    }

    public String getClientKey() {
        return clientKey;
    }


}
