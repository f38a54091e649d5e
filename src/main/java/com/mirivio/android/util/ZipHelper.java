/*
 * Opens zip archives, finds non-directory entries by exact or suffix name without regard to case,
 * and reads an entry into memory, streams it, or extracts the whole archive. findEntry is the
 * shared lookup: on a match it leaves the ZipFile open inside a ZipEntryInfo, and the caller owns
 * closing it. readZipEntry and findUniqueEntryByExtension close it themselves, while
 * getInputStream passes that duty to the close method of the stream it returns.
 * writeZipEntryToStream closes both the input and output stream it is given.
 */
package com.mirivio.android.util;

import com.garridex.readerlibrary.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZipHelper {

    /**
     * Single shared instance; the private constructor below prevents others.
     */
    public static final ZipHelper INSTANCE = new ZipHelper();

    private ZipHelper() {}

    public String findUniqueEntryByExtension(String zip, String extension) throws ZipException, IOException {
        // With no matching entry, findEntry returns null and a FileNotFoundException is
        // thrown.
        ZipEntryInfo info = findEntry(zip, extension, true);
        if (info == null) {
            throw new FileNotFoundException("No entry ending in " + extension + " in archive " + zip);
        }
        // Only the entry name is needed, so the archive that findEntry left open is closed at
        // once.
        info.file.close();
        return info.entry.getName();
    }

    public byte[] readZipEntry(File zip, String zipEntry) throws IOException {
        ZipEntryInfo zipEntryInfo;
        zipEntryInfo = findEntry(zip, zipEntry, false);
        if (zipEntryInfo == null) {
            throw new FileNotFoundException(zipEntry + " cannot be found in archive " + zip.getAbsolutePath());
        }
        try {
            byte[] buffer = new byte[16384];
            // The initial capacity is the entry's uncompressed size, so the array normally does
            // not have to grow while copying.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) zipEntryInfo.entry.getSize());
            // The helper closes both streams, which is harmless for the ByteArrayOutputStream,
            // whose bytes stay readable after close.
            writeZipEntryToStream(zipEntryInfo.file.getInputStream(zipEntryInfo.entry), baos, buffer);
            return baos.toByteArray();
        } finally {
            zipEntryInfo.file.close();
        }
    }

    public void unzip(String zip, String unzippedPath) throws ZipException, IOException {
        Log.d("unzip", "Unzipping:" + zip + " to:" + unzippedPath);
        File zipFile = new File(zip);
        ZipFile archive = null;
        try {
            archive = new ZipFile(zipFile);
            (new File(unzippedPath)).mkdir();
            // The separator is appended so that a sibling folder such as "out2" cannot pass the
            // prefix check for "out".
            final String targetRoot = new File(unzippedPath).getCanonicalPath() + File.separator;
            Enumeration<?> zipFileEntries = archive.entries();
            byte[] buffer = new byte[16384];
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                String currentEntry = entry.getName();
                // An entry named like "../x" resolves outside the target folder and is skipped by
                // the check below.
                File destFile = new File(unzippedPath, currentEntry);
                // skip entries that would end up outside the target folder
                if (!destFile.getCanonicalPath().startsWith(targetRoot)) {
                    continue;
                }
                File destinationParent = destFile.getParentFile();
                // For a directory entry "a/b/", destFile is "a/b" and only its parent "a" is
                // created here, so "a/b" exists only if a later file entry lies inside it.
                destinationParent.mkdirs();
                if (!entry.isDirectory()) {
                    destFile.createNewFile();
                    BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile),
                            16384);
                    // The one buffer is reused for every entry, and each output file is flushed
                    // and closed by the helper before the next entry.
                    writeZipEntryToStream(archive.getInputStream(entry), dest, buffer);
                }
            }
        } finally {
            if (archive != null) {
                archive.close();
            }
        }
    }

    /**
     * Returns null when no entry matches; otherwise the caller must close the returned stream to
     * release the archive.
     */
    public InputStream getInputStream(String zip, String zipEntry, boolean isPartialMatch) throws ZipException, IOException {
        ZipEntryInfo info = findEntry(zip, zipEntry, isPartialMatch);
        if (info == null) {
            return null;
        }
        final ZipFile file = info.file;
        // Closing the wrapper closes the entry stream and then the ZipFile, even when the first
        // close throws.
        return new FilterInputStream(file.getInputStream(info.entry)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    file.close();
                }
            }
        };
    }

    private ZipEntryInfo findEntry(String zip, String zipEntry, boolean isPartialMatch) throws ZipException,
            IOException {
        return findEntry(new File(zip), zipEntry, isPartialMatch);
    }

    private ZipEntryInfo findEntry(File zip, String zipEntry, boolean isPartialMatch) throws ZipException, IOException {
        ZipFile zipFile = new ZipFile(zip);
        Enumeration<?> zipFileEntries = zipFile.entries();
        // Both the wanted name and each entry name are lowercased, so "DocumentInfo.XML" finds
        // "documentinfo.xml".
        final String zipEntryLC = zipEntry.toLowerCase();
        while (zipFileEntries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
            String currentEntry = entry.getName().toLowerCase();
            if (!entry.isDirectory() && entryMatches(zipEntryLC, currentEntry, isPartialMatch)) {
                // The ZipFile stays open here because the entry can only be read through it.
                return new ZipEntryInfo(zipFile, entry);
            }
        }
        zipFile.close();
        return null;
    }

    private boolean entryMatches(String zipEntry, String currentEntry, boolean isPartialMatch) {
        if (isPartialMatch) {
            // Suffix match, for example "documentinfo.xml" matches "issue/documentinfo.xml".
            return currentEntry.endsWith(zipEntry);
        } else {
            return currentEntry.equals(zipEntry);
        }
    }

    private void writeZipEntryToStream(InputStream innerStream, OutputStream dest, byte[] buffer) throws IOException {

        BufferedInputStream is = null;

        try {
            is = new BufferedInputStream(innerStream, 16384);
            int currentByte;
            // currentByte holds the count of bytes read into the buffer, not a single byte value.
            while ((currentByte = is.read(buffer, 0, 16384)) != -1) {
                dest.write(buffer, 0, currentByte);
            }
        } finally {
            if (dest != null) {
                dest.flush();
                dest.close();
            }
            if (is != null) {
                is.close();
            }

        }

    }

    private class ZipEntryInfo {
        public ZipFile file;
        public ZipEntry entry;

        public ZipEntryInfo(ZipFile file, ZipEntry entry) {
            this.file = file;
            this.entry = entry;
        }
    }
}
