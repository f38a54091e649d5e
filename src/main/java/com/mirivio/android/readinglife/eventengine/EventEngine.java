package com.mirivio.android.readinglife.eventengine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands each fired event, with its data, to every registered listener.
 */
public class EventEngine {

    public interface EventEngineListener {
        void onEvent(EventType eventType, Map<EventParameterKey, Object> data);
    }

    private static EventEngine instance;

    private final Set<EventEngineListener> listeners = new CopyOnWriteArraySet<EventEngineListener>();

    public static synchronized EventEngine instance() {
        if (instance == null) {
            instance = new EventEngine();
        }
        return instance;
    }

    EventEngine() {
    }

    public void addListener(EventEngineListener listener) {
        listeners.add(listener);
    }

    public void fireEvent(EventType eventType) {
        fireEvent(eventType, new HashMap<EventParameterKey, Object>());
    }

    /**
     * The data map is handed on as is, so listeners may add to it (award completion data).
     */
    public void fireEvent(EventType eventType, Map<EventParameterKey, Object> data) {
        for (EventEngineListener listener : listeners) {
            listener.onEvent(eventType, data);
        }
    }
}
