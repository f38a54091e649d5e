package com.mirivio.android.reading.comics;

/**
 * What is loaded for one spread of the comics viewer: its number, whether the bitmap is the
 * full-resolution one, whether there was no image at all, and the size of the scaled bitmap.
 */
public class SpreadInfo {
    private final int spreadNum;
    private boolean isFinalBitmap;
    private boolean isBlankBitmap;
    private boolean hasLoadedBitmap;
    private int scaledBitmapWidth;
    private int scaledBitmapHeight;

    public SpreadInfo(int spreadNum, boolean isFinalBitmap) {
        this.spreadNum = spreadNum;
        this.isFinalBitmap = isFinalBitmap;
    }

    public int getSpreadNum() {
        return spreadNum;
    }

    public boolean isFinalBitmap() {
        return isFinalBitmap;
    }

    public void setIsFinalBitmap(boolean isFinalBitmap) {
        this.isFinalBitmap = isFinalBitmap;
    }

    public boolean isBlankBitmap() {
        return isBlankBitmap;
    }

    public void setIsBlankBitmap(boolean isBlankBitmap) {
        this.isBlankBitmap = isBlankBitmap;
    }

    public boolean hasLoadedBitmap() {
        return hasLoadedBitmap;
    }

    public void setHasLoadedBitmap(boolean hasLoadedBitmap) {
        this.hasLoadedBitmap = hasLoadedBitmap;
    }

    public int getScaledBitmapWidth() {
        return scaledBitmapWidth;
    }

    public void setScaledBitmapWidth(int scaledBitmapWidth) {
        this.scaledBitmapWidth = scaledBitmapWidth;
    }

    public int getScaledBitmapHeight() {
        return scaledBitmapHeight;
    }

    public void setScaledBitmapHeight(int scaledBitmapHeight) {
        this.scaledBitmapHeight = scaledBitmapHeight;
    }
}
