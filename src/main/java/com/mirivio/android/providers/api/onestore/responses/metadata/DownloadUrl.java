package com.mirivio.android.providers.api.onestore.responses.metadata;

import com.google.gson.annotations.SerializedName;
import com.mirivio.android.providers.api.onestore.enums.DRMType;
import com.mirivio.android.providers.api.onestore.enums.Platforms;
import com.mirivio.android.providers.api.onestore.enums.UrlFormat;

/**
 * One download of a product. The enum fields are transient: DownloadUrlAdapter reads them from the
 * "Platform", "DrmType" and "Format" strings, and an unknown name leaves the field null.
 */
public class DownloadUrl {
    @SerializedName("Url")
    public String mDownloadUrl;

    @SerializedName("Size")
    public long mSize;

    public transient Platforms mPlatform;
    public transient DRMType mDrmType;
    public transient UrlFormat mUrlFormat;
}
