/*
 * Gives the app a single access point for content stored on the device and fetched live: catalogue
 * rows, cover images, downloaded EPUB files, highlights, dogears, spine items and a few device
 * settings. Almost every method forwards to the one ContentDbProvider held in `database`. Some
 * methods combine that database with files under the Application directories, with the memory
 * image Cache, and with network calls through LiveContentRepository and OneStore. Callers reach
 * the class through getInstance(), which builds the single instance lazily. Its constructor resets
 * the shared DbAdapter before it opens the database provider, so every query afterwards runs
 * against that provider.
 */
package com.mirivio.android.providers.content;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.garridex.Salt;
import com.garridex.readerlibrary.content.BookListType;
import com.garridex.readerlibrary.content.DownloadProgress;
import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentFilter;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Dogear;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.content.RenditionSpreadType;
import com.mirivio.android.content.SortType;
import com.mirivio.android.content.SpineItem;
import com.mirivio.android.content.User;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.bookmark.Bookmark;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.download.DownloadContext;
import com.mirivio.android.download.DownloadInformation;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadNotificationManager;
import com.mirivio.android.download.EpubDownloader;
import com.mirivio.android.helpers.CurrentReadHelper;
import com.mirivio.android.helpers.DemoHelper;
import com.mirivio.android.library.LibraryListType;
import com.mirivio.android.providers.AuthorCount;
import com.mirivio.android.providers.BookmarkProvider.BookmarkProvider;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.ContentDisplayInfo;
import com.mirivio.android.providers.ContentProviderException;
import com.mirivio.android.providers.DbAdapter;
import com.mirivio.android.providers.DownloadFailedException;
import com.mirivio.android.providers.DownloadPausedException;
import com.mirivio.android.providers.DownloadStoppedException;
import com.mirivio.android.providers.ImageSaver;
import com.mirivio.android.providers.InsufficientStorageSpaceException;
import com.mirivio.android.providers.LiveContentRepository;
import com.mirivio.android.providers.NextReadsProvider;
import com.mirivio.android.providers.SqlBuilder;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.api.onestore.responses.metadata.ReadingStatus;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.external.BookDataContentHelper;
import com.mirivio.android.providers.readingstate.ReadingStateDbProvider;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.providers.storecategories.Category;
import com.mirivio.android.providers.tags.TagsProvider;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.android.reading.EPubParsingException;
import com.mirivio.android.reading.data.ChapterPulseData;
import com.mirivio.android.readinglife.eventengine.EventEngineHelper;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.Visitor;
import com.mirivio.android.util.ZAveUtil;
import com.mirivio.android.util.ZipHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipException;

/**
 * Access to locally-stored and live-retrieved content.
 */
