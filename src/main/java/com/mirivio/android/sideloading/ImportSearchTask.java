/*
 * Walks each external storage directory in the background for .epub and .zave files. It reads each
 * file's metadata and cover into sideloaded content and publishes it as an ImportSearchResult. The
 * walk steps into a directory's first child. After a file or an empty or unreadable directory, it
 * jumps to the next sibling of the nearest ancestor that has one, never above the storage root. On
 * the UI side, results go into the context's list adapter. Cancelling sets a flag that the walk
 * and both collectors poll.
 */
package com.mirivio.android.sideloading;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Volume;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.tasks.KoboAsyncTask;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.ZAveUtil;
import com.mirivio.android.util.ZipHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipException;

public class ImportSearchTask extends
        KoboAsyncTask<ImportSearchContext, Void, ImportSearchResult<? extends Content>, Void> {

    private static final String TAG = ImportSearchTask.class.getName();

    /**
     * Accepts every directory plus .epub and .zave files. It is used both for listing children and
     * for finding siblings, so both listings see the same entries.
     */
    private FileFilter searchFilter;
    /**
     * Unique IDs of content already sideloaded, read once when the background work starts. A found
     * item whose ID is in it is marked as loaded.
     */
    private List<String> sideLoadedUniqueIDs;
    /**
     * Makes onStartLoadingContent fire only for the first batch of results.
     */
    private boolean startedLoading;
    /**
     * The task's own cancel flag. cancelSearch sets it, and the walk, both collectors and
     * onProgressUpdate check it.
     */
    private boolean isCancelled;
    /**
     * Holds the file names, not paths, of published items, so a second file with the same name
     * anywhere on any card is skipped. A name is added only after its metadata was read, so a file
     * that failed does not block another file with that name.
     */
    private Set<String> filesFound;

    public ImportSearchTask(ImportSearchContext context) {
        super(context);
        searchFilter = new ContentFilter();
        startedLoading = false;
        isCancelled = false;
        filesFound = new HashSet<String>(); //Used to keep track of files that have already been parsed
    }

    @Override
    protected Void doBackgroundTask(Void... params) {

        sideLoadedUniqueIDs = SaxLiveContentProvider.getInstance().getSideLoadedUniqueIDs();
        
        // Each storage directory is walked separately, with itself as the root that bounds the
        // walk.
        ArrayList<File> sdCards = DeviceFactory.INSTANCE.getExternalStorageDirectories();
        for (File sdCard : sdCards) {
            depthFirstSearch(sdCard);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(ImportSearchResult<? extends Content>... results) {
        // Results still queued after cancellation are not shown; their temporary content is
        // cleaned up instead.
        if (isCancelled) {
            for (ImportSearchResult<? extends Content> result : results) {
                EPubUtil.getInstance().cleanupTempVolume(result.getContent());
            }
            return;
        }

        ImportSearchContext context = taskContext;
        if (!startedLoading) {
            context.sideLoadingActivity.onStartLoadingContent();
            startedLoading = true;
        }

        for (ImportSearchResult<? extends Content> result : results) {
            context.listAdapter.add(result);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        taskContext.sideLoadingActivity.onFinishLoadingContent();
    }

    /**
     * Calls cancel(true) and also sets isCancelled, because the walk and collectors poll that
     * field. The activity is told loading finished at once, without waiting for the background
     * work to stop.
     */
    public void cancelSearch() {
        cancel(true);
        isCancelled = true;
        taskContext.sideLoadingActivity.onFinishLoadingContent();
    }

    /**
     * Iterative pre-order walk with no stack: current is the next entry to visit, and null means
     * the tree under root is exhausted.
     */
    private void depthFirstSearch(File root) {

        boolean done = false;
        File current = root;

        while (!done) {
            if (isCancelled) {
                break;
            }

            // Null comes from getFirstAncestralSibling when no later entry remains. A path that no
            // longer exists also ends this walk rather than moving on to a sibling.
            if (current == null || !current.exists()) {
                done = true;
                continue;
            }

            // An unreadable entry is skipped with everything under it. For an unreadable root,
            // getFirstAncestralSibling returns null at once and the walk ends.
            if (!current.canRead()) {
                current = getFirstAncestralSibling(current, root, searchFilter);
                continue;
            }

            if (current.isDirectory()) {

                // listFiles returns null on an I/O error and gives no guaranteed order. The order
                // seen here has to match the relisting in getFirstAncestralSibling for the sibling
                // step to continue from the right place.
                File[] children = current.listFiles(searchFilter);

                if (children == null || children.length <= 0) {
                    current = getFirstAncestralSibling(current, root, searchFilter);
                } else {
                    current = children[0];
                }
            } else if (current.isFile()) {
                // The filter lets only .epub and .zave files through, so anything not ending in
                // .epub is handled as a .zave file.
                if (current.getName().toLowerCase(Locale.getDefault()).endsWith(".epub")) {
                    collectEPubInfo(current);
                } else {
                    collectZAveInfo(current);
                }

                current = getFirstAncestralSibling(current, root, searchFilter);
            }
        }
    }

    /**
     * Example with root /sd: from /sd/a/b.epub, if b.epub is last in /sd/a's listing, the loop
     * moves up to /sd/a and returns the entry after it in /sd's listing, say /sd/c. If a was last
     * too, current becomes /sd, which equals root, and null is returned.
     */
    private File getFirstAncestralSibling(final File file, final File root, FileFilter searchFilter) {

        File current = file;
        File parent = current.getParentFile();
        // Stops on reaching root so the walk never leaves it. A null parent means the top of the
        // filesystem was reached.
        while (parent != null && !current.equals(root)) {

            File[] siblings = parent.listFiles(searchFilter);
            if (siblings != null) {
                for (int i = 0; i < siblings.length; ++i) {
                    if (siblings[i].equals(current)) {
                        if (i + 1 < siblings.length) {
                            return siblings[i + 1];
                        }

                        // Either current was the last entry or it is missing from the listing; in
                        // both cases the search moves one level up.
                        break;
                    }
                }
            }

            current = parent;
            parent = current.getParentFile();
        }

        return null;
    }

    private void collectZAveInfo(File zAve) {
        // Skipped once cancelled, or when a file with this name was already published.
        if (!isCancelled && !filesFound.contains(zAve.getName())){
            Magazine magazine = EPubUtil.getInstance().generateSideloadedContent(Magazine.class);
            String zAvePath = zAve.getAbsolutePath();

            // After a successful read, the image ID holds the cover's path inside the archive. It
            // is cleared and replaced by the saved temp image's ID, or left null when there is no
            // cover or it cannot be saved.
            boolean success = ZAveUtil.getInstance().readZAveMetaData(magazine, zAvePath);
            if (success) {
                String coverPath = magazine.getImageId();
                magazine.setImageId(null);
                if(!TextUtils.isEmpty(coverPath)) {
                    String coverImageID = getCoverImage(magazine, zAvePath, coverPath);
                    magazine.setImageId(coverImageID);
                }

                ImportSearchResult<Magazine> result = new ImportSearchResult<Magazine>(magazine, zAvePath);
                // Items that were already imported are still published, but flagged as loaded.
                boolean loaded = sideLoadedUniqueIDs.contains(magazine.getSideLoadedUniqueID());
                result.setLoaded(loaded);
                filesFound.add(zAve.getName());
                publishProgress(result);
            } else {
                Log.e(TAG, "Error reading zave metadata, file: " + zAve);
                // The generated content is released on failure, and nothing is published for this
                // file.
                EPubUtil.getInstance().cleanupTempVolume(magazine);
            }
        }
    }

    private void collectEPubInfo(File epub) {
        if (!isCancelled && !filesFound.contains(epub.getName())) {
            Volume volume = EPubUtil.getInstance().generateSideloadedContent(Volume.class);
            String volumePath = epub.getAbsolutePath();

            try {
                // Throws on an unreadable archive or metadata; the catch below logs the error and
                // releases the temp volume. The item list read here is cleared right after, and
                // the import task reads it again.
                EPubUtil.getInstance().readEPubMetaData(volume, ".opf", volumePath);
                volume.getEPubInfo().setEPubItems(null);
                // As with magazines, the image ID here is the cover's path inside the archive
                // until it is replaced.
                if (volume.getImageId() != null) {
                    String coverPath = volume.getImageId();
                    volume.setImageId(null);
                    String coverImageID = getCoverImage(volume, volumePath, coverPath);
                    volume.setImageId(coverImageID);
                }

                ImportSearchResult<Volume> result = new ImportSearchResult<Volume>(volume, volumePath);
                boolean loaded = sideLoadedUniqueIDs.contains(volume.getSideLoadedUniqueID());
                result.setLoaded(loaded);
                filesFound.add(epub.getName());
                publishProgress(result);
            } catch (Exception e) {
                Log.e(TAG, "Error reading epub metadata, file: " + epub, e);
                EPubUtil.getInstance().cleanupTempVolume(volume);
            }
        }
    }

    /**
     * Returns the ID of a cover scaled to fit the default tab image and saved to the temp image
     * path as TabOrTOC. It returns null if the entry is missing, an I/O error occurs or the
     * resized bitmap is empty. The entry is opened three times, for measuring, for the scale
     * factor and for decoding, and each pass reads its own stream.
     */
    private String getCoverImage(Content content, String contentPath, String coverImageRelativeZipPath) {
        InputStream inputStream = null;
        String coverImageId = null;
        try {
            inputStream = ZipHelper.INSTANCE.getInputStream(contentPath, coverImageRelativeZipPath, false);
            if (inputStream != null) {
                Bitmap defaultTabImage = Cache.getDefaultTabImage(Application.getContext());
                int[] dimensions = ImageHelper.INSTANCE.getImageDimensions(inputStream);
                inputStream.close();

                // The target size comes from the default tab image's width and height together
                // with the cover's own dimensions.
                int[] scaledDimensions = ImageHelper.INSTANCE.getScaledDimensions(defaultTabImage.getWidth(),
                        defaultTabImage.getHeight(), dimensions[0], dimensions[1]);

                inputStream = ZipHelper.INSTANCE.getInputStream(contentPath, coverImageRelativeZipPath, false);
                if (inputStream != null) {
                    int scale = ImageHelper.INSTANCE.getImageScaling(inputStream, scaledDimensions[0], scaledDimensions[1]);
                    inputStream.close();

                    inputStream = ZipHelper.INSTANCE.getInputStream(contentPath, coverImageRelativeZipPath, false);
                    if (inputStream != null) {
                        Bitmap coverImage = ImageHelper.INSTANCE.resizeImage(inputStream, scale);
                        inputStream.close();
                        if (coverImage != null && coverImage.getHeight() > 0 && coverImage.getWidth() > 0) {
                            String imageId = content.generateImageIdForVolume();
                            byte[] image = ImageHelper.INSTANCE.getBytes(coverImage);
                            SaxLiveContentProvider.getInstance().saveImage(ImageHelper.INSTANCE.getTempImageSavePath(new ImageConfig(imageId,
                                    ImageType.TabOrTOC)), image);
                            coverImageId = imageId;
                        }
                    }
                }
            }
        } catch (ZipException e) {
            Log.e(TAG, "Finding cover image failed", e);
        } catch (IOException e) {
            Log.e(TAG, "Reading cover image failed", e);
        } finally {
            // Closes a stream left open when an exception was thrown between opening and closing
            // it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    //unable to close stream
                }
            }
        }
        return coverImageId;
    }

    private class ContentFilter implements FileFilter {

        @Override
        public boolean accept(File file) {
            // toLowerCase() uses the default locale, matching the extension check in
            // depthFirstSearch.
            String filename = file.getName().toLowerCase();

            return (file.isDirectory()
                    || (file.isFile()
                    && (filename.endsWith(".epub") || filename.endsWith(".zave"))));
        }

    }
}
