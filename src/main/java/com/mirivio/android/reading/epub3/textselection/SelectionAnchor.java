package com.mirivio.android.reading.epub3.textselection;

/**
 * Where a text selection is on screen: the boxes of its start and end handles. Popups are placed
 * by one of them: above the start box when the first is preferred, else below the end box.
 */
public class SelectionAnchor {

    public static final SelectionAnchor EMPTY = new SelectionAnchor(0, 0, 0, 0);

    private final int xStart;
    private final int yStart;
    private final int widthStart;
    private final int heightStart;
    private final int xEnd;
    private final int yEnd;
    private final int widthEnd;
    private final int heightEnd;
    private final boolean preferFirst;

    public SelectionAnchor(int xStart, int yStart, int widthStart, int heightStart,
                           int xEnd, int yEnd, int widthEnd, int heightEnd, boolean preferFirst) {
        this.xStart = xStart;
        this.yStart = yStart;
        this.widthStart = widthStart;
        this.heightStart = heightStart;
        this.xEnd = xEnd;
        this.yEnd = yEnd;
        this.widthEnd = widthEnd;
        this.heightEnd = heightEnd;
        this.preferFirst = preferFirst;
    }

    /** An anchor over the box from the top-left to the bottom-right point given. */
    public SelectionAnchor(int left, int top, int right, int bottom) {
        this(left, top, right - left, bottom - top, left, top, right - left, bottom - top, true);
    }

    public int getX() {
        return preferFirst ? xStart : xEnd;
    }

    public int getY() {
        return preferFirst ? yStart : yEnd;
    }

    public int getWidth() {
        return preferFirst ? widthStart : widthEnd;
    }

    public int getHeight() {
        return preferFirst ? heightStart : heightEnd;
    }

    public boolean preferFirst() {
        return preferFirst;
    }

    public boolean isPreferredPositionOnTop() {
        return preferFirst;
    }
}
