/*
 * Adds an unpack step to a package download. After the parent's background work returns the
 * downloaded zip, the task extracts it into the subclass directory, deletes the archive and then
 * calls markContentReady. If unzipping or deleting throws, the error is logged and
 * markContentReady is skipped. A null result from the parent skips all of these steps.
 */
package com.mirivio.android.packagedownload;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.ZipHelper;

import java.io.File;

public abstract class ZipPackageDownloadTask extends PackageDownloadTask {
    protected ZipPackageDownloadTask(String fileLocation,
            String filenamePrefix, String fileId, PackageDownloadManager manager) {
        super(fileLocation, filenamePrefix, fileId, manager);
    }

    @Override
    protected File doInBackground(Void... params) {
        File zipFile = super.doInBackground(params);
        if (zipFile != null) {
            try {
                String zipFileLocation = zipFile.getAbsolutePath();
                ZipHelper.INSTANCE.unzip(zipFileLocation, getUnzipDirectory());
                FileUtil.INSTANCE.deleteFile(zipFileLocation);
                // Reached only if both the unzip and the delete succeeded.
                markContentReady();
            } catch (Exception ex) {
                Log.e(getClass().getName(), "Couldn't unzip downloaded file: " + zipFile.getAbsolutePath(), ex);
            }
        }
        // Returns the same File reference whether the unzip worked or not, even though the archive
        // may already have been deleted.
        return zipFile;
    }

    protected abstract void markContentReady();

    protected abstract String getUnzipDirectory();
}
