/*
 * Stand-in for the magazine engine's load status (the engine is not served): a state with
 * property change events.
 */
package com.aquafadas.dp.reader.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Status {
    public enum LoadState {
        None,
        Loading,
        Loaded
    }

    public static final String STATE = "STATE";

    protected final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private LoadState state = LoadState.None;

    public LoadState getState() {
        return state;
    }

    public void setState(LoadState state) {
        LoadState old = this.state;
        this.state = state;
        changes.firePropertyChange(STATE, old, state);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        changes.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        changes.removePropertyChangeListener(property, l);
    }
}
