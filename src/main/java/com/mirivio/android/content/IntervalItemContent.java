/*
 * Lets an item report its chapter number and its progress within that chapter.
 */
package com.mirivio.android.content;

public interface IntervalItemContent {
    
    int getChapterNumber();
    
    double getChapterProgress();
    
}
