/*
 * Stand-in for the magazine engine's event callback with a value (the engine's task library is
 * not served).
 */
package com.aquafadas.events;

public interface GenericEvent<T> {
    void performed(Object host, EventArgs<T> args);
}
