/*
 * Stand-in for the magazine engine's layout description (the engine is not served): the page
 * size of a layout.
 */
package com.aquafadas.dp.reader.model;

public class LayoutDescription {
    private final Constants.Size size;

    public LayoutDescription(Constants.Size size) {
        this.size = size;
    }

    public Constants.Size getSize() {
        return size;
    }
}
