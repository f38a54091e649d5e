package com.mirivio.android.providers.api.onestore.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the sign-in token exchange. hasConflict is set locally when the server reports that
 * the account already exists for another identity.
 */
public class SocialAuthResponse {
    @SerializedName("UserId") String userId;
    @SerializedName("UserKey") String userKey;
    @SerializedName("IdentityProviderId") String identityProviderId;
    @SerializedName("IdentityProviderName") String identityProviderName;
    @SerializedName("RedirectUrl") String redirectUrl;
    transient boolean hasConflict;

    public String getUserId() {
        return userId;
    }

    public String getUserKey() {
        return userKey;
    }

    public String getIdentityProviderId() {
        return identityProviderId;
    }

    public String getIdentityProviderName() {
        return identityProviderName;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public boolean hasConflict() {
        return hasConflict;
    }

    public void setHasConflict(boolean hasConflict) {
        this.hasConflict = hasConflict;
    }
}
