/*
 * Parses a dotted version string such as "2.10.3" into ints and orders versions component by
 * component. When parsing fails, the version becomes the single component 0.
 */
package com.mirivio.android.content;

import com.garridex.readerlibrary.util.Log;

public class VersionNumber implements Comparable<VersionNumber> {

    private static final String LOG_TAG = VersionNumber.class.getSimpleName();
    private int[] versionNumberInts;

    public VersionNumber(String version) {
        versionNumberInts = parseVersionNumber(version);
    }

    /**
     * A null string or a non-numeric part such as "1.a" throws inside the try block, is logged,
     * and yields {0}.
     */
    private int[] parseVersionNumber(String version) {
        int[] intArray;
        try {
            String[] versionStringArray = version.split("\\.");

            intArray = new int[versionStringArray.length];

            for (int i = 0; i < versionStringArray.length; i++) {
                intArray[i] = Integer.parseInt(versionStringArray[i]);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error getting version number from string: " + version, e);
            intArray = new int[] { 0 };
        }

        return intArray;
    }

    public int[] getVersionNumberInts() {
        return versionNumberInts;
    }

    public int compareTo(String rhsString) {
        VersionNumber rhsVersionNumber = new VersionNumber(rhsString);
        return compareTo(rhsVersionNumber);
    }

    /**
     * The first differing component decides the result; for example, 2.10 against 2.9 gives 10 - 9
     * = 1. If every shared component matches, the longer array is greater, so "1.2" is less than
     * "1.2.0".
     */
    @Override
    public int compareTo(VersionNumber rhs) {
        int[] rhsNumberInts = rhs.getVersionNumberInts();

        int arrayLength = Math.min(versionNumberInts.length, rhsNumberInts.length);

        int result;

        for (int i = 0; i < arrayLength; i++) {
            if (versionNumberInts[i] != rhsNumberInts[i]) {
                result = versionNumberInts[i] - rhsNumberInts[i];
                return result;
            }
        }

        result = versionNumberInts.length - rhsNumberInts.length;
        return result;
    }
}
