/*
 * Stand-in for the magazine engine's page status (the engine is not served): whether the page's
 * files are present, with change events under the names of Properties.
 */
package com.aquafadas.dp.reader.model;

public class PageStatus extends Status {
    public enum Properties {
        STATE,
        RESOURCESAVAILABLE,
        RESOURCESPROGRESS,
        NBLELOADED
    }

    private boolean resourcesAvailable;
    private int resourcesProgress;

    public boolean isResourcesAvailable() {
        return resourcesAvailable;
    }

    public void setResourcesAvailable(boolean available) {
        boolean old = resourcesAvailable;
        resourcesAvailable = available;
        changes.firePropertyChange(Properties.RESOURCESAVAILABLE.toString(), old, available);
    }

    public int getResourcesProgress() {
        return resourcesProgress;
    }
}
