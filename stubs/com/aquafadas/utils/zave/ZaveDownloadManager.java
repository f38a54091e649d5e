/*
 * Stand-in for the magazine engine's part folder helper (the engine is not served).
 */
package com.aquafadas.utils.zave;

import java.io.File;

public class ZaveDownloadManager {
    /** The folder of the downloaded parts of a magazine, made if missing. */
    public static String createZavePartFolder(String zaveFilePath) {
        File folder = new File(zaveFilePath, "parts");
        folder.mkdirs();
        return folder.getPath();
    }
}
