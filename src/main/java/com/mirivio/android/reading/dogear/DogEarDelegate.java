package com.mirivio.android.reading.dogear;

/**
 * Reads and writes the dog-ear of the page a viewer shows.
 */
public interface DogEarDelegate {
    void save();

    void delete();

    boolean hasDogEar();

    void initializePageMapping();
}
