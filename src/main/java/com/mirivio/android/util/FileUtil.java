/*
 * Collects storage helpers behind one shared instance: free-space checks through StatFs, reading
 * streams, files, zip entries and assets into strings or byte arrays, and writing strings, streams
 * and bitmaps to disk. Copying, moving and deleting work on whole trees by recursion. Discarding
 * is done in two steps: markForDeletion renames an item with a temp marker added to its name, and
 * DeleteTempItemsTask later runs deleteTempItems on the parent directories to remove anything
 * whose name holds that marker. Diagnostic helpers build an indented listing of the old and
 * current root directories and log file contents line by line.
 */
package com.mirivio.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;

import com.garridex.readerlibrary.tasks.BaseAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.KoboException;
import com.mirivio.android.reading.EPubParsingException;
import com.mirivio.android.storage.StoragePrefs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FileUtil {

    /**
     * Shared instance that the helpers below call each other through, so the class is used as a
     * singleton.
     */
    public static FileUtil INSTANCE = new FileUtil();

    private FileUtil() {}

    public boolean isAvailableInternalMemoryBytesTooLow() {
        // Threshold is 262144 bytes, which is 256 KiB.
        return INSTANCE.getAvailableInternalMemoryBytes() < 262144L;
    }

    public long getAvailableInternalMemoryBytes() {
        String dataDir = Environment.getDataDirectory().getPath();
        long available = getAvailableMemoryBytes(dataDir);

        return available;
    }

    public long getAvailableMemoryBytes(String dir) {
        long available;

        try {
            StatFs stat = new StatFs(dir);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free space is block size times available blocks, so 4096-byte blocks with 1000 free
            // give 4096000 bytes.
            available = blockSize * availableBlocks;
        } catch (Exception e) {
            Log.e(getClass().getName(), "error getting available memory for: " + dir, e);
            // A failed query reports unlimited space, so hasFreeSpaceToDownload then returns true
            // and the low-memory check returns false instead of blocking the user.
            available = Long.MAX_VALUE;
        }

        return available;
    }

    private long getMinFreeSpaceAllowed() {
        if (StoragePrefs.getInstance().useInternalStorage()) {
            return 52428800L; // 50 MB
        } else {
            return 0; // no minimum free space on external storage
        }
    }

    public boolean hasFreeSpaceToDownload(long downloadSize, String targetBookFilePath) {
        long freeSpace = INSTANCE.getAvailableMemoryBytes(targetBookFilePath);
        long minFreeSpaceAllowed = INSTANCE.getMinFreeSpaceAllowed();
        // With internal storage, 100 MB free and a 60 MB download leave 40 MB, which is below the
        // 50 MB minimum, so this returns false. On external storage the minimum is 0, so any
        // download that fits is allowed.
        return (freeSpace - downloadSize) >= minFreeSpaceAllowed;
    }

    public boolean isStorageAvailable() {
        // Internal storage counts as available without checking any mount state; external storage
        // must be in the mounted state.
        return StoragePrefs.getInstance().useInternalStorage() || INSTANCE.isExternalStorageAvailable();
    }

    /**
     * Returns the size of the given file or zero if the file does not exist or is not a file.
     */
    public long getFileSize(String path) {
        long size = 0;
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            size = file.length();
        }
        return size;
    }

    public boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    public boolean isExternalStorageMissing() {
        return Environment.MEDIA_REMOVED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the bytes as text using the platform default charset; the size argument only presizes
     * the builder.
     */
    public StringBuilder readBytesIntoStringBuilder(byte[] data, int approximateByteArraySize) throws IOException {
        InputStream is = new ByteArrayInputStream(data);
        return readStreamIntoStringBuilder(is, approximateByteArraySize);
    }

    public StringBuilder readFileIntoStringBuilder(File file, int approximateFileSize) throws IOException {
        // The stream is closed by readStreamIntoStringBuilder once it reaches the end of the data.
        InputStream is = new FileInputStream(file);
        return readStreamIntoStringBuilder(is, approximateFileSize);
    }

    public byte[] readFileToByteArray(File file) {
        InputStream in = null;
        byte[] buf = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized from file.length() cast to int.
            buf = new byte[(int)file.length()];
        } catch (FileNotFoundException e) {
            Log.e(getClass().getName(),"Could not find file", e);
        }
        
        if (in == null) {
            // A missing file is logged and then reported as an unchecked parsing exception, so
            // callers get no null back.
            throw new EPubParsingException("Could not get input stream.");
        } else {
            try {
                in.read(buf);
            } catch (Exception e) {
                Log.e(getClass().getName(), "Error reading data", e);
                throw new EPubParsingException("Could not read file");
            }
            finally {
                try {
                    in.close();
                } catch (IOException e) {
                    //Should not a problem
                }
                in = null;
            }
        }
        return buf;
        
    }
    
    public byte[] readZipEntryToByteArray(File fileInArchive, String entryUri) {
        try {
            return ZipHelper.INSTANCE.readZipEntry(fileInArchive, entryUri);
        } catch (IOException e) {
            Log.e(getClass().getName(), "Error reading data", e);
            // IO failures from the zip helper are logged and rethrown as the same unchecked
            // parsing exception used for plain files.
            throw new EPubParsingException("Could not read zipentry");
        }
    }
    
    public void writeStringToFile(File file, CharSequence data) throws IOException {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file), 8192);
            int offset = 0;
            int len = data.length();
            
            do {
                // Writer.append takes an end index, not a length, so count is the end of the next
                // slice of at most 262144 chars. For example, with 600000 chars the slices end at
                // 262144, 524288 and 600000. An empty sequence makes one append of nothing, which
                // still creates or truncates the file.
                int count = Math.min(262144 + offset, len);
                writer.append(data, offset, count);
                offset = count;
            } while ( offset < len );
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // A failed close is only logged, so the method returns normally.
                    Log.e(getClass().getName(), "Failed to close the writer for file: " + file.getName(), e);
                }
            }
        }
    }

    /**
     * The directory and file variants all route to deleteFromDisk, which handles both kinds, so
     * they differ only in name.
     */
    public boolean deleteDir(String path){
        return deleteFromDisk(path);
    }
    public boolean deleteDir(File file){ return deleteFromDisk(file); }

    public boolean deleteFile(String path){
        return deleteFromDisk(path);
    }

    public boolean deleteFile(File file){ return deleteFromDisk(file); }

    /**
     * Runs deleteTempItems on each distinct existing directory passed in; the path list makes sure
     * a parent shared by several discarded items is scanned only once.
     */
    public static class DeleteTempItemsTask extends BaseAsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground( final File... params ) {
            List<String> scannedDirs = new ArrayList<String>();
            for (File dir : params) {
                if (dir != null && dir.exists() && dir.isDirectory() && !scannedDirs.contains(dir.getPath())) {
                    scannedDirs.add(dir.getPath());
                    INSTANCE.deleteTempItems(dir);
                }
            }
            return null;
        }
    }

    /**
     * Renames the file to indicate it has been discarded and then deletes it asynchronously.
     *
     * @param item The file to discard.
     * @return If the file has been successfully renamed and ready for asynchronous deletion.
     */
    public boolean renameAndDeleteAsync(File item) {
        List<File> items = new ArrayList<File>();
        items.add(item);
        return renameAndDeleteAsync(items);
    }

    /**
     * Renames each file in the list to indicate it has been discarded and then asynchronously deletes the
     * renamed items from their parent directories.
     *
     * @param items The files to discard.
     * @return If all of the files have been successfully renamed and ready for asynchronous deletion.
     */
    public boolean renameAndDeleteAsync(List<File> items) {
        boolean result = true;
        List<File> roots = new ArrayList<File>();
        for( File item : items) {
            // mark for deletion
            if( !markForDeletion(item)) {
                result = false;
            }
            else {
                // Only the parent is queued, because the background task deletes marked entries
                // inside that directory rather than the renamed item itself.
                roots.add( item.getParentFile() );
            }
        }

        // The task is submitted even when nothing was renamed; an empty array just makes it do
        // nothing.
        new DeleteTempItemsTask().submit( roots.toArray( new File[roots.size()] ) );

        return result;
    }

    public boolean moveContents(File sourceDir, File destDir, boolean isOnSameMount) {
        if (!sourceDir.exists()) {
            return false;
        }

        if (isOnSameMount) {
            // On the same mount a single rename moves the whole tree. Otherwise the tree is copied
            // first and the source is removed only after the copy has fully succeeded.
            return sourceDir.renameTo(destDir);
        }

        boolean success = copyContents(sourceDir, destDir);

        if (success) {
            deleteFromDisk(sourceDir);
        }

        return success;
    }

    public boolean moveContentsSafely(File sourceDir, File destDir) {
        boolean success = false;
        // Merges a source directory into the destination entry by entry, so files already in
        // destDir survive. A child counts toward success only if its own recursive move succeeds.
        if (sourceDir.isDirectory() && (destDir.mkdirs() || destDir.isDirectory())) {
            File []files = sourceDir.listFiles();
            if (files != null) {
                success = true;
                for (File source : files) {
                    File currentDest = new File(destDir, source.getName());
                    success = moveContentsSafely(source, currentDest) && success;
                }
                if (success) {
                    deleteFromDisk(sourceDir);
                }
            }
        }

        if (!success) {
            // Fallbacks run when the merge failed or the source is a plain file: first a rename,
            // then copy-and-delete.
            success = moveContents(sourceDir, destDir, true);
        }

        if (!success) {
            success = moveContents(sourceDir, destDir, false);
        }

        return success;
    }

    public boolean copyContents(File source, File dest) {
        boolean status = false;
        if (!source.exists()) {
            Log.e(getClass().getName(),"File does not exist: " + source.getPath());
        } else if (source.isDirectory()) {
            if (!dest.exists()) {
                // The result of mkdirs is ignored; a destination that cannot be created shows up
                // as a failed file copy further down.
                dest.mkdirs();
            }
            File []files = source.listFiles();
            
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File currentSource = files[i];
                    File currentDest = new File(dest, currentSource.getName());
                    status = copyContents(currentSource, currentDest);
                    if (!status) {
                        // Stops at the first failed child and leaves whatever was already copied
                        // in place. An empty or unreadable directory still counts as success.
                        return false;
                    }
                }
            }
            status = true;
        } else {
            status = copyFile(source, dest);
        }
        return status;
    }

    public boolean copyFile(File source, File dest) {
        boolean status = false;
        FileInputStream in = null;
        
        try {
            in = new FileInputStream(source);
            status = saveStream(in, dest);
        } catch (IOException e) {
            Log.e(getClass().getName(),String.format("Unable to open file %s",source.getPath()) , e);
        } finally {
            // The input stream is closed here because saveStream leaves closing its input to the
            // caller.
            closeStream(in);
        }
        
        return status;
    }

    public boolean saveStream(InputStream in, File destination){

        if (destination.exists()) {
            // Any existing destination is removed first, so a shorter new content never leaves
            // stale trailing bytes.
            destination.delete();
        }
        
        boolean status = false;
        File parentFolder = destination.getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        
        BufferedOutputStream out = null;
        
        try {
            out = new BufferedOutputStream(new FileOutputStream(destination),
                                           8192);


            byte[] bytes = new byte[8192];
            int numBytes = -1;
            // Copies in 8192-byte chunks until read reports end of stream with -1.
            do {
                numBytes = in.read(bytes);
                if ( numBytes != -1 ) {
                    out.write(bytes, 0, numBytes);
                }
            } while ( numBytes != -1 );
            status = true;

        } catch (IOException e) {
            Log.e(getClass().getName(),String.format("Unable to save stream to %s",destination.getPath()) , e);
        } finally {
            // Closing the buffered stream also flushes its last partial buffer to the file.
            closeStream(out);
        }
        
        return status;
    }
    
    /**
     * These close helpers accept null and only log failures, so they can be called from finally
     * blocks without extra checks.
     */
    public void closeStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(getClass().getName(),"Unable to close InputStream", e);
            }
        }
    }
    
    public void closeStream(Reader in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.e(getClass().getName(),"Unable to close Reader", e);
            }
        }
    }
    
    public void closeStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.e(getClass().getName(),"Unable to close OutputStream", e);
            }
        }
    }
    
    public File copyAssetToFile(File baseDirectory, String assetFileName) {
        // Requires the Application context to be set up before this is called.
        AssetManager assetManager = Application.getContext().getResources().getAssets();
        InputStream in = null;
        
        try {
            
            in = assetManager.open(assetFileName);
            
            File destinationFile = new File(baseDirectory, assetFileName);
            if (destinationFile.exists()) {
                // if it already exist, delete it and start from a clean empty file
                destinationFile.delete();
            }
            File parentFile = destinationFile.getParentFile();
            if (parentFile != null) {
                // if the destination file needs a parent folder to exist, create it
                parentFile.mkdirs();
            }
            destinationFile.createNewFile();
            
            // Returns null on any failure, including a missing asset, since the catch below also
            // ends in the final null return.
            if (!saveStream(in, destinationFile)) {
                return null;
            }
            
            return destinationFile;
        } catch (Exception e) {
            Log.e(getClass().getName(), "cannot copy asset resource: " + assetFileName, e);
        } finally {
            closeStream(in);
        }
        return null;
    }
    
    public String loadAssetFileAsString(String assetFileName, int approximateAssetSize) {
        AssetManager assetManager = Application.getContext().getResources().getAssets();
        InputStream in = null;

        try {
            in = assetManager.open(assetFileName);

            StringBuilder assetStringBuilder = readStreamIntoStringBuilder(in, approximateAssetSize);
            return assetStringBuilder.toString();

        } catch (Exception e) {
            // Any failure, such as a missing asset, is wrapped in the app's unchecked exception
            // together with the asset name.
            throw new KoboException("Problem while loading " + assetFileName, e);
        } finally {
            closeStream(in);
        }
    }

    public StringBuilder readStreamIntoStringBuilder(InputStream in, int approximateDataSize) throws IOException {
        // The size only sets the starting capacity; a negative value would make the StringBuilder
        // constructor throw.
        StringBuilder buf = new StringBuilder(approximateDataSize);
        BufferedReader reader = null;
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            // Closing this reader also closes the stream that was passed in.
            reader = new BufferedReader(new InputStreamReader(in), 8192);
            char[] array = new char[8192];
            int read;
            do {
                read = reader.read(array);
                if ( read != -1 ) {
                    buf.append(array, 0, read);
                }
            } while ( read != -1 );

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(getClass().getName(), "Failed to close the reader", e);
                }
            }
        }
        return buf;
    }
    
    private boolean deleteFromDisk(String path) {
        return path != null ? deleteFromDisk(new File(path)) : false;
    }
    
    private boolean deleteFromDisk(File file) {
        if (file.isDirectory()) {
            boolean success = deleteContents(file);
            // Deletes depth-first, because a directory can only be removed once it is empty. If
            // any child fails, the directory itself is kept.
            return success && file.delete();
        } else {
            return file.delete();
        }
    }

    public boolean deleteContents(File fileOrDirectory) {
        // Returns false for a plain file and true for an empty directory.
        boolean status = false;
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                status = deleteFromDisk(new File(fileOrDirectory, children[i]));
                if (!status) {
                    return false;
                }
            }
            status = true;
        }
        return status;
    }

    public boolean markForDeletion(File bookDir) {
        if (bookDir.exists()) {
            // Tries up to 10 random suffixes between 0 and 99999, so a clash with an earlier
            // marked copy of the same item only costs a retry.
            Random random = new Random();
            boolean renameSuccess = false;
            for (int i = 0; i < 10; i++) {
                String newFileName = bookDir.getAbsolutePath() + "-kepub-temp" + random.nextInt(100000);
                renameSuccess = bookDir.renameTo(new File(newFileName));
                if (renameSuccess) {
                    break;
                }
            }
            if (!renameSuccess) {
                Log.e("FileUtil", "Cannot rename folder/file for deletion");
            } else {
                // A missing item or 10 failed renames both give false, and callers then skip
                // queueing its parent.
                return true;
            }
        }
        return false;
    }

    public String getDirStructure() {
        StringBuilder buf = new StringBuilder();

        buf.append("\n\n");
        buf.append("File directories:");
        buf.append("\n");

        // add old directory
        String previousLocation = getPreviousRootPath(Application.getContext());
        File previousLocFolder = new File(previousLocation);
        // Lists the root path that the current storage preference implies, followed by the root
        // directory actually in use.
        listFiles(previousLocFolder, buf, 0);

        buf.append("\n\n");

        // add new directory
        File rootDirFile = new File(Application.ROOT_DIR);
        listFiles(rootDirFile, buf, 0);

        return buf.toString();
    }

    private void listFiles(File f, StringBuilder buf, int level) {

        StringBuilder tabsBuf = new StringBuilder(level);
        for (int i = 0; i < level; i++) {
            // Indentation is one tab per level, with a plus sign before the last tab, so level 2
            // gives tab, plus, tab. Level 0 prints the absolute path, and deeper levels print only
            // the name, with a slash in front for directories.
            if (i == (level-1)) {
                tabsBuf.append("+");
            }
            tabsBuf.append("\t");
        }
        String tabs = tabsBuf.toString();

        if (f.exists()) {
            buf.append(tabs);
            if (level == 0) {
                buf.append(f.getAbsolutePath());
            } else {
                if (f.isDirectory()) {
                    buf.append("/");
                }
                buf.append(f.getName());
            }
            buf.append("\n");
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        listFiles(file, buf, level + 1);
                    }
                }
            }
        } else {
            buf.append(tabs)
                    .append(level == 0 ? f.getAbsolutePath() : f.getName())
                    .append(" does not exist.")
                    .append("\n");
        }
    }

    /**
     * Deletes the items in the given root dir that were marked for deletion.
     *
     */
    public void deleteTempItems( File root ) {
        try {
            // Matches any entry whose name contains the marker that markForDeletion adds.
            File[] fileList = root.listFiles( (dir, filename) -> filename.contains( "-kepub-temp" ));
            if ( fileList != null ) {
                for( File file : fileList ) {
                    try {
                        // Each deletion is wrapped on its own, so an exception on one item does
                        // not stop the rest. A false return from deleteFromDisk is still logged as
                        // deleted.
                        INSTANCE.deleteFromDisk( file );
                        Log.d("FileUtil","deleted temp item: " + file);
                    } catch( Exception e ) {
                        Log.d("FileUtil","Failed to delete temp item: " + file, e );
                    }
                }
            }
        } catch( Exception e ) {
            Log.d("FileUtil","Failed to delete temp items in the dir: " + root, e );
        }
    }

    public void logFile(String tag, File inputFile) {
        try {
            InputStream istr = new FileInputStream(inputFile);
            // logStream closes the stream when it is done.
            logStream(tag, istr);
        } catch (FileNotFoundException e) {
            Log.e("FileUtil", "Could not open file for logging", e);
        }
    }
    
    public void logStream(String tag, InputStream istr) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(istr));
        try {
            String line = null;
            while((line = reader.readLine() )!= null) {
                // Each line goes to Helper.logLongText.
                Helper.logLongText(tag, line);
            }
        } catch (IOException e) {
            Log.e(tag, "", e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                Log.e(tag, "", e);
            }
        }
    }


    public long getSize(File file) {
        long size = 0;
        // Anything that is not a plain file is summed recursively; a missing path gets null from
        // listFiles and so counts as 0.
        if (file.isFile()) {
            size = file.length();
        }
        else {
            File []files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    size += getSize(f);
                }
            }
        }
        return size;
    }

    public String getExtensionType(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        int slashIndex = fileName.lastIndexOf('/');
        // The dot must come after the last slash and not at index 0. "Book.EPUB" gives "epub",
        // while "dir.v2/file" and ".hidden" give an empty string.
        if (dotIndex > 0 && dotIndex > slashIndex) {
            return fileName.substring(dotIndex + 1).toLowerCase();
        } else {
            return "";
        }
    }

    public File saveTempBitmap(String pathToCreate, String fileName, Bitmap bitmap) {
        File result = null;
        OutputStream fOut = null;
        try {
            File pathFile = new File(pathToCreate);                               // Create the path
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            // createTempFile adds a generated part between the name and ".png", so repeated calls
            // do not overwrite each other.
            result = File.createTempFile(fileName, ".png", pathFile);
            fOut = new FileOutputStream(result);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // Returns null after an IO failure, even if the temp file was already created.
            result = null;
        }
        finally {
            if (fOut != null) {
                try {
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    public void cleanTempFiles(){
        ReportProblemHelper.cleanTempFiles();
    }

    public File uniqueFile(File parentDir, String name, String extension) {
        File testFile = new File(parentDir, name + "."  + extension);
        if (!testFile.exists()) {
            return testFile;
        }
        int i = 0;
        do {
            i ++;
            // Tries name-1, name-2 and so on, so with "a.txt" and "a-1.txt" present the result is
            // "a-2.txt". Nothing is created, so another writer can take the name before the caller
            // does.
            testFile = new File(parentDir, name + "-" + i + "." + extension);
        } while (testFile.exists());
        return testFile;
    }

    public String getPreviousRootPath(Context applicationContext) {
        // Builds the root from the storage preference: the app files directory when internal
        // storage is used, otherwise the external storage directory.
        return StoragePrefs.getInstance().useInternalStorage()
                ? applicationContext.getFilesDir() + File.separator + Application.KOBO_DIR
                : Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Application.KOBO_DIR;
    }
}