@SuppressWarnings("UnusedDeclaration")
public class
        SaxLiveContentProvider {
    private final static String TAG = SaxLiveContentProvider.class.getName();
    /**
     * Broadcast action built from the app's package name. removeFromLibrary sends it with the
     * removed id in the "ContentID" extra, and setPackage limits delivery to this app.
     */
    public static final String VOLUME_REMOVED_FROM_LIBRARY_ACTION = Application.getContext().getPackageName() + ".providers.SaxLiveContentProvider.volumeRemovedFromLibraryAction";
    /**
     * Broadcast action sent by archiveContent, also carrying the archived id in the "ContentID"
     * extra and limited to this app's package.
     */
    public static final String VOLUME_ARCHIVED_ACTION = Application.getContext().getPackageName() + ".providers.SaxLiveContentProvider.volumeArchivedAction";
    /**
     * Lazily created singleton. It is only assigned inside the synchronized getInstance, so
     * concurrent first callers share one instance.
     */
    private static SaxLiveContentProvider instance;
    /**
     * Locale string that StringUtil produces for Locale.US. It is the starting value of the
     * language field below.
     */
    private static final String DEFAULT_LANGUAGE = StringUtil.INSTANCE.getProperLocaleStr(Locale.US);

    /**
     * Single database facade through which all reads and writes of contents, statuses, highlights
     * and dogears in this class pass.
     */
    private final ContentDbProvider database;

    private String language = DEFAULT_LANGUAGE;

    /**
     * Synchronized so two threads calling this for the first time cannot each build a provider.
     * Building one would reset DbAdapter twice.
     */
    public static synchronized SaxLiveContentProvider getInstance() {
        if ( instance == null ) {
            instance = new SaxLiveContentProvider();
        }
        return instance;
    }

    private SaxLiveContentProvider() {
        // The shared adapter is reset before the new ContentDbProvider is built, so the provider
        // starts from a fresh adapter instance rather than one left by earlier use.
        DbAdapter.resetInstance();
        database = new ContentDbProvider(Application.getContext());
    }

    /**
     * Builds the download information of all contents that have a download status
     */
    public Map<String, DownloadInformation> populateDownloadInformation() {
        // Loads every content that has a download status in one query, then fetches the
        // entitlements for all those ids in one batch rather than one lookup per content.
        Map<Content, DownloadStatus> contentsMap = database.getContentsAndDownloadStatus();
        Collection<String> contentIds = Helper.map(contentsMap.keySet(), Content::getId);

        EntitlementsDbProvider entitlementsDbProvider = EntitlementsDbProvider.getInstance();
        Map<String, ReadableEntitlement> entitlements = entitlementsDbProvider.getEntitlementsByContentIds(contentIds);
        // LinkedHashMap keeps entries in the order the contents came from contentsMap's key set.
        Map<String, DownloadInformation> downloadInformation = new LinkedHashMap<String, DownloadInformation>();
        for (Content content : contentsMap.keySet()) {
            DownloadStatus status = contentsMap.get(content);
            String contentId = content.getId();
            ReadableEntitlement entitlement = entitlements.get(contentId);
            // A content with an empty id, or with no entitlement row, is logged and skipped. The
            // returned map can therefore hold fewer entries than contentsMap.
            if (TextUtils.isEmpty(contentId) || entitlement == null) {
                Log.e("populateDownloadInformation", "ContentId or Entitlement is null");
            } else {
                downloadInformation.put(contentId, getDownloadInformation(content, entitlement.mAccessibility, status));
            }
        }
        return downloadInformation;
    }

    private DownloadInformation getDownloadInformation(Content content, ReadableEntitlementAccessibility accessibility, DownloadStatus status) {
        // Magazines are flagged as progressive and volumes are not. Progress is filled in only for
        // downloads that are neither complete nor out of the queue.
        DownloadInformation info = new DownloadInformation();
        info.volumeID = content.getId();
        info.status = status;
        info.isProgressive = content.getType() == ContentType.Magazine;

        // Completed or unqueued items keep the default progress of a fresh DownloadInformation.
        // The casts below rely on the content class matching getType(): Magazine for magazines,
        // Volume otherwise.
        if (!status.isCompleteOrNotInQueue()) {
            int downloadedProgress;
            if (content.getType() == ContentType.Magazine) {
                downloadedProgress = ZAveUtil.getInstance().getZaveDownloadedProgress((Magazine) content);
                info.setIsOpenable(ZAveUtil.getInstance().isOpenable(content));
            } else {
                downloadedProgress = EPubUtil.getInstance().getEPubDownloadedProgress((Volume) content, accessibility);
            }
            // Progress is stored against a total of 100, so the helper values are treated as
            // percentages; a helper result of 40 becomes DownloadProgress(40, 100).
            info.progress = new DownloadProgress(downloadedProgress, 100);
        }
        return info;
    }

    public List<Content> getSideLoadedLibraryContents() {
        // Matches the ContentOrigin column against the enum ordinal written as a decimal string.
        // Reordering the ContentOrigin constants would change which stored rows match.
        return database.getLibraryContents("ContentOrigin", Integer
                .toString(ContentOrigin.SIDE_LOADED.ordinal()));
    }

    public List<String> getSideLoadedUniqueIDs() {
        return database.getSideLoadedUniqueIDs();
    }

    public Set<String> getAllLibraryImages() {
        return getTabItemImageIds();
    }

    private Set<String> getTabItemImageIds() {
        // Stays null when the query throws, so callers must handle a null set;
        // deleteNonLibraryContentsAndFiles replaces null with an empty set.
        Set<String> result = null;
        try {
            result = database.getLibraryImageIds();
        } catch (Exception x) {
            Log.e(getClass().getName(), "Error fetching image list for tab", x);
        }
        return result;
    }

    public List<String> getLocalImages(final String imageType) {
        // Returns null, not an empty list, when the images directory is missing or is not a
        // directory.
        List<String> result = null;
        File dir = new File(Application.IMAGES_DIR);
        if (dir.exists() && dir.isDirectory()) {
            String[] names = dir.list(new FilenameFilter() {
                public boolean accept(File directory, String filename) {
                    // Keeps only regular files whose name ends with a dot plus imageType.
                    // Subdirectories with such names are ignored.
                    return filename.endsWith("." + imageType) &&
                            new File(directory, filename).isFile();
                }
            });
            result = new ArrayList<String>(names.length);
            for (String name : names) {
                // Strips the extension and its dot. For imageType "jpg", "abc.jpg" has length 7,
                // so 7 - (3 + 1) leaves "abc".
                result.add(name.substring(0, name.length() - (imageType.length() + 1)));
            }
        }
        return result;
    }

    /**
     * Returns an image.  If there is no local copy of the image, one is retrieved from the server.
     *
     * @param imageConfig          details about the image to return
     * @param saveImageToCache     whether a retrieved image should be saved locally
     * @param fromCurrentThread    whether a retrieved image is saved on the current thread instead of being queued
     * @param checkRemoteSizeLimit whether the file size limits are enforced
     * @return the image or null if it is unable to be retrieved
     */
    public Bitmap getImage(ImageConfig imageConfig, boolean saveImageToCache, boolean fromCurrentThread, boolean checkRemoteSizeLimit) {
        return getLocalOrRemoteImage(imageConfig, saveImageToCache, false, fromCurrentThread, checkRemoteSizeLimit);
    }

    public Bitmap getImage(ImageConfig imageConfig, boolean saveImageToCache) {
        // Short form: prefers the local copy, queues any save of a fetched image, and enforces the
        // remote size limit.
        return getLocalOrRemoteImage(imageConfig, saveImageToCache, false, false, true);
    }

    public Bitmap getRemoteImage(ImageConfig imageConfig, boolean saveImageToCache) {
        // Like getImage, but always asks the server first when connected, even if a local copy
        // exists.
        return getLocalOrRemoteImage(imageConfig, saveImageToCache, true, false, true);
    }

    public Bitmap getRemoteImage(ImageConfig imageConfig, boolean saveImageToCache, boolean fromCurrentThread) {
        // Remote-first variant where the caller picks whether a fetched image is written
        // immediately or queued.
        return getLocalOrRemoteImage(imageConfig, saveImageToCache, true, fromCurrentThread, true);
    }

    /**
     * Returns an image.  If the image does not exist on disk or preferRemote is true, it is retrieved
     * from the server when connected.  A retrieved image is saved on disk if saveImageToCache is true,
     * either immediately or by placing it in the save image queue.
     *
     * @param imageConfig            details about the image to return
     * @param saveImageToCache       whether a retrieved image should be saved locally
     * @param preferRemote           whether an image from the server is preferred if one is available
     * @param fromCurrentThread      whether a retrieved image is saved on the current thread instead of being queued
     * @param checkRemoteSizeLimit   whether the file size limits are enforced
     * @return the image or null if it is unable to be retrieved
     */
    private Bitmap getLocalOrRemoteImage(
            ImageConfig imageConfig,
            boolean saveImageToCache,
            boolean preferRemote,
            boolean fromCurrentThread,
            boolean checkRemoteSizeLimit) {
        // A null image id returns null without touching disk or network.
        Bitmap result = null;
        byte[] imageData = null;
        if (imageConfig.getImageId() != null) {
            // The disk copy is always read first. It stays the result when preferRemote is set but
            // the device is offline.
            imageData = getLocalImageBytes(ImageHelper.INSTANCE.getImageSavePath(imageConfig));
            if ((imageData == null || preferRemote)) {
                // When online, the remote result replaces the local bytes even if the server
                // returns null. The local file is then not used for this call.
                if (LiveContentRepository.getInstance().isConnected()) {
                   imageData = LiveContentRepository.getInstance().getImage(imageConfig, checkRemoteSizeLimit);
                    // Only bytes actually received from the server are saved. fromCurrentThread
                    // chooses a synchronous write over a queued one, and bytes read from disk are
                    // never re-saved.
                    if (saveImageToCache && imageData != null) {
                        if (fromCurrentThread) {
                            ImageSaver.INSTANCE.saveImageNow(imageConfig, imageData);
                        } else {
                            ImageSaver.INSTANCE.queueImageToSave(imageConfig, imageData);
                        }
                    }
                }
            }
            if (imageData != null) {
                // The size-limit flag is also passed to decoding, so the same flag that governed
                // the download applies when the bytes become a Bitmap.
                result = ImageHelper.INSTANCE.getBitmap(imageData, checkRemoteSizeLimit);
            }
        }
        return result;
    }

    public boolean hasLocalImage(ImageConfig imageConfig) {
        // The memory cache counts as local. Only when it misses is the file on disk checked.
        Bitmap bitmap = Cache.getImage(imageConfig);
        if (bitmap == null) {
            String imagePath = ImageHelper.INSTANCE.getImageSavePath(imageConfig);
            File imageFile = new File(imagePath);
            // A zero-length or unreadable file counts as no local image, so an empty file left on
            // disk reports false.
            return imageFile.exists() && imageFile.canRead() && imageFile.length() != 0;
        }

        return true;
    }

    /**
     * Returns an image from the memory cache, or else from the file at imagePath.
     *
     * @param imageConfig      details about the image to return
     * @param saveImageToCache whether the image read from the file should be added to the memory cache
     * @param imagePath        path to the image
     * @return the image or null if it is unable to be retrieved
     */
    private Bitmap getImage(ImageConfig imageConfig, boolean saveImageToCache, String imagePath) {
        // Looks in the memory cache first, keyed by imageConfig alone. The temp and regular paths
        // share that key, so a cached regular image is returned for a temp request and the
        // reverse.
        Bitmap localImage = Cache.getImage(imageConfig);
        if (localImage == null) {
            byte[] localImageBytes = getLocalImageBytes(imagePath);
            if (localImageBytes != null) {
                localImage = ImageHelper.INSTANCE.getBitmap(localImageBytes);
            }
            // Only a successfully decoded bitmap is cached, and only when the caller asks for it;
            // a failed decode leaves the cache unchanged.
            if (localImage != null && saveImageToCache) {
                Cache.addImage(imageConfig, localImage);
            }
        }
        return localImage;
    }

    public Bitmap getTempImage(ImageConfig imageConfig, boolean saveImageToCache) {
        // Reads from the temp save path, but uses the same imageConfig cache key as getLocalImage.
        String tempImagePath = ImageHelper.INSTANCE.getTempImageSavePath(imageConfig);

        return getImage(imageConfig, saveImageToCache, tempImagePath);
    }

    /**
     * Attempts to retrieve the local image
     *
     * @param imageConfig      details about the image to return
     * @param saveImageToCache whether the image should be cached locally
     * @return the image or null if it is unable to be retrieved
     */
    public Bitmap getLocalImage(ImageConfig imageConfig, boolean saveImageToCache) {
        String imagePath = ImageHelper.INSTANCE.getImageSavePath(imageConfig);

        return getImage(imageConfig, saveImageToCache, imagePath);
    }

    public void deleteLocalImage(Content volume) {
        // Deletes the file and cache entry for every ImageType variant of the content's image id,
        // whichever of them exist.
        for (ImageType imageType : ImageType.values()) {
            deleteLocalImage(new ImageConfig(volume.getImageId(), imageType));
        }
    }

    public void deleteLocalImage(ImageConfig imageConfig) {
        File file = new File(ImageHelper.INSTANCE.getImageSavePath(imageConfig));
        // The memory cache entry is dropped after the file. A later getLocalImage then reads from
        // disk instead of returning a bitmap that no longer has a file.
        if (file.exists()) {
            file.delete();
        }
        Cache.deleteImage(imageConfig);
    }

    private byte[] getLocalImageBytes(String imagePath) {
        byte[] image = null;
        File file = new File(imagePath);
        if (file.exists()) {
            // The buffer is sized from the file length cast to int, and the bytes are filled by a
            // single read call.
            image = new byte[(int) file.length()];
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                fis.read(image);
            } catch (FileNotFoundException e) {
                // Any read error yields null rather than a partly filled array. A missing file
                // also yields null, because the exists check skips the read entirely.
                image = null;
                Log.e("getLocalImage", "error reading image", e);
            } catch (IOException e) {
                image = null;
                Log.e("getLocalImage", "error reading image", e);
            } finally {
                // The stream is closed on every path, and an error while closing is ignored
                // because the result is already decided.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // nothing to do here
                    }
                }
            }
        }
        return image;
    }

    public void saveImage(String imagePath, byte[] imageData) {
        File file = new File(imagePath);
        // Any old file is removed first and parent directories are created, so the write always
        // starts from an empty new file.
        if (file.exists()) {
            file.delete();
        }
        File parentPath =  file.getParentFile();
        parentPath.mkdirs();
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            fos.write(imageData);
        } catch (IOException e) {
            // On a write error the partial file is deleted, so getLocalImageBytes will not later
            // read a truncated image.
            file.delete();
            Log.e(getClass().getName(), "saveImage", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // nothing to do here
                }
            }
        }
    }

    /**
     * Gets the <code>EPubItems</code> for the <code>volumeID</code>
     *
     * @param volumeID volume's unique identifier
     *
     * @return the <code>EPubItems</code> for the <code>volumeID</code>
     */
    public EPubDecryptKeysStringStorableHashmap getEPubItemsForVolume(String volumeID) {
        EPubDecryptKeysStringStorableHashmap result = database.getEPubItems(volumeID);
        return result;
    }

    /**
     * Updates the pulse data in the database.
     */
    public void updatePulseData(Collection<ChapterPulseData> pulseDataList) {
        database.updatePulseData(pulseDataList);
    }

    /**
     * Retrieves the {@link ChapterPulseData} of an item from the database
     *
     * @return the first matching pulse data, or null if there is none
     */
    public ChapterPulseData getChapterPulseData(String volumeId, String itemKey) {
        // The database may return several rows for one volume and item key; only the first is
        // used. An empty list gives null.
        List<ChapterPulseData> chapterPulseDataList = database.getChapterPulseData(volumeId, itemKey);
        if (!chapterPulseDataList.isEmpty())
        {
            return chapterPulseDataList.get(0);
        }
        return null;
    }

    /**
     * Gets the content from the local database
     * @return the content with <code>contentId</code>
     */
    public Content getLocalContent(String contentId) {
        // Looks only at library contents; pass allowNonLibraryContent to also search by revision
        // id.
        return getLocalContent(contentId, false);
    }

    public Content getLocalContent(String contentId, boolean allowNonLibraryContent) {
        // The library table is tried first. The revision-id lookup runs only when it misses and
        // the caller allows non-library content; its result map is keyed by the same id.
        Content result = database.getLibraryContent(contentId);
        if (result == null && allowNonLibraryContent) {
            result = database.getContentsByRevisionId(Arrays.asList(contentId)).get(contentId);
        }
        return result;
    }

    /**
     * Gets the library contents from the local database matching the provided contentIds
     * @param contentIds a collection of content ids
     * @return a list of contents representing the contentIds provided, or an empty list
     * if contentIds is null or empty
     */
    @Deprecated
    public List<Content> getLocalContents(Collection<String> contentIds) {
        // A null or empty id collection returns an immutable empty list without a query. Otherwise
        // results come back sorted by title.
        if (contentIds == null || contentIds.isEmpty()) {
            return Collections.emptyList();
        }
        return database.getLibraryContents(contentIds, SortType.BY_TITLE);
    }

    public Content getRemoteContentFromOneStore(String contentId, ContentType type) {
        User user = UserProvider.getInstance().getUser();
        // Both the user and the content id are required. A missing one throws
        // IllegalArgumentException carrying the localized "error getting volume" text.
        if (null == user || null == contentId) {
            Log.e(getClass().getName(), String.format("Must have user and volumeID; user: %s; volumeID: %s", user, contentId));
            throw new IllegalArgumentException(Application.getContext().getString(R.string.error_getting_volume));
        }
        Content result = null;
        // Side-loaded EPUBs are never fetched from the store, so null is returned for them at
        // once.
        if (EPubUtil.getInstance().isEpubSideloaded(contentId)) {
            return result;
        }

        // Offline callers get null. Types other than Magazine and Volume also leave the result
        // null.
        if (LiveContentRepository.getInstance().isConnected()) {
            try {
                if (type == ContentType.Magazine) {
                    result = OneStore.getInstance().getIssue(contentId);
                } else if (type == ContentType.Volume) {
                    // Any local copy, including non-library content, is passed to getBook along
                    // with the id.
                    Volume volume = (Volume)getLocalContent(contentId, true);
                    result = OneStore.getInstance().getBook(contentId, volume);

                    // Set the current epub level from the epubs already on disk
                    if (result != null) {
                        ((Volume) result).getEPubInfo().setCurrentEPubLevel(EPubUtil.getInstance().getHighestExistingEPubLevel(contentId));
                    }
                }
                // A fetched content is written to the local database before it is returned, so the
                // next getLocalContent call finds it.
                if (null != result) {
                    saveContent(result);
                }
            } catch (Exception ex) {
                // Any exception from the store or the save is logged and swallowed. Callers see a
                // null result rather than an error.
                Log.e(TAG, "Error getting content from OneStore: " + contentId, ex);
            }
        }
        return result;
    }

    /**
     * Get volume info remotely from the cloud.
     *
     * @param volumeId
     *            volume's unique identifier
     *
     * @return the <code>Volume</code> for the <code>volumeID</code>
     */
    public Content getRemoteContent(String volumeId) {
        // Always fetches as a Volume, so magazines need getRemoteContentFromOneStore with their
        // type.
        return getRemoteContentFromOneStore(volumeId, ContentType.Volume);
    }

    /**
     * Gets the content for the specified contentId, retrieving it live from the cloud if it doesn't already
     * exist in local db.
     *
     * @param contentId
     *            content's unique identifier
     *
     * @return the <code>Content</code> for the <code>contentId</code>
     * @throws IllegalArgumentException if the content has to be retrieved remotely and there is no user
     */
    public Content getContent(String contentId) {
        // Try the local cache and hit the network if that doesn't pan out
        Content content = getLocalContent(contentId);
        // Only library content counts as local here. The network is tried only when connected, and
        // the remote path can still throw IllegalArgumentException when there is no user.
        if (content == null) {
            content = LiveContentRepository.getInstance().isConnected() ? getRemoteContent(contentId) : null;
        }

        // Both lookups failing ends in ContentProviderException, so this method never returns
        // null.
        if (content == null) {
            Log.e(getClass().getName(), String.format("Can't get Content! contentId: %s", contentId));
            throw new ContentProviderException(Application.getContext().getString(R.string.error_getting_volume));
        }
        return content;
    }

    /**
     * Gets the content for the specified contentId, retrieving it live from oneStore if it doesn't already
     * exist in local db.
     *
     * @param contentId
     *            content's unique identifier
     *
     * @return the <code>Content</code> for the <code>contentId</code>
     */
    public Content getContentOneStore(String contentId, ContentType type) {
        // Try the local cache and hit the network if that doesn't pan out
        Content content = getLocalContent(contentId);
        // Same local-then-remote order as getContent, but the remote request uses the given type,
        // so magazines can be fetched too.
        if (content == null) {
            content = LiveContentRepository.getInstance().isConnected() ? getRemoteContentFromOneStore(contentId, type) : null;
        }

        if (content == null) {
            Log.e(getClass().getName(), String.format("Can't get Content! contentId: %s", contentId));
            throw new ContentProviderException(Application.getContext().getString(R.string.error_getting_volume));
        }
        return content;
    }

    /**
     * Provides the visitor 'v' with all content matching the query <code>queryString</code>.
     *
     * @param queryString
     *            the query string specifying which content to match
     */
    public void searchLocalVolumes(String queryString, Visitor<ContentDisplayInfo> v, int limit) {
        // Matching library contents are handed to the visitor one by one, and the database applies
        // the limit.
        database.searchLibraryContents(queryString, v, limit);
    }

    public AuthorCount getAuthorWithMostVolumesInLibrary() {
        return database.getAuthorWithMostVolumesInLibrary();
    }

    public List<String> getTitlesForAuthor(String author) {
        List<String> listTitlesForAuthor;

        // A null author yields an empty mutable list and no query.
        if (author == null) {
            listTitlesForAuthor = new ArrayList<String>();
        } else {
            listTitlesForAuthor = database.getTitlesForAuthor(author);
        }

        return listTitlesForAuthor;
    }

    /**
     * Gets the content from the local database or the cloud and, if required, makes sure it has valid epubs
     * @return the <code>Content</code> for the <code>contentId</code>
     */
    public Content getContentWithEPubData(String contentId, boolean requireValidEPubs) {
        // Only library content is looked up locally; the other overload can widen the search to
        // non-library content.
        Content content = getLocalContent(contentId);
        content = getEpubDataForContent(contentId, requireValidEPubs, content);

        return content;
    }

    /**
     * Gets the content from the local database or the cloud and makes sure it has valid epubs
     * @return the <code>Volume</code> for the <code>volumeID</code>
     */
    public Content getContentWithEPubData(String volumeId) {
        // Requires valid EPUBs by default, so a local volume without them is fetched again.
        return getContentWithEPubData(volumeId, true);
    }

    public Content getContentWithEPubData(String contentId, boolean requireValidEPubs, boolean allowNonLibraryContent) {
        Content content = getLocalContent(contentId, allowNonLibraryContent);
        content = getEpubDataForContent(contentId, requireValidEPubs, content);

        return content;
    }

    private Content getEpubDataForContent(String contentId, boolean requireValidEPubs, Content content) {
        // Only Volumes are checked for valid EPUBs; magazines found locally are returned
        // unchanged.
        if (content != null) {
            if (content.getType() == ContentType.Volume) {
                if (requireValidEPubs && !((Volume) content).hasValidEPubs()) {
                    Log.e(getClass().getName(), String.format("Valid Content not locally stored! contentId: %s contentOrigin: %s highestEpubLevel: %s",
                            contentId,
                            content.getContentOrigin().ordinal(),
                            ((Volume) content).getEPubInfo().getHighestEpubLevel()));

                    // A local volume without valid EPUBs is replaced by a remote fetch of
                    // contentId. When offline or the store fails, this becomes null and the
                    // exception below is thrown.
                    content = getRemoteContent(contentId);
                }
            }
        } else {
            Log.e(getClass().getName(), String.format("Content not locally stored! contentId: %s", contentId));

            content = getRemoteContent(contentId);
        }

        // Every path that leaves no content ends in ContentProviderException, so callers never
        // receive null.
        if (content == null) {
            Log.e(getClass().getName(), String.format("Can't get Content! contentId: %s", contentId));
            throw new ContentProviderException(Application.getContext().getString(R.string.error_getting_volume));
        }

        return content;
    }

    /**
     * Stores a content in the local database.
     *
     * @param content
     *            content to save
     */
    public void saveContent(Content content) {
        // A null content or a null id is silently ignored rather than written.
        if (null != content && null != content.getId()) {
            database.saveContent(content);
        }
    }

    /**
     * Stores all the contents in the local database.
     *
     * @param volumes
     *            volumes to save
     */
    public void saveContents(Collection<Content> volumes) {
        // A null or empty collection skips the database call.
        if (volumes != null && !volumes.isEmpty()) {
            database.saveContents(volumes);
        }
    }

    public <T extends Content> void closeContent(LibraryItem<T> item) {
        T content = item.getContent();
        // The old reading status and bookmark progress are read before resetBookmarkToFirstPage
        // replaces the bookmark. The database update and the closed notification need the values
        // from before closing.
        ReadingStatus oldReadingStatus = item.getReadingStatus();
        Bookmark oldBookmark = item.getBookmark();
        // A missing progress counts as 0 in the closed notification.
        double oldBookmarkProgress = oldBookmark.getBookProgress() == null ? 0 : oldBookmark.getBookProgress();
        item.setReadingStatus(ReadingStatus.Finished);
        EventEngineHelper.INSTANCE.fireCompleteBookEvent(content);
        // item.getProgress() is read here, before the bookmark reset, so analytics records the
        // progress the reader had reached.
        Analytics.trackMarkAsClosed(item.getProgress(), content.getId());
        item.resetBookmarkToFirstPage();
        Bookmark newBookmark = item.getBookmark();

        // The reset first-page bookmark is saved locally, then the status change is stored with
        // its old value, current reads are refreshed, and the bookmark is sent to the server.
        BookmarkProvider.getInstance().saveBookmark(newBookmark, item.isPreview());
        ReadingStateDbProvider.getInstance().updateReadingStatus(item.getEntitlementId(), item.getReadingStatus(), oldReadingStatus);

        CurrentReadHelper.getInstance().onCurrentReadChanged();

        sendBookmark(newBookmark, item.getEntitlementId());

        BookDataContentChangedNotifier.notifyBookDateLastReadChanged(Application.getContext(), content.getId(), newBookmark.getDate());
        BookDataContentChangedNotifier.notifyBookClosed(Application.getContext(), content.getId(), true, oldBookmarkProgress);
        // Only non-magazine content is announced as added to the FINISHED list.
        if (content.getType() != ContentType.Magazine) {
            ArrayList<String> finished = new ArrayList<String>();
            finished.add(BookListType.FINISHED.name());
            BookDataContentChangedNotifier.notifyBookAddedToList(Application.getContext(), content.getId(), finished, false);
        }
    }

    public Content getMostRecentlyReadContent() {
        // Excludes side-loaded content. Null or empty results give null, so callers must check.
        List<Content> mostRecentlyReadVolumes = getMostRecentlyReadVolumes(1, true);
        return (mostRecentlyReadVolumes == null || mostRecentlyReadVolumes.isEmpty()) ? null : mostRecentlyReadVolumes.get(0);
    }

    public LibraryItem<Content> getMostRecentlyActiveContent() {
        List<Content> mostRecentlyReadVolumes = getMostRecentlyActiveVolumes(1, true);
        // Uses the "active" query, which needs no bookmark, and wraps the single result as a
        // library item.
        return (mostRecentlyReadVolumes == null || mostRecentlyReadVolumes.isEmpty()) ? null : getLibraryItem(mostRecentlyReadVolumes.get(0));
    }

    public List<Content> getMostRecentlyActiveVolumes(int limit, boolean shouldBeDownloaded) {
        // Excludes closed books. Download is required only if the caller asks, and no bookmark is
        // needed.
        SqlBuilder.RecentlyReadVolumesParams params = new SqlBuilder.RecentlyReadVolumesParams().limit(limit).excludeClosedBooks(true).mustBeDownloaded(shouldBeDownloaded);
        return database.getMostRecentlyReadContents(params);
    }

    public List<Content> getMostRecentlyReadVolumes(int limit, boolean excludeSideloaded) {
        // Stricter than the active query: needs a bookmark and a completed download, excludes
        // closed books, and optionally excludes side-loaded ones.
        SqlBuilder.RecentlyReadVolumesParams params = new SqlBuilder.RecentlyReadVolumesParams().limit(limit).mustHaveBookmark(true).excludeClosedBooks(true).mustBeDownloaded(true).excludeSideloaded(excludeSideloaded);
        return database.getMostRecentlyReadContents(params);
    }

    public List<Content> getCurrentReads(int maxCount) {
        // A null result from the database is turned into an empty immutable list.
        List<Content> result = database.getCurrentReads(maxCount);
        if (result == null) {
            result = Collections.emptyList();
        }
        return result;
    }

    public DownloadStatus getDownloadStatus(String contentID) {
        return database.getDownloadStatus(contentID);
    }

    public void updateDownloadStatus(String contentID, DownloadStatus downloadStatus) {
        // WAITING_FOR_CONNECTION is never written to the database, and a null status is ignored.
        if (downloadStatus != null && downloadStatus != DownloadStatus.WAITING_FOR_CONNECTION) {
            database.updateDownloadStatus(contentID, downloadStatus);
        }
    }

    public void saveDownloadStatusForMultiple(Collection<String> contentID, DownloadStatus downloadStatus, boolean forUpdateOnly) {
        if (downloadStatus != null) {
            // In update-only mode any status, NOT_IN_QUEUE included, is applied to existing rows.
            // Otherwise NOT_IN_QUEUE is never saved.
            if (forUpdateOnly) {
                database.updateDownloadStatusForMultiple(contentID, downloadStatus);
            } else if (downloadStatus != DownloadStatus.NOT_IN_QUEUE) {
                database.saveDownloadStatusForMultiple(contentID, downloadStatus);
            }
        }
    }

    public void resetFailedDownloads(DownloadStatus newStatus) {
        // Moves every FAILED row to newStatus.
        database.replaceDownloadStatus(DownloadStatus.FAILED, newStatus);
    }

    public void resetPausedOutOfSpaceDownloads(DownloadStatus newStatus) {
        // Moves every row paused for lack of space to newStatus.
        database.replaceDownloadStatus(DownloadStatus.PAUSED_OUT_OF_SPACE, newStatus);
    }

    public int getNumContentsWithDownloadStatus(DownloadStatus... downloadStatuses) {
        return database.getNumContentsWithDownloadStatus(downloadStatuses);
    }

    public Set<Content> getContentsWithDownloadStatus(DownloadStatus... downloadStatuses) {
        return database.getContentWithDownloadStatus(downloadStatuses);
    }

    public List<String> getContentIdsWithDownloadStatus(DownloadStatus... downloadStatuses) {
        return database.getContentIdsWithDownloadStatus(downloadStatuses);
    }

    public Map<String, ContentType> getContentsAndTypeWithDownloadStatus(DownloadStatus... downloadStatuses) {
        return database.getContentsAndTypeWithDownloadStatus(downloadStatuses);
    }

    public Map<String, Boolean> getLastReadContentsWithDownloadStatus(DownloadStatus... downloadStatuses) {
        return database.getLastReadContentsWithDownloadStatus(downloadStatuses);
    }

    public boolean epubNeedsDownloading(String contentId, int epubLevel) {
        EPubUtil eputil = EPubUtil.getInstance();
        // Downloads only when the requested level is above what is on disk. Level 2 against an
        // existing level 1 is true, and level 2 against level 2 is false.
        int highestExistingEpubLevel = eputil.getHighestExistingEPubLevel(contentId);
        return epubLevel > highestExistingEpubLevel;
    }

    public boolean downloadEpub(DownloadContext downloadContext, EpubDownloader.OnDrmLinkObtainedHandler onDrmLinkObtainedHandler) throws InsufficientStorageSpaceException {
        boolean downloaded = false;
        String contentId = downloadContext.getRevisionId();
        // Returns false, with no files touched, when a copy at this level or higher already
        // exists.
        if (!epubNeedsDownloading(contentId, downloadContext.getEPub().getLevel())) {
            return false;
        }
        File epubDir = new File(Application.EPUBS_DIR);
        if (!epubDir.exists()) {
            epubDir.mkdirs();
        }
        long freeBytes = FileUtil.INSTANCE.getAvailableMemoryBytes(Application.EPUBS_DIR);
        long epubSize = downloadContext.getEPub().getSize();
        // Checks free space before any bytes are fetched and throws with both numbers. freeBytes
        // is read separately for the log and the exception.
        if (!FileUtil.INSTANCE.hasFreeSpaceToDownload(epubSize, Application.EPUBS_DIR)) {
            Log.d("INSUFFICIENT SPACE", "Free space:" + Long.toString(freeBytes) + " length: " + epubSize);
            throw new InsufficientStorageSpaceException(freeBytes, epubSize);
        }
        String savePath = null;
        File file = null;
        // Whether the partial zipped file is removed when the download does not finish. Pause and
        // connection loss clear it so the file stays on disk.
        boolean deleteOnFail = true;

        try {
            String zippedPath = EPubUtil.getInstance().getZippedEPubSavePath(contentId, downloadContext.getEPub().getLevel());
            String downloadedPath = EPubUtil.getInstance().getDownloadedEPubSavePath(contentId, downloadContext.getEPub().getLevel());
            File downloadedFile = new File(downloadedPath);
            // Two names are used: bytes go to the zipped path while downloading, and the file is
            // renamed to the downloaded path afterwards. When a downloaded file already exists,
            // only the DRM link is fetched and handed to the handler.
            if (!downloadedFile.exists()) {
                file = new File(zippedPath);
                // Debug options simulate failure after a 1.5 second delay, either as no space or
                // as a plain download failure.
                if (DebugPrefs.getInstance().failDownload()) {
                    SystemClock.sleep(1500); // Fake download time
                    if (DebugPrefs.getInstance().failDownloadNoSpace()) {
                        throw new InsufficientStorageSpaceException("Failing epub download because debug option is enabled");
                    } else {
                        throw new DownloadFailedException("Failing epub download because debug option is enabled");
                    }
                }
                LiveContentRepository.getInstance().downloadEpub(downloadContext, file, onDrmLinkObtainedHandler);
                file.renameTo(downloadedFile);
            } else {
                Pair<String, String> pair = OneStore.getInstance().getDrmLinkAndDownloadUrl(downloadContext.getEPub().getURL());
                onDrmLinkObtainedHandler.onDrmLinkObtained(pair.first);
            }

            // The downloaded archive is unzipped into the level's directory, then progress is
            // reported as 90 for this download.
            savePath = EPubUtil.getInstance().getEPubSavePath(contentId, downloadContext.getEPub().getLevel());
            File pathFile = new File(savePath);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            ZipHelper.INSTANCE.unzip(downloadedFile.getAbsolutePath(), savePath);
            DownloadManager.getInstance().downloadProgressChanged(downloadContext.getDownloadNotifier(), 90);

            // Delete the epubs of lower levels than the current one
            EPubUtil.getInstance().deleteAllLowerLevelEPubs(contentId, downloadContext.getEPub().getLevel());
            downloaded = true;
        } catch (DownloadPausedException e) {
            Log.v(TAG, "Epub file download was paused", e);
            deleteOnFail = false;
            DownloadManager.getInstance().downloadInProgressStopped(downloadContext.getDownloadNotifier());
        } catch (DownloadStoppedException e) {
            Log.v(TAG, "Epub file download was stopped", e);
            DownloadManager.getInstance().downloadInProgressStopped(downloadContext.getDownloadNotifier());
        } catch (DownloadFailedException e) {
            // Marks the content's download as failed in the download manager and returns false.
            Log.e(TAG, "Epub file download failed", e);
            DownloadManager.getInstance().failDownload(contentId);
        } catch (ZipException e) {
            Log.e(TAG, "Epub file is corrupted or download was not completed", e);
            throw new EPubParsingException("Download/Unzip failed");
        } catch (IOException e) {
            Log.e(TAG,  "Epub file download was not completed", e);
            // An IOException whose message says the disk is full becomes
            // InsufficientStorageSpaceException. Any other one pauses the download until connected
            // and keeps the partial file.
            if (isOutOfSpaceErrorMessage(e.getMessage())) {
                throw new InsufficientStorageSpaceException("INSUFFICIENT SPACE!");
            } else {
                deleteOnFail = false;
                DownloadManager.getInstance().pauseDownloadUntilConnected(contentId);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "some RuntimeException happened", e);
            throw e;
        } finally {
            // Runs on every exit, rethrows included. The zipped file is deleted unless a pause or
            // connection loss kept it, and the unzipped directory is removed whenever the download
            // did not finish.
            if (file != null && deleteOnFail) {
                file.delete();
            }
            if (!downloaded) {
                FileUtil.INSTANCE.deleteDir(savePath);
            }
        }
        return downloaded;
    }

    private boolean isOutOfSpaceErrorMessage(String message) {
        // Matches the operating system's disk-full wording anywhere in the message. A null message
        // never matches.
        return message != null && message.contains("No space left on device");
    }

    public void sendBookmark(Bookmark bookmark, String entitlementId) {
        // Delegates to EntitlementsStateSyncer, which owns the sending of bookmark state.
        EntitlementsStateSyncer.sendBookmark(bookmark, entitlementId);
    }

    public void sendUnsentEntitlements() {
        EntitlementsStateSyncer.sendUnsentEntitlements();
    }

    public boolean isOnlineAndAuthenticated() {
        User user = UserProvider.getInstance().getUser();
        // True only for a present, non-anonymous user while the repository reports a connection.
        return user != null && ! user.isAnonymous() && LiveContentRepository.getInstance().isConnected();
    }

    public void setDeviceId(String deviceId) {
        // Stored in the default shared preferences under "DEVICE_ID_KEY". apply writes
        // asynchronously, while the in-memory value is visible to getStoredDeviceId at once.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DEVICE_ID_KEY", deviceId);
        editor.apply();
    }

    public String getStoredDeviceId() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
        // Returns null when no id has been stored yet.
        return preferences.getString("DEVICE_ID_KEY", null);
    }

    public synchronized String getDeviceId(boolean compatibilityMode) {
        // Synchronized so two first-time callers cannot generate and store different ids. Demo
        // builds always get the fixed demo id and store nothing.
        if (DemoHelper.isDemoVersion()) {
            return Application.DEMO_DEVICE_ID;
        }

        // We retrieve the device id if there is one stored.
        String deviceId = getStoredDeviceId();
        // A stored id is reused. A new one comes from the hardware serial on devices with the
        // device-type flag set; otherwise only in compatibility mode from telephony, then the
        // Wi-Fi MAC.
        if(TextUtils.isEmpty(deviceId)) {
            // On Kobo devices, the serial number is used as deviceId
            if (Application.IS_KOBO_DEVICE) {
                deviceId = Build.SERIAL;
            } else if (compatibilityMode) {
                try {
                    TelephonyManager telephonyManager = ((TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE));
                    //getDeviceId needs android.permission.READ_PHONE_STATE permission
                    deviceId = telephonyManager.getDeviceId();
                } catch (Throwable t) {
                    Log.e(getClass().getName(), "context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() failed", t);
                }

                // Telephony failures are caught as Throwable and logged, leaving the id empty so
                // the Wi-Fi MAC is tried next.
                if (TextUtils.isEmpty(deviceId)) {
                    WifiManager wifiManager = (WifiManager) Application.getContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = wifiManager.getConnectionInfo();
                    //MAC address can be used as as device ID, but needs android.permission.ACCESS_WIFI_STATE permission
                    deviceId = info.getMacAddress();
                }
            }

            // When every source is empty, a random UUID is used. Outside compatibility mode on
            // other devices this is the only source.
            if(TextUtils.isEmpty(deviceId)) {
                // Everything failed, so try a UUID
                deviceId = UUID.randomUUID().toString();
            }

            // Store the generated deviceId in a preference only
            // if one was previously unstored.
            setDeviceId(deviceId);
       }
        // On flagged devices the raw stored id is salted and hashed on every call, so the stored
        // preference never holds the hash.
        if (Application.IS_KOBO_DEVICE) {
            deviceId = deviceId + Salt.getSalt();
            deviceId = getHashedKey(deviceId);
        }
        // URI-encoded for use in requests. A UUID or a lowercase hex hash contains no characters
        // that need encoding.
        return Uri.encode(deviceId);
    }

    private static String getHashedKey(String message) {
        // Returns null when SHA-1 or ISO-8859-1 is unavailable, after printing the stack trace.
        String hashedString = null;
        try {
            byte[] bytes = SHA1(message);
            hashedString = convertToHex(bytes);
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return hashedString;
    }

    public static byte[] SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        // ISO-8859-1 encodes each char as one byte, so text.length() equals the byte count passed
        // to update. The digest is 20 bytes.
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();
        return sha1hash;
    }

    private static String convertToHex(byte[] data) {
        // Writes each byte as two lowercase hex digits, high nibble first, so 20 bytes become 40
        // characters.
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Masking after the unsigned shift removes sign extension. Byte 0xA5 (-91) gives high
            // nibble 0xA, then low nibble 5, producing "a5".
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ?
                        (char) ('0' + halfbyte) :
                        (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }

    public User getUserOnStartup() {
        UserProvider userProvider = UserProvider.getInstance();
        User user = userProvider.getUser();
        // A missing user, or one that has not logged in successfully, makes startup fail with
        // ContentProviderException.
        if (user == null || !user.loggedInSuccessfully()) {
            throw new ContentProviderException("Can't get a user on startup");
        }
        return user;
    }

    public void setAffiliate(String affiliate) {
        // Saved in the app's named preferences file rather than the default one used for the
        // device id. The static Application.AFFILIATE is updated too, so readers see the value at
        // once.
        SharedPreferences preferences = Application.getContext().getSharedPreferences(Application.SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("AFFILIATE_PREFERENCES_KEY", affiliate);
        editor.apply();
        Application.AFFILIATE = affiliate;
    }

    public void clearRepositoryAndSDCard(ContentFilter contentFilter) {
        // The memory image cache, queued downloads and download notifications are cleared first,
        // whichever filter is used.
        Cache.clear();

        DownloadManager.getInstance().clearAllDownloads();
        DownloadNotificationManager.getInstance().clearDownloadNotifications();

        switch (contentFilter) {
            case ALL:
                // ALL drops the database, deletes the whole root directory in the background and
                // recreates the directory paths.
                database.clear();
                FileUtil.INSTANCE.renameAndDeleteAsync(new File(Application.ROOT_DIR));
                Helper.createPaths();
                Log.d(getClass().getName(), "Database cleared.");
                break;
            default:
                // Also delete the epub files of the cleared items
                final ArrayList<Pair<String, String>> contentRevisionsAndImagesIDsFiltered = database.clearItems(contentFilter);
                final List<File> toDeleteFiles = EPubUtil.getInstance().getAllEpubFiles(contentRevisionsAndImagesIDsFiltered);
                FileUtil.INSTANCE.renameAndDeleteAsync(toDeleteFiles);
                break;
        }

        // Every filter marks the library data as not valid, so the database is no longer treated
        // as holding a complete library.
        SettingsProvider.BooleanPrefs.SETTINGS_DATABASE_HAS_VALID_LIBRARY_DATA.put(false);
    }

    public void deleteNonLibraryContentsAndFiles() {
        database.deleteNonLibraryContents();
        // Non-library rows are removed first, and the stored last update time for the top-50
        // category is cleared to an empty string.
        SettingsProvider.StringMapPrefs.SETTINGS_CATEGORY_LAST_UPDATE_TIME.put(Category.TOP_50.getCategoryId(), "");
        // A list subclass that logs each file path as it is queued for deletion.
        List<File> filesToDelete = new ArrayList<File>() {
            @Override
            public boolean add(File object) {
                Log.i(TAG, "File to delete : " + object.getAbsolutePath());
                return super.add(object);
            }
        };

        // Delete unnecessary Content Epubs
        Set<String> libraryContentIds = database.getLibraryContentIDs();
        // Contents to keep are library contents plus existing frictionless reads. Everything else
        // in the EPUB directory is deleted.
        libraryContentIds.addAll(NextReadsProvider.getInstance().getExistingFrictionlessReads());
        File epubsRootDirectory = new File(Application.EPUBS_DIR);
        if (epubsRootDirectory.exists() && epubsRootDirectory.isDirectory()) {
            for (File file : epubsRootDirectory.listFiles()) {
                // Entries without a hyphen are deleted outright. Others are parsed as a directory
                // or zip name to find their content id.
                if (!file.getName().contains("-")) {
                    filesToDelete.add(file);
                } else {
                    String contentId;
                    if (file.isDirectory()) {
                        // Unzipped epub directory
                        contentId = EPubUtil.getInstance().getContentIDFromEPubDir(file.getName());
                    } else {
                        // Zipped epub file
                        contentId = EPubUtil.getInstance().getContentIDFromZippedEPubFileName(file.getName());
                    }
                    if (!libraryContentIds.contains(contentId)) {
                        filesToDelete.add(file);
                    }
                }
            }
        }

        // Delete unnecessary Content images
        Set<String> imageIds = getAllLibraryImages();
        // A null set from the failed library-image query becomes empty. Recommendation images are
        // added so they are not deleted.
        if (imageIds == null) {
            imageIds = new HashSet<String>();
        }
        Set<String> recommendationImages = database.getRecommendationImages();
        if (recommendationImages != null) {
            imageIds.addAll(recommendationImages);
        }

        File imageRootDirectory = new File(Application.IMAGES_DIR);
        if (imageRootDirectory.exists() && imageRootDirectory.isDirectory()) {
            for (File file : imageRootDirectory.listFiles()) {
                // Subdirectories and names without an extension are always removed. Other files
                // are kept only if their parsed image id is in the keep set.
                if (file.isDirectory() || !file.getName().contains(".")) {
                    filesToDelete.add(file);
                } else {
                    String imageId = ImageHelper.INSTANCE.getImageIdFromFileName(file.getName());
                    if (!imageIds.contains(imageId)) {
                        filesToDelete.add(file);
                    }
                }
            }
        }
        // Queued files are deleted in the background, then temporary files are cleaned.
        FileUtil.INSTANCE.renameAndDeleteAsync(filesToDelete);
        FileUtil.INSTANCE.cleanTempFiles();
    }

    public void deleteContent(Content content) {
        String contentId = content.getId();
        // Removes the database row and all EPUBs for the id. The download queue entry is removed
        // only for content that can be downloaded.
        database.deleteContent(contentId);
        EPubUtil.getInstance().deleteVolumeEPubs(contentId, true);

        if (content.canBeDownloaded()) {
            DownloadManager.getInstance().removeDownload(contentId);
        }
    }

    public void deleteEPubItems(String volumeId) {
        database.deleteEPubItems(volumeId);
    }

    /**
     * Removes a content from the server-side entitlement library, the client-side entitlement library, content and epub
     * tables and deletes the serialized epub from the device.
     *
     * @param contentId
     *            unique identifier of the content
     * @return     true when the content was successfully deleted from all locations.
     */
    public boolean removeFromLibrary(String contentId) {
        // Demo mode reports success without changing anything.
        if (DemoHelper.isDemoVersion()) {
            // Do not proceed with a delete operation if we're in demo mode.
            return true;
        }

        // Content with no library item cannot be removed, and false is returned.
        LibraryItem<Content> item = getLibraryItem(contentId);
        if(item == null) {
            return false;
        }
        boolean success = true;

        boolean isSideloaded = EPubUtil.getInstance().isEpubSideloaded(contentId);

        // Only store-bought content needs the server request. If it fails, nothing local changes
        // and false is returned.
        if (! isSideloaded) {
            // Remove the content from the cloud library
            success = makeContentRemovalRequest(item);
        }

        if (success) {
            // wipe content from the db
            deleteContent(item.getContent());
            TagsProvider.getInstance().removeContent(contentId);

            // The entitlement row is deleted locally only for side-loaded content.
            if (isSideloaded) {
                // wipe entitlement from the db
                EntitlementsDbProvider.getInstance().deleteEntitlement(item.getEntitlementId());
            }

            // notify listeners that we removed a content
            Intent removeItemIntent = new Intent(VOLUME_REMOVED_FROM_LIBRARY_ACTION);
            removeItemIntent.setPackage(Application.getContext().getPackageName()); // prevent other apps from handling intent
            removeItemIntent.putExtra("ContentID", contentId);
            Application.getContext().sendBroadcast(removeItemIntent);

            // External book-data listeners are told of the removal after the in-app broadcast.
            BookDataContentHelper.notifyBookRemoved(item, false);
        }

        return success;
    }

    /**
     * Archives the content. At a high level the archival process involves getting rid of certain DB
     * data as well as any files associated with the content
     * @param contentId The id of the content in question
     */
    public void archiveContent(String contentId) {
        // Does nothing unless the content is in the local library. Unlike removeFromLibrary, the
        // content row itself stays.
        Content content = getLocalContent(contentId);
        if (null != content) {
            if (content instanceof Volume) {
                // For volumes, the images-only flag and spread type go back to UNKNOWN, so they
                // are worked out again after a later download.
                resetImagesOnlyStatus((Volume) content);
                resetRenditionSpreadType((Volume) content);
            }
            EPubUtil.getInstance().deleteVolumeEPubs(contentId, true);
            database.removeContentAddOns(contentId);
            // EPUB files and content add-ons are removed and the download is paused, with true
            // passed on to pauseDownload.
            DownloadManager.getInstance().pauseDownload(contentId, true);
            // For progressive content, update the DownloadInformation during archival
            if (content.supportsProgressiveDownload()) {
                DownloadInformation downloadInfo = DownloadManager.getInstance().getDownloadInformationForVolume(contentId);
                if(downloadInfo != null) {
                    downloadInfo.clear(true);
                    downloadInfo.setIsOpenable(false);
                }
            }
            CurrentReadHelper.getInstance().onCurrentReadChanged();
            Intent archiveItemIntent = new Intent(VOLUME_ARCHIVED_ACTION);
            archiveItemIntent.setPackage(Application.getContext().getPackageName()); // prevent other apps from handling intent
            archiveItemIntent.putExtra("ContentID", contentId);
            Application.getContext().sendBroadcast(archiveItemIntent);
        }
    }

    /**
     * Deletes the content from the server-side entitlement library.
     *
     * @return true when the content was successfully deleted.
     */
    private boolean makeContentRemovalRequest(LibraryItem<Content> item) {
        // Asks OneStore to delete the entitlement by id. Its boolean result decides whether
        // removeFromLibrary changes anything locally.
        return OneStore.getInstance().deleteLibraryItem(item.getEntitlementId());
    }

    public int getLocalLibrarySize(ContentFilter filter, boolean includePreviews) {
        return database.getLocalLibrarySize(filter, includePreviews);
    }

    public int getNumFreeBooksInLibrary() {
        return database.getNumFreeBooksInLibrary();
    }

    public String getNumMagazinesInLibrary() {
        // Several counts are returned as strings by concatenation; a count of 5 becomes "5".
        return "" + database.getNumMagazinesInLibrary();
    }

    public String getNumPreviewsInLibrary() {
        return "" + database.getNumPreviewsInLibrary();
    }

    public int getNumPaidContentInLibrary() {
        return database.getNumPaidContentInLibrary();
    }

    public String getNumContentInLibrary() {
        return "" + database.getNumContentInLibrary();
    }

    public int getNumNotSideloadedContentInLibrary() {
        return database.getNumNotSideloadedContentInLibrary();
    }

    public String getNumPaidAndDownloadBooks() {
        return "" + database.getNumPaidAndDownloadBooks();
    }

    public String getNumFreeAndDownloadBooks() {
        return "" + database.getNumFreeAndDownloadBooks();
    }

    public String getNumDownloadPreviews() {
        // Counts Preview entitlements only among contents whose download status is COMPLETE.
        return "" + EntitlementsDbProvider.getInstance().getCountOfEntitlementsByAccessibility(ReadableEntitlementAccessibility.Preview, getInstance().getContentIdsWithDownloadStatus(DownloadStatus.COMPLETE));
    }

    public String getNumDownloadMagazines() {
        return "" + database.getNumDownloadMagazines();
    }

    public String geNumSideLoadedContent() {
        return "" + database.geNumSideLoadedContent();
    }

    public File copyInternalDatabaseFile(String folderPath) {
        String path = database.getDatabasePath();
        File copiedInternalDb = null;
        // Copies only when the database path is known and external storage is mounted. It returns
        // the target file, or null when no copy was attempted.
        if (path != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sourceDb = new File(path);
            copiedInternalDb = new File(folderPath + File.separator + "Kobo.db");
            Log.d(getClass().getName(), "copy database file from " + path + " to " + folderPath + File.separator + "Kobo.db");
            FileUtil.INSTANCE.copyFile(sourceDb, copiedInternalDb);
        } else {
            Log.e(getClass().getName(), "Unable to copy the database since the SD card can not be found.");
        }
        return copiedInternalDb;
    }

    public void copyInternalDatabaseFileToRoot() {
        copyInternalDatabaseFile(Application.ROOT_DIR);
    }

    public void resetImagesOnlyStatus(Volume volume) {
        // Resets both the in-memory object and its database row. The false argument limits the
        // reset to this volume's id.
        volume.setIsImagesOnly(Volume.ImagesOnlyStatus.UNKNOWN);
        database.resetImagesOnlyStatus(false, volume.getId());
    }

    public void resetImagesOnlyStatusForAllContent() {
        // The true argument with a null id resets the flag for every content.
        database.resetImagesOnlyStatus(true, null);
    }

    public void resetRenditionSpreadType(Volume volume) {
        // Same per-volume pattern as resetImagesOnlyStatus, applied to the rendition spread type.
        volume.getEPubInfo().setRenditionSpreadType(RenditionSpreadType.UNKNOWN);
        database.resetRenditionSpreadType(false, volume.getId());
    }

    public void resetRenditionSpreadTypeForAllContent() {
        database.resetRenditionSpreadType(true, null);
    }

    public void copyTemporaryDatabaseFileToInternalDb() {
        // Copies the root directory's database copy to a databases path under the external storage
        // directory. It logs and returns when storage is unmounted or the copy is missing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File targetDb = new File(Environment.getExternalStorageDirectory().getPath() + "/" + Application.getContext().getPackageName() + "/databases/" + Application.DATABASE_NAME);
            File tempDb = new File(Application.ROOT_DIR + File.separator + "Kobo.db");
            if (tempDb.exists()) {
                FileUtil.INSTANCE.copyFile(tempDb, targetDb);
            } else {
                Log.e(getClass().getName(), "Unable to copy the database since there is no temporary db file.");
            }
        } else {
            Log.e(getClass().getName(), "Unable to copy the database since the SD card can not be found.");
        }
    }

    // Copies the demo database from the assets to the internal database.
    public static void copyDemoDbToInternalDatabase() {
        InputStream demoDb = null;
        try {
            demoDb = Application.getContext().getAssets().open("DemoKoboDb.db");
            File internalDb = Application.getContext().getDatabasePath(Application.DATABASE_NAME);
            FileUtil.INSTANCE.saveStream(demoDb, internalDb);
        } catch (IOException e) {
            Log.e(SaxLiveContentProvider.class.getName(), "Unable to copy the database", e);
        } finally {
            // The asset stream is closed whether the copy succeeded or failed.
            FileUtil.INSTANCE.closeStream(demoDb);
        }
    }

    public void updateHighlightColor(String highlightID, Highlight.HighlightColor highlightColor) {
        // An empty id or a null color skips the update. The color is stored as its CSS class name
        // in the HighlightColor column.
        if (!TextUtils.isEmpty(highlightID) && highlightColor != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("HighlightColor", highlightColor.getCssClassName());
            database.updateHighlightValues(highlightID, contentValues);
        }
    }

    public void saveHighlight(Highlight highlight, boolean postUpdateAnnotationsInventoryCommand) {
        database.saveHighlight(highlight);
        // The annotation-count notification is optional, so batch imports can skip it.
        if (postUpdateAnnotationsInventoryCommand) {
            notifyNumAnnotationsChanged(highlight.getContentID());
        }
    }

    public void saveHighlights(List<Highlight> highlights, boolean postUpdateAnnotationsInventoryCommand) {
        database.saveHighlights(highlights);
        if (postUpdateAnnotationsInventoryCommand) {
            // A set collapses highlights from the same volume, so each volume is announced once.
            Set<String> volumeIds = new HashSet<String>();
            for (Highlight highlight : highlights) {
                volumeIds.add(highlight.getContentID());
            }
            notifyNumAnnotationsChanged(new ArrayList<String>(volumeIds));
        }
    }

    private void notifyNumAnnotationsChanged(String volumeId) {
        ArrayList<String> volumeIds = new ArrayList<String>();
        volumeIds.add(volumeId);
        notifyNumAnnotationsChanged(volumeIds);
    }

    private void notifyNumAnnotationsChanged(ArrayList<String> volumeIds) {
        BookDataContentChangedNotifier.notifyNumAnnotationsChanged(Application.getContext(), volumeIds);
    }

    public List<Highlight> getHighlightList(String localContentId, ContentDbProvider.HighlightFilter includeDeletedAndAlterData) {
        return database.getHighlightsInProgressOrder(localContentId, -1, includeDeletedAndAlterData);
    }

    public List<Highlight> getHighlightsToApplyForChapter(String contentId, int chapterProgress) {
        return database.getAllHighlights(contentId, chapterProgress);
    }

    public boolean needsHighlightMigration() {
        // Migration is needed as long as an "OldHighlights" table still exists.
        return database.getTableNames().contains("OldHighlights");
    }

    /**
     * Gets the Highlights table entry with the given id.
     * @param highlightId  the id of the highlight to retrieve
     * @return the matching Highlight in the Highlights table, or null if no such Highlights exists
     */
    public Highlight getHighlight(String highlightId) {
        return database.getHighlight(highlightId);
    }

    /**
     * Gets the Highlight table entry with the given cloud ID.
     * @param cloudId  the cloudId of the highlight to retrieve
     * @return the matching Highlight in the Highlights table, or null if no such Highlight exists
     */
    public Highlight getHighlightByCloudId(String cloudId) {
        return database.getHighlightByCloudId(cloudId);
    }

    public List<Highlight> getUnsentNewHighlights() {
        return database.getUnsentNewHighlights();
    }

    public List<Highlight> getUnsentUpdatedHighlights() {
        return database.getUnsentUpdatedHighlights();
    }

    public void clearHighlightsTable() {
        // Empties the whole Highlights table without notifying annotation-count listeners.
        database.clearTable("Highlights");

    }

    public void markAllHighlightsForDeletion() {
        database.markAllHighlightsForDeletion();
    }

    public void deleteHighlight(Highlight highlight) {
        // The deletion is stamped with the current standard date, then the volume's annotation
        // count is announced.
        database.deleteHighlight(highlight.getId(), DateUtil.getStandardDate());
        notifyNumAnnotationsChanged(highlight.getContentID());
    }

    public void deleteCloudHighlights(List<Highlight> highlights) {
        // Gets null rather than an empty list when there are no highlights, and passes it on to
        // the database.
        List<String> ids = getCloudIdsForDeletion(highlights);
        database.deleteCloudHighlights(ids);

        ArrayList<String> volumeIds = new ArrayList<String>();
        for (Highlight highlight : highlights) {
            // Highlights without a content id are left out of the notification. The list is not
            // deduplicated, unlike in saveHighlights.
            if (!TextUtils.isEmpty(highlight.getContentID())) {
                volumeIds.add(highlight.getContentID());
            }
        }
        notifyNumAnnotationsChanged(volumeIds);
    }

    private List<String> getCloudIdsForDeletion(List<Highlight> highlights) {
        List<String> result = null;
        // Collects each highlight's cloud id in input order. Null or empty input yields null.
        if (highlights != null && !highlights.isEmpty()) {
            result = new ArrayList<String>();
            for (Highlight highlight : highlights) {
                result.add(highlight.getCloudID());
            }
        }
        return result;
    }

    public List<Highlight> getDeletedCloudHighlights() {
        return database.getDeletedCloudHighlights();
    }

    public void cleanupLocalHighlights() {
        database.cleanupLocalHighlights();
    }

    public int getNumHighlights(String localContentId, ContentDbProvider.HighlightFilter includeDeletedAndAlterData) {
        return database.getNumHighlights(localContentId, includeDeletedAndAlterData);
    }

    public List<Dogear> getDogears(String localContentID) {
        return database.getDogears(localContentID);
    }

    public List<Dogear> getDogears(String contentId, int chapter) {
        return database.getDogears(contentId, chapter);
    }

    public int getNumDogears(String contentId) {
        return database.getNumDogears(contentId);
    }

    public void saveDogear(Dogear dogear) {
        // Each new dogear triggers an annotation-count notification and a CREATE_BOOKMARK
        // analytics event.
        database.saveDogear(dogear);
        notifyNumAnnotationsChanged(dogear.getContentId());
        Analytics.trackEvent(AnalyticsConstants.AnalyticEvent.CREATE_BOOKMARK);
    }

    public void deleteDogears(final List<Dogear> dogears) {
        // Runs on a background task, so the caller returns before the deletion. The caller must
        // not change the list afterwards, because the task reads it later.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                database.deleteDogears(dogears);
                Set<String> volumeIds = new HashSet<String>();
                for (Dogear dogear : dogears) {
                    volumeIds.add(dogear.getContentId());
                }
                notifyNumAnnotationsChanged(new ArrayList<String>(volumeIds));
            }
        }.submit();
    }

    public void deleteDogear(Dogear dogear) {
        // Runs on the calling thread, unlike deleteDogears.
        List<Dogear> dogears = new ArrayList<Dogear>(1);
        dogears.add(dogear);
        database.deleteDogears(dogears);
        notifyNumAnnotationsChanged(dogear.getContentId());
    }

    public void clearTasteProfileFeedbackTable() {
        database.clearTable("Taste_Profile_Feedback");
    }

    public List<SpineItem> getSpineItemsForVolume(String volumeID) {
        return database.getSpineItems(volumeID);
    }

    public void deleteSpineItemsForVolume(String volumeID) {
        database.deleteSpineItems(volumeID);
    }

    public void saveSpineItemsForVolume(String volumeId, List<SpineItem> spineItems) {
        database.saveSpineItems(volumeId, spineItems);
    }

    /**
     * Moves the Kobo folder contents from the internal files directory to the current root.
     */
    public void migrateKoboFolderContentsFromInternalToExternal() {

        // The old root is the app's internal files directory with a trailing separator. Migration
        // moves the packages directory, continues past errors, and does not assume a shared mount
        // point.
        String oldInternalPathRoot = Application.getContext().getFilesDir() + File.separator;

        migrateKoboFolderContents(oldInternalPathRoot, true, false, true);
    }

    public FileMigrationResult migrateKoboFolderContents(String oldInternalPathRoot, boolean migrateRootPackagesDir, boolean oldAndNewPathShareMountPoint, boolean continueOnError) {

        // Starts as successful. The packages flag is preset true when packages are not being
        // migrated, so skipping them does not count as failure.
        FileMigrationResult fileMigrationResult = new FileMigrationResult();
        fileMigrationResult.packagesDirMigrationSuccess = !migrateRootPackagesDir;
        fileMigrationResult.fileMigrationSuccess = true;

        File epubsDir = new File(oldInternalPathRoot + Application.EPUBS);
        if (epubsDir.exists()) {
            if (oldAndNewPathShareMountPoint) {
                // On a shared mount point the whole EPUB directory is moved in one call.
                fileMigrationResult.epubDirMigrationSuccess = FileUtil.INSTANCE.moveContentsSafely(epubsDir, new File(Application.EPUBS_DIR));
            } else {
                boolean epubDirMigrated = true;
                File[] oldEpubDirs = epubsDir.listFiles();
                if (oldEpubDirs != null) {
                    for (File oldEpubDir : oldEpubDirs) {
                        File newEpubDir = new File(Application.EPUBS_DIR, oldEpubDir.getName());
                        // Each EPUB subdirectory is moved separately. After the first failure the
                        // short-circuit stops any further moves, so later ones stay in the old
                        // location.
                        if (epubDirMigrated && FileUtil.INSTANCE.moveContents(oldEpubDir, newEpubDir, false)) {
                            epubDirMigrated = true;
                        } else {
                            epubDirMigrated = false;
                        }
                    }
                }
                if (epubDirMigrated) {
                    // If it was moved, then delete it. If there was an issue, better to leave the file
                    FileUtil.INSTANCE.deleteDir(epubsDir);
                }
                fileMigrationResult.epubDirMigrationSuccess = epubDirMigrated;
            }

            // The EPUB result becomes the overall file result, and the method returns early on
            // failure unless continueOnError is set.
            fileMigrationResult.fileMigrationSuccess = fileMigrationResult.epubDirMigrationSuccess;
            if(!fileMigrationResult.fileMigrationSuccess && !continueOnError) {
                return fileMigrationResult;
            }
            try {
                // Stored EPubItem paths are rewritten from the old root to Application.ROOT_DIR. A
                // failure is recorded separately and is not folded into fileMigrationSuccess.
                fileMigrationResult.databaseMigrationSuccess = database.migrateAllEPubItemPaths(oldInternalPathRoot, Application.ROOT_DIR);
                Log.d(TAG, "Migration of the paths inside the EPubItem values successful");
            } catch (Exception e) {
                // The migration of the database failed. Logging the error
                Log.e(TAG, "Unable to migrate the paths inside the EPubItem values", e);
                fileMigrationResult.databaseMigrationSuccess = false;
            }
            if(!fileMigrationResult.databaseMigrationSuccess && !continueOnError) {
                return fileMigrationResult;
            }
        }

        File imagesDir = new File(oldInternalPathRoot + Application.IMAGES);
        File targetImagesDir = new File(Application.IMAGES_DIR);
        // Images are moved whether or not an EPUB directory existed.
        fileMigrationResult.imagesDirMigrationSuccess = moveContentsHelper(oldAndNewPathShareMountPoint, imagesDir, targetImagesDir);

        fileMigrationResult.fileMigrationSuccess = fileMigrationResult.fileMigrationSuccess && fileMigrationResult.imagesDirMigrationSuccess;

        // If we failed to move one of the path and the boolean continueOnError is false
        // there is no need to proceed.
        if((fileMigrationResult.fileMigrationSuccess || continueOnError) && (fileMigrationResult.fileMigrationSuccess || continueOnError)) {

            // Packages are moved only on request, and their result is folded into the overall file
            // result.
            if(migrateRootPackagesDir) {
                File packages = new File(oldInternalPathRoot + "packages" + File.separator);
                File targetPackages = new File(Application.getPackagesDir());
                fileMigrationResult.packagesDirMigrationSuccess = moveContentsHelper(oldAndNewPathShareMountPoint, packages, targetPackages);

                fileMigrationResult.fileMigrationSuccess = fileMigrationResult.fileMigrationSuccess && fileMigrationResult.packagesDirMigrationSuccess;

                if(!fileMigrationResult.fileMigrationSuccess && !continueOnError) {
                    return fileMigrationResult;
                }
            }

            // The old root is deleted only when every move succeeded, and the delete's own result
            // becomes the final file result.
            if (fileMigrationResult.fileMigrationSuccess) {
                fileMigrationResult.fileMigrationSuccess = FileUtil.INSTANCE.deleteDir(oldInternalPathRoot);
            }
        }

        return fileMigrationResult;
    }

    private boolean moveContentsHelper(boolean oldAndNewPathShareMountPoint, File oldDir, File targetDir) {
        boolean success;
        // On a shared mount point moveContentsSafely is used; otherwise moveContents is called
        // with false.
        if(oldAndNewPathShareMountPoint) {
            success = FileUtil.INSTANCE.moveContentsSafely(oldDir, targetDir);
        } else {
            success = FileUtil.INSTANCE.moveContents(oldDir, targetDir, false);
        }
        return success;
    }

    public Set<String> getLibraryContentIDs() {
        return database.getLibraryContentIDs();
    }

    public Set<String> getLibraryBookContentIds() {
        return database.getLibraryBookContentIds();
    }

    public List<Content> getShelfContents(LibraryListType listType, String shelfId) {
        // Copied into a new ArrayList, so callers get a list of their own.
        return new ArrayList<Content>(database.getShelfContents(listType, shelfId));
    }

    public Map<String, Content> getAllCloudLibraryMagazines() {
        return database.getAllCloudLibraryMagazines();
    }

    public List<Content> getLibraryContentsByRecentRead() {
        // Default parameters with no limit or filters set, so all library contents come back in
        // recently read order.
        SqlBuilder.RecentlyReadVolumesParams params = new SqlBuilder.RecentlyReadVolumesParams();
        return database.getMostRecentlyReadContents(params);
    }

    public Cursor getNewMagazineCount() {
        return database.getNewMagazineCount();
    }

   public Magazine getCurrentMagazineIssue(String magazineId) {
        return database.getCurrentMagazineIssue(magazineId);
    }

    public void updateMagazineZoomScale(String magazineId, double zoomScale) {
        database.updateMagazineZoom(magazineId, zoomScale);
    }

    public Collection<LibraryItem<Content>> getLibrarySearchResults(String query) {
        // The user's wildcard query is turned into a SQL LIKE pattern, and the matches are wrapped
        // as library items.
        String likeQuery = StringUtil.INSTANCE.wildcardToSQLLike(query, true);
        Map<String, Content> contents = database.searchLibraryContents(likeQuery);
        return getLibraryItems(contents.values());
    }

    public int getVolumeSize(String volumeId) {
        return database.getVolumeSize(volumeId);
    }

    public boolean isFrictionlessReadingEnabled(String volumeId) {
        return database.isFrictionlessReadingEnabled(volumeId);
    }

    public void setIsFrictionlessReadingEnabled(String volumeId, boolean isEnabled) {
        database.setIsFrictionlessReadingEnabled(volumeId, isEnabled);
    }

    public boolean isLibraryEmpty() {
        // A count of zero or less means empty.
        return database.getNumContentInLibrary() <= 0;
    }

    /**
     * Returns a library item for the library content with the provided <code>contentId</code>.
     *
     * @return the library item or null if it could not be retrieved
     */
    public LibraryItem<Content> getLibraryItem(String contentId) {
        return getLibraryItem(contentId, false);
    }

    /**
     * Returns a library item for the content with the provided <code>contentId</code>.
     *
     * @param contentId         The id of the content
     * @param includeNonLibrary whether content outside of the library is included
     *
     * @return the library item or null if it could not be retrieved
     */
    public LibraryItem<Content> getLibraryItem(String contentId, boolean includeNonLibrary){
        // Lookup and item assembly are handled by LibraryItemsGetter; this class only forwards to
        // it.
        return LibraryItemsGetter.getLibraryItem(contentId, includeNonLibrary);
    }

    public <T extends Content> LibraryItem<T> getLibraryItem(T content) {
        return getLibraryItem(content, false);
    }

    /**
     * Returns the <code>LibraryItem[T]</code> for the given content.
     *
     * @param content The content of the LibraryItem
     * @param includeNonLibrary whether content outside of the library is included
     *
     * @return The LibraryItem
     */
    public <T extends Content> LibraryItem<T> getLibraryItem(T content, boolean includeNonLibrary) {
        return LibraryItemsGetter.getLibraryItem(content, includeNonLibrary);
    }

    /**
     * Returns the library items of the contents with the given ids.
     *
     * @param contentIds list of content ids for which we will retrieve the library items
     * @return the library items
     */
    public List<LibraryItem<Content>> getLibraryItemsById(Collection<String> contentIds) {
        return LibraryItemsGetter.getLibraryItemsByContentId(contentIds);
    }

    public <T extends Content> List<LibraryItem<T>> getLibraryItems(Collection<T> contents) {
        return LibraryItemsGetter.getLibraryItems(contents);
    }

    public Map<String, Content> getContentsByRevisionId(Collection<String> revisionIds) {
        return database.getContentsByRevisionId(revisionIds);
    }

    public List<Content> getContentsByCrossRevisionId(List<String> crossRevisionIds) {
        // The database map has no order, so results are rebuilt in the order of crossRevisionIds.
        // Ids with no content are skipped, and repeated ids give repeated entries.
        Map<String, Content> contentMap = database.getContentsByCrossRevisionId(crossRevisionIds);
        // Order List according to crossRevisionIds
        List<Content> contents = new ArrayList<Content>(contentMap.size());
        for (String crossRevisionId : crossRevisionIds) {
            Content content = contentMap.get(crossRevisionId);
            if (content != null) {
                contents.add(content);
            }
        }
        return contents;
    }

    public void updateContentRevisionIds(List<Pair<String, String>> oldNewContentRevIds) {
        // Each pair is forwarded to the database as an old and a new revision id.
        database.updateContentRevisionIds(oldNewContentRevIds);
    }
}
