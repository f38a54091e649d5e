/*
 * Stand-in for the magazine engine's event value (the engine's task library is not served).
 */
package com.aquafadas.events;

public class EventArgs<T> {
    private final T value1;

    public EventArgs(T value1) {
        this.value1 = value1;
    }

    public T getValue1() {
        return value1;
    }
}
