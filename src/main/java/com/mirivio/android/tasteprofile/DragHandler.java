package com.mirivio.android.tasteprofile;

/**
 * Follows a cover being dragged out of a taste profile column.
 */
interface DragHandler {
    void onDragStarted();

    /**
     * @param droppedBack whether the cover was dropped on the books to rate
     */
    void onDragEnded(boolean droppedBack);
}
