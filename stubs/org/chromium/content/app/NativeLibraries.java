// Stand-in for the Chromium content shell's list of native libraries, which can't be had here.
// The stand-in renderer needs no native code, so the list is empty.
package org.chromium.content.app;

public class NativeLibraries {
    public static final String[] LIBRARIES = {};
}
