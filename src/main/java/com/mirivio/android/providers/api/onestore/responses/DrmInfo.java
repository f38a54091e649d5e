package com.mirivio.android.providers.api.onestore.responses;

import java.util.HashMap;
import java.util.Map;

/**
 * The content keys of a download, by file name. DrmInfoAdapter fills the map from the response's
 * "Keys" list.
 */
public class DrmInfo {
    final Map<String, String> contentKeys = new HashMap<String, String>();

    public Map<String, String> getContentKeys() {
        return contentKeys;
    }

    public void putContentKey(String name, String value) {
        contentKeys.put(name, value);
    }
}
