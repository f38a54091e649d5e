package com.mirivio.android.readinglife.statsengine;

import com.mirivio.android.readinglife.eventengine.EventEngine;
import com.mirivio.android.readinglife.eventengine.EventParameterKey;
import com.mirivio.android.readinglife.eventengine.EventType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Turns events into stats: each event goes to the handler its factory gives for the type, and the
 * handler tells this engine's listeners which stats changed.
 */
public class StatsEngine implements EventEngine.EventEngineListener {

    private static StatsEngine instance;

    private final Set<StatsEngineListener> listeners = new CopyOnWriteArraySet<StatsEngineListener>();
    private DefaultEventHandlerFactory factory;

    public static synchronized StatsEngine instance() {
        if (instance == null) {
            instance = new StatsEngine();
        }
        return instance;
    }

    StatsEngine() {
    }

    public void setFactory(DefaultEventHandlerFactory factory) {
        this.factory = factory;
    }

    public void addListener(StatsEngineListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatsEngineListener listener) {
        listeners.remove(listener);
    }

    /**
     * Events with no handler (or before a factory is set) change no stat.
     */
    @Override
    public void onEvent(EventType eventType, Map<EventParameterKey, Object> data) {
        AbstractEventHandler handler = factory != null ? factory.getHandler(eventType) : null;
        if (handler != null) {
            handler.handleEvent(eventType, data, listeners);
        }
    }
}
