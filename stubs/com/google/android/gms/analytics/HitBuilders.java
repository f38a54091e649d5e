/*
 * Stand-in for Google Analytics' HitBuilders (not served here): build the hit's parameter map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            map.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            map.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            map.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(map);
            hit.put("&t", "event");
            return hit;
        }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            map.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>(map);
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
