/*
 * Pairs a volume ID with a cover image ID. Equality, hashing and the string form all use only the
 * volume ID.
 */
package com.mirivio.android.content;

public class VolumeCoverInfo {
    private final String volumeID;
    private final String imageID;

    public VolumeCoverInfo(String volumeID, String imageID) {
        this.volumeID = volumeID;
        this.imageID = imageID;
    }

    public String getVolumeID() {
        return volumeID;
    }

    public String getImageID() {
        return imageID;
    }

    @Override
    public int hashCode() {
        return volumeID.hashCode();
    }

    /**
     * Image IDs are ignored, so two covers for the same volume are equal. Any other object type
     * falls back to identity equality.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof VolumeCoverInfo) {
            VolumeCoverInfo info = (VolumeCoverInfo) o;
            return volumeID.equals(info.volumeID);
        }

        return super.equals(o);
    }

    @Override
    public String toString() {
        return volumeID;
    }
}
