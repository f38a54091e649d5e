/*
 * Stand-in for the magazine engine's unzip task (the engine's task library is not served):
 * extracts an archive into a folder, leaving out entries that would land outside it, and removes
 * the archive afterwards when asked; the result is the folder's path.
 */
package com.aquafadas.zip;

import android.content.Context;

import com.aquafadas.tasks.SimpleProgress;
import com.aquafadas.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnzipTask extends Task<Object, SimpleProgress, String> {
    private final String zipPath;
    private final String targetPath;
    private final boolean deleteArchive;

    public UnzipTask(Context context, String zipPath, String targetPath, boolean deleteArchive) {
        this.zipPath = zipPath;
        this.targetPath = targetPath;
        this.deleteArchive = deleteArchive;
    }

    public String getTargetPath() {
        return targetPath;
    }

    @Override
    protected String process(Object param) throws Exception {
        File target = new File(targetPath);
        String base = target.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipPath)) {
            int count = zip.size();
            int i = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                i++;
                if (!out.getCanonicalPath().startsWith(base)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                        byte[] buffer = new byte[16384];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            os.write(buffer, 0, n);
                        }
                    }
                }
                publishProgress(count > 0 ? i * 100 / count : 100);
            }
        }
        if (deleteArchive) {
            new File(zipPath).delete();
        }
        return targetPath;
    }
}
