/*
 * Imports the chosen search results in the background. Each archive is unzipped, its metadata
 * reread, and a sideloaded entitlement, bookmark and library item created and saved, with the
 * cover saved in two sizes. Analytics, event and download-complete notices follow. Every item,
 * imported or not, is published as progress, and failed ones have their content deleted from the
 * provider. The outcome is one ImportResult in which SD_FULL_ERROR outranks GENERAL_ERROR. At the
 * end or on cancel, a broadcast lists the imported IDs if any item was processed.
 */
package com.mirivio.android.sideloading;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.bookmark.BookmarkBuilder;
import com.mirivio.android.content.bookmark.BookmarkType;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.helpers.BookHelper;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.external.BookDataContentHelper;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.tasks.KoboAsyncTask;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.ZAveUtil;
import com.mirivio.android.util.ZipHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class ImportSideLoadedItemsTask extends
    KoboAsyncTask<ImportSideLoadedItemsContext, ImportSearchResult<? extends Content>, ImportSearchResult<? extends Content>, ImportResult> {

    /**
     * Built from the package name when the class loads, so Application's context must be available
     * by then. Receivers get the imported IDs under the ContentIDs extra.
     */
    public static final String VOLUMES_IMPORTED_ACTION = Application.getContext().getPackageName() + ".volumesImportedAction";
    /**
     * Count of items published as progress, successful or not. It drives the progress bar and
     * decides whether broadcastEvent sends anything.
     */
    private int total;
    /**
     * IDs of content imported successfully, in import order, sent with the broadcast.
     */
    private final ArrayList<String> importedVolumeIDs = new ArrayList<String>();

    public ImportSideLoadedItemsTask(ImportSideLoadedItemsContext context) {
        super(context);
    }

    @Override
    protected ImportResult doBackgroundTask(ImportSearchResult<? extends Content>... params) {
        ImportResult importResult = ImportResult.SUCCESS;
        for (ImportSearchResult<? extends Content> result : params) {
            Content content = result.getContent();
            try {
                // A cancel breaks out of the try, so the finally still publishes this item.
                // Because the item is not loaded, its content is also deleted.
                if (isCancelled()) {
                    break;
                }

                // An IOException from the unzip is caught below and reported as SD_FULL_ERROR.
                unzipImportedVolume(result);
                ReadableEntitlement entitlement = BookHelper.createSideloadedEntitlement(content.getId());
                BookmarkType bookmarkType = BookmarkType.fromContentType(content.getType());

                // The bookmark is dated with the import time.
                long fromDate = DateUtil.getStandardDate();
                Bookmark bookmark = new BookmarkBuilder(entitlement.mId, bookmarkType).date(fromDate)
                        .build();
                LibraryItem<Content> libraryItem;

                if (content.getType() == ContentType.Magazine) {
                    Magazine magazine = (Magazine) content;

                    // A magazine without its own publication ID uses its content ID instead.
                    if (TextUtils.isEmpty(magazine.getPublicationID())) {
                        magazine.setPublicationID(magazine.getId());
                    }

                    ZAveUtil.getInstance().readZAveMetaData(magazine, null);
                    libraryItem = LibraryItem.createLibraryItem(magazine, entitlement, bookmark, null);
                }
                else {
                    EPubUtil ePubUtil = EPubUtil.getInstance();
                    Volume volume = (Volume) content;
                    EPubInfo ePubInfo = volume.getEPubInfo();
                    ePubInfo.setEPubItems(null);
                    ePubUtil.setEPubType(volume);
                    // The image ID is cleared before the reread. Whatever ID stands when
                    // trySaveCoverImage runs is then used as the path of a temp cover file.
                    volume.setImageId(null);                    
                    ePubUtil.readEPubMetaData(volume, ".opf", true);
                    ePubUtil.updateImagesOnlyStatus(volume);
                    
                    // A navigation document takes precedence over an NCX, so only one of the
                    // .xhtml and .ncx reads happens. With a navigation document, the type becomes
                    // EPUB3 unless isFLEPubOrComic holds.
                    if (ePubInfo.getNavigationDocumentPath() != null) {
                        ePubUtil.readEPubMetaData(volume, ".xhtml", true);
                        if (!ePubInfo.isFLEPubOrComic()) {
                            ePubInfo.setType(EPubInfo.Type.EPUB3);
                        }
                    }
                    else if (ePubInfo.getNCXPath() != null) {
                        ePubUtil.readEPubMetaData(volume, ".ncx", true);
                    }
                    
                    if (volume.needsKoboHtmlInjection()) {
                        ePubUtil.injectHTML(volume);
                    }
                    
                    ePubUtil.populateObfuscatedFonts(volume);
                    libraryItem = LibraryItem.createLibraryItem(volume, entitlement, bookmark, null);
                }

                // Cover saving cannot fail the import; on failure the image ID just becomes null.
                trySaveCoverImage(result);
                libraryItem.setReadingStatus(ReadingStatus.ReadyToRead);
                BookHelper.saveLibraryItem(libraryItem, entitlement, ReadingStatus.ReadyToRead);
                // The source file is deleted only after the library item is saved, and only when
                // the context asks for it.
                if (taskContext.deleteEPubsAfterImport) {
                    FileUtil.INSTANCE.deleteFile(result.getPath());
                }

                // The result drops its content reference. The local content variable still serves
                // the steps below and the finally block.
                result.setContent(null);
                JsonArray chapterNames = new JsonArray();
                if (content.getType() == ContentType.Volume) {
                    // Only volumes send chapter names, and at most 100 of them. Names are added
                    // for index 0 to 99, and the check breaks once index reaches 100.
                    int index = 0;
                    for (EPubItem chapter : ((Volume)content).getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItems()) {
                        if (index++ > 99) {
                            break;
                        }

                        File f = new File(chapter.getFullPath());
                        JsonElement chapterName = new JsonPrimitive(f.getName());
                        chapterNames.add(chapterName);
                    }
                }
                // The extension is taken from the source path, e.g. epub for /sd/book.epub. The
                // path string is still usable after the file is deleted.
                Analytics.trackSideloadedContent(content.getSideLoadedUniqueID(), result.getTitle(), result.getAuthor(), FilenameUtils.getExtension(result.getPath()), chapterNames.toString());
                EventEngineHelper.INSTANCE.fireSideloadBookEvent(content);

                BookDataContentHelper.notifyBookAddedToList(libraryItem, false);
                DownloadManager.getInstance().markAsDownloadComplete(content.getId());
                
                // Set only after every step succeeded; the finally block relies on it to decide
                // whether to delete the content.
                result.setLoaded(true);
                importedVolumeIDs.add(content.getId());

            } catch (FileNotFoundException e) {
                Log.e("ImportSideLoadedItemsTask", "Failed importing volume: " + content.getTitle(), e);
                if (importResult == ImportResult.SUCCESS) {
                    importResult = ImportResult.GENERAL_ERROR;
                }
            }
            catch (IOException e) {
                Log.e("ImportSideLoadedItemsTask", "Failed importing volume: " + content.getTitle(), e);
                importResult = ImportResult.SD_FULL_ERROR;
            }
            catch (Exception e) {
                Log.e("ImportSideLoadedItemsTask", "Failed importing volume: " + content.getTitle(), e);
                if (importResult == ImportResult.SUCCESS) {
                    importResult = ImportResult.GENERAL_ERROR;
                }
            } finally {
                // Every item is published, including failed and cancelled ones, so total counts
                // processed items rather than imported ones.
                publishProgress(result);
                if (!result.isLoaded()) {
                    SaxLiveContentProvider.getInstance().deleteContent(content);
                }
            }
        }

        // Temporary images are cleaned up only when every item imported; after any failure they
        // are kept.
        if (importResult == ImportResult.SUCCESS) {
            ImageHelper.INSTANCE.cleanupTempImages(false);
        }
        taskContext.progressHandler.dismiss();

        return importResult;
    }

    @Override
    protected void onProgressUpdate(ImportSearchResult<? extends Content>... values) {
        super.onProgressUpdate(values);
        // Each publishProgress call carries a single result, so total advances by one per item.
        ++total;
        taskContext.progressHandler.setProgress(total);
        taskContext.loadingActivity.onItemImported(values);
        CurrentReadHelper.getInstance().onMostRecentlyTouchedVolumesChanged();
    }

    private void unzipImportedVolume(ImportSearchResult<? extends Content> result) throws IOException {
        // Unzips the source archive into the folder that getEPubSavePath gives for this content
        // ID, creating the folder first.
        String path = EPubUtil.getInstance().getEPubSavePath(result.getContentId(), 3);
        File folder = new File(path);
        folder.mkdirs();
        ZipHelper.INSTANCE.unzip(result.getPath(), path);
    }

    private void trySaveCoverImage(ImportSearchResult<? extends Content> result) {
        // The content's image ID is treated as the path of a temp cover file; nothing happens when
        // it is null.
        String tempImageID = result.getContent().getImageId();
        if (tempImageID != null) {
            String imageID = saveCoverImage(result.getContent(), tempImageID);
            result.getContent().setImageId(imageID);
            result.setImageId(imageID);
        }
    }

    /**
     * Saves the cover twice from the same temp file under one generated ID. The first save is a
     * Cover sized against the default cover image, the second a TabOrTOC sized against the default
     * tab image. The ID is returned only when both saves succeed, and null otherwise.
     */
    private String saveCoverImage(Content content, String tempCoverImagePath) {
        String coverImageID = null;
        File tempCoverImage = new File(tempCoverImagePath);
        if (tempCoverImage.exists() && tempCoverImage.canRead()) {
            coverImageID = content.generateImageIdForVolume();
            Bitmap defaultImage = Cache.getDefaultCoverImage(Application.getContext());
            boolean success = saveCoverImage(tempCoverImage, defaultImage, ImageType.Cover, coverImageID);
            if (!success) {
                coverImageID = null;
            } else {
                defaultImage = Cache.getDefaultTabImage(Application.getContext());
                success = saveCoverImage(tempCoverImage, defaultImage, ImageType.TabOrTOC,
                        coverImageID);

                if (!success) {
                    coverImageID = null;
                }
            }
        }

        return coverImageID;
    }

    /**
     * Makes three passes over fresh streams: read the dimensions, compute a scale factor for the
     * size that fits screenImage, then decode at that scale. Returns false if decoding yields no
     * bitmap or any exception occurs. The bitmap is recycled after its bytes are saved.
     */
    private boolean saveCoverImage(File tempCoverImage, Bitmap screenImage, ImageType imageType, String imageID) {

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(tempCoverImage);
            int[] dimensions = ImageHelper.INSTANCE.getImageDimensions(stream);
            stream.close();

            int[] scaledDimensions = ImageHelper.INSTANCE.getScaledDimensions(screenImage.getWidth(),
                    screenImage.getHeight(), dimensions[0], dimensions[1]);

            stream = new FileInputStream(tempCoverImage);
            int scale = ImageHelper.INSTANCE.getImageScaling(stream, scaledDimensions[0], scaledDimensions[1]);
            stream.close();

            stream = new FileInputStream(tempCoverImage);
            Bitmap coverImage = ImageHelper.INSTANCE.resizeImage(stream, scale);
            stream.close();

            if (coverImage != null) {
                ImageConfig imageConfig = new ImageConfig(imageID, imageType);
                String imageSavePath = ImageHelper.INSTANCE.getImageSavePath(imageConfig);
                SaxLiveContentProvider.getInstance().saveImage(imageSavePath, ImageHelper.INSTANCE.getBytes(coverImage));
                coverImage.recycle();
            } else {
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e(getClass().getName(), "Cannot save cover image: " + tempCoverImage.getAbsolutePath(), e);
        } finally {
            // Covers a stream still open after an exception in one of the passes.
            FileUtil.INSTANCE.closeStream(stream);
        }

        return false;
    }

    @Override
    protected void onPostExecute(ImportResult result) {
        // The broadcast goes out before the activity is told the result.
        broadcastEvent();
        taskContext.loadingActivity.onImportFinished(result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled run still broadcasts, so items imported before the cancel are announced when
        // total is above zero.
        broadcastEvent();
    }

    private void broadcastEvent() {
        // total also counts failed items, so the broadcast can carry an empty ID list when none
        // succeeded.
        if (total > 0) {
            Intent volumesImportedEvent = new Intent(VOLUMES_IMPORTED_ACTION);
            volumesImportedEvent.putExtra("ContentIDs", importedVolumeIDs);
            taskContext.loadingActivity.sendBroadcast(volumesImportedEvent);
        }
    }
}
