/*
 * Stand-in for the magazine engine's event callback (the engine's task library is not served).
 */
package com.aquafadas.events;

public interface SimpleEvent {
    void performed(Object host);
}
