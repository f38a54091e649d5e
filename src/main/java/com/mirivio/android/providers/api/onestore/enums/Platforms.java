package com.mirivio.android.providers.api.onestore.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Platforms a download URL can be made for. The order of the constants is the priority used when
 * choosing a download, earliest first.
 */
public enum Platforms {
    Android,
    Generic;

    /**
     * The DownloadUrlFilter value sent with library and metadata requests: every supported
     * platform, comma separated.
     */
    public static final String REQUEST_FILTER = "Android,Generic";

    public static List<Platforms> getSupportedPlatforms() {
        return Collections.unmodifiableList(Arrays.asList(values()));
    }
}
