package com.mirivio.android.util;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.KoboException;
import com.mirivio.android.content.ChapterState;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentOrigin;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.EPubInfo;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.RenditionSpreadType;
import com.mirivio.android.content.SMILInfo;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.content.library.item.ProgressEstimator;
import com.mirivio.android.crypto.Crypto2;
import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.providers.PriceProvider;
import com.mirivio.android.providers.UserProvider;
import com.mirivio.android.providers.api.onestore.enums.ReadableEntitlementAccessibility;
import com.mirivio.android.providers.api.onestore.responses.entitlements.ReadableEntitlement;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.entitlements.EntitlementsDbProvider;
import com.mirivio.android.providers.responsehandlers.AppleDisplayOptionsHandler;
import com.mirivio.android.providers.responsehandlers.CoverHandler;
import com.mirivio.android.providers.responsehandlers.EPubContainerHandler;
import com.mirivio.android.providers.responsehandlers.FixedLayoutCoverHandler;
import com.mirivio.android.providers.responsehandlers.NCXHandler;
import com.mirivio.android.reading.EPubParsingException;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.reading.common.ChapterLoadHelper;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class EPubUtil {

    /**
     * Matches a body whose content is only tags, whitespace and non-breaking-space entities. A
     * page holding just an img, an svg or empty divs matches, while any visible text makes the
     * match fail.
     */
    private static final Pattern IMAGE_ONLY_REGEX = Pattern.compile("<body[^>]*>(?:<[^>]*>|[\\s]|&nbsp;|&#x00A0;)*</body>", Pattern.CASE_INSENSITIVE);
    /**
     * Detects an object element that embeds SVG; a page containing one is not treated as a plain
     * image page.
     */
    private static final Pattern SVG_OBJECT_REGEX = Pattern.compile("<object[^>]*?type=[\"']image/svg\\+xml[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Captures an img tag's src value in group 1, for example "../images/p1.jpg" from <img
     * src="../images/p1.jpg"/>.
     */
    private static final Pattern GET_IMAGE_REGEX = Pattern.compile("<img[^>]*?src=[\"'](.*?)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Captures an SVG image element's xlink:href in group 1; it is consulted only when a page has
     * no img tag.
     */
    private static final Pattern GET_SVG_IMAGE_REGEX = Pattern.compile("<image[^>]*?xlink:href=[\"'](.*?)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * Any anchor with an href inside an image page counts as a link and disqualifies the page,
     * unless IS_JAPAN_APP is set.
     */
    private static final Pattern A_REGEX = Pattern.compile("<a[^>]*?href=[\"'](.*?)[\"'][^>]*>",          Pattern.CASE_INSENSITIVE);

    /**
     * These three locate the head close, body start and body close tags that injectHTML wraps with
     * its column divs. Whitespace before the closing bracket and attributes on body are tolerated.
     */
    private static final Pattern HEAD_CLOSE = Pattern.compile("</head\\s*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY = Pattern.compile("<body\\s*[^>]*?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_CLOSE = Pattern.compile("</body\\s*>", Pattern.CASE_INSENSITIVE);

    /**
     * Relative paths of a script and a stylesheet, both built with the platform separator.
     */
    public static final String JS_PATH =  "js" + File.separator + "kobo-android.js";
    public static final String CSS_PATH =  "css" + File.separator + "kobo-android.css";

    /**
     * Locations of the container, encryption and two display-options files, relative to a book
     * root as returned by getEPubSavePath.
     */
    private static final String PATH_TO_CONTAINER = "META-INF" + File.separator + "container.xml";
    private static final String PATH_TO_OBFUSCATION_FILE = "META-INF" + File.separator +  "encryption.xml";
    private static final String PATH_TO_APPLE_DISPLAY_OPTIONS = "META-INF" + File.separator +  "com.apple.ibooks.display-options.xml";
    private static final String PATH_TO_KOBO_DISPLAY_OPTIONS = "META-INF" + File.separator +  "com.mirivio.display-options.xml";

    /**
     * Shared instance; since the class has no instance fields, every caller uses the same
     * stateless helper.
     */
    private static final EPubUtil INSTANCE = new EPubUtil();

    /**
     * Captures the number after "height", allowing spaces and quotes around the "=". Both
     * height="600" and the "height=600" inside a viewport meta content yield 600 in group 1; the
     * width pattern works the same way.
     */
    public static final Pattern VIEWPORT_HEIGHT_PATTERN = Pattern.compile("height[\\s\\\"\\']*=[\\s\\\"\\']*([0-9]+)",
            Pattern.CASE_INSENSITIVE);
    public static final Pattern VIEWPORT_WIDTH_PATTERN = Pattern.compile("width[\\s\\\"\\']*=[\\s\\\"\\']*([0-9]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Anchored at the end and case-insensitive only for the extension. "ch1.XHTML" and "p.png"
     * match, while "page" and "notes.txt" do not; stripAnchor uses it to decide whether the text
     * before a "#" is a file name.
     */
    private static final Pattern VALID_FILE_PATH_PATTERN = Pattern.compile("((\\.(?i)(htm|html|xhtml|xml|jpg|jpeg|png|gif|svg))$)");

    private EPubUtil() {
        // prevent instantiation
    }

    public static EPubUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the last "-" and everything after it, turning a directory name such as "abc-3" into
     * "abc".
     */
    public String getContentIDFromEPubDir(String contentID) {
        return contentID.substring(0, contentID.lastIndexOf("-"));
    }

    /**
     * Removes every "-temp" first and then the trailing level, so "abc-3-temp" becomes "abc-3" and
     * then "abc".
     */
    public String getContentIDFromZippedEPubFileName(String name) {
    	name = name.replace("-temp", "");
        return name.substring(0, name.lastIndexOf("-"));
    }

    /**
     * Every book path is built here: EPUBS_DIR plus "contentID-level" and a trailing separator, so
     * level 3 of "abc" is EPUBS_DIR + "abc-3/". The trailing separator lets callers append
     * relative paths such as the META-INF entries directly.
     */
    public String getEPubSavePath(String contentID, int level) {
        return Application.EPUBS_DIR + contentID + "-" + level + File.separator;
    }

    /**
     * The trailing separator is stripped before the suffix is added. This places the zip beside
     * the directory as "abc-3-temp" rather than inside it.
     */
    public String getZippedEPubSavePath(String contentID, int level) {
        String path = getEPubSavePath(contentID, level);
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return (path +"-temp");
    }
    
    /**
     * Same derivation as the temp zip, giving "abc-3-downloaded" next to the book directory.
     */
    public String getDownloadedEPubSavePath(String contentID, int level) {
    	String path = getEPubSavePath(contentID, level);
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }
        return path + "-downloaded";
    }
    
    /**
     * Removes a fragment only when the text before the last "#" ends in a known markup or image
     * extension. "ch1.xhtml#p5" gives "ch1.xhtml", while "page#2" is returned unchanged because
     * "page" has no such extension.
     */
    public String stripAnchor(String href) {
        int i = href.lastIndexOf('#');
        String result = href;
        if (i >= 0) {
            String newResults = href.substring(0, i);
            Matcher matcher = VALID_FILE_PATH_PATTERN.matcher(newResults);
            if (matcher.find()) {
                result = newResults;
            }
        }
        return result;
    }

    /**
     * Percent-decodes the path with Uri.decode first, so "My%20Book" opens "My Book". It then
     * reads the whole file with one read call into a buffer sized from File.length(). Returns null
     * when the file can't be opened or read; an empty file reads 0 bytes and yields an empty
     * array.
     */
    public byte[] getFileBytes(String path) {
        InputStream is = null;
        File file = new File(Uri.decode(path));
        byte[] buffer = new byte[(int) file.length()];
        int numRead = 0;
        try {
            is = new FileInputStream(file);
            // With log saving on, the stream is wrapped so that an MD5 of the bytes read can be
            // logged as 32 hex digits once the read is done.
            if (Log.shouldSaveLogs()) {
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");
                    is = new DigestInputStream(is, md);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(this.getClass().toString(), "", e);
                }
            }
            numRead = is.read(buffer);
            if (Log.shouldSaveLogs()) {
                MessageDigest md = ((DigestInputStream) is).getMessageDigest();
                BigInteger bigInt = new BigInteger(1, md.digest());
                Log.e("decrypt", path + ":" + String.format("%1$032x", bigInt));
            }
        } catch (FileNotFoundException e) {
            Log.e(this.getClass().toString(), "", e);
            return null;
        } catch (IOException e) {
            Log.e(this.getClass().toString(), "", e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // no need to raise an exception here
                }
            }
        }
        // A short read, or -1 at end of stream, is reported as a failure instead of returning a
        // partly filled buffer.
        if (numRead == -1 || numRead != file.length()) {
            Log.e("EPubUtil", "Reading file incomplete");
            return null;

        }
        return buffer;
    }

    /**
     * Returns null both when the file can't be read and when Crypto2.decode yields null. Only the
     * second case is logged here, because getFileBytes logs its own failures.
     */
    public byte[] getDecryptedFileBytes(String path, String key) {
        byte[] inputData = getFileBytes(path);
        byte[] outputData = inputData == null ? null : Crypto2.decode(inputData, key);
        if (inputData != null && outputData == null) {
            Log.e("EPubUtil", "Failed to decrypt data. Path: " + path);
        }
        return outputData;
    }

    /**
     * Same contract as getDecryptedFileBytes but with the side-loaded decoding routine;
     * readDataFromEPubItem picks between the two.
     */
    public byte[] getSideLoadedDecryptedFileBytes(String path, String key) {
        byte[] inputData = getFileBytes(path);
        byte[] outputData = inputData == null ? null : Crypto2.sideLoadedDecode(inputData, key);
        if (inputData != null && outputData == null) {
            Log.e("EPubUtil", "Failed to decrypt data. Path: " + path);
        }
        return outputData;
    }

    /**
     * Probes levels 3, 2 and 1 in that order and returns the first whose directory exists. A
     * result of 0 means none of them exist, since the level 0 directory is never checked.
     */
    public int getHighestExistingEPubLevel(String contentID) {
        File epubFile = new File(getEPubSavePath(contentID, 3));
        int level = 0;
        if (epubFile.exists()) {
            level = 3;
        } else {
            epubFile = new File(getEPubSavePath(contentID, 2));
            if (epubFile.exists()) {
                level = 2;
            } else {
                epubFile = new File(getEPubSavePath(contentID, 1));
                if (epubFile.exists()) {
                    level = 1;
                }
            }
        }
        return level;
    }
    
    /**
     * Get the highest existing ePub level on this device for this volume for the current active user.
     * An anonymous user always gets level 0, even if a higher level exists.
     */
    public int getHighestExistingEPubLevelForCurrentUser(String contentID) {
        return UserProvider.getInstance().isAnonymousUser() ? 0 : getHighestExistingEPubLevel(contentID);
    }
    
    /**
     * Runs a depth-first search of one level's directory for a file whose name ends with the given
     * suffix. Returns null when the directory can't be listed or nothing matches.
     */
    public File findUniqueFilePathInEPub(String contentID, int level, String contains) {
        return findUniqueFilePathInEPubHelper(new File(getEPubSavePath(contentID, level)), contains);
    }

    /**
     * Covers levels 0 through 3, then removes the volume's item and spine rows from the content
     * database.
     */
    public void deleteVolumeEPubs(String contentID, boolean deleteTempFiles) {
        for (int level = 0; level <= 3; ++level) {
            deleteEpubForLevel(contentID, level, deleteTempFiles);
        }
        SaxLiveContentProvider.getInstance().deleteEPubItems(contentID);
        SaxLiveContentProvider.getInstance().deleteSpineItemsForVolume(contentID);
    }

    /**
     * Deletes every level strictly below ePubLevel, including temp and downloaded files. With
     * ePubLevel 3 that is levels 0, 1 and 2; with 0, nothing is deleted.
     */
    public void deleteAllLowerLevelEPubs(String contentID, int ePubLevel) {
        for (int level = 0; level < ePubLevel; ++level) {
            deleteEpubForLevel(contentID, level, true);
        }
    }

    /**
     * generateSideloadedContent creates side-loaded IDs with exactly this "S-" prefix.
     */
    public boolean isEpubSideloaded(String contentId) {
        return contentId.startsWith("S-");
    }

    /**
     * The book directory is renamed and removed in the background through FileUtil, while the temp
     * zip and the downloaded file are deleted at once. The results of delete are not checked.
     */
    private void deleteEpubForLevel(String contentID, int level, boolean deleteTempFile) {
        File f = new File(getEPubSavePath(contentID, level));
        if (f.exists() && f.isDirectory()) {
            FileUtil.INSTANCE.renameAndDeleteAsync(f);
        }
        if (deleteTempFile) {
            f = new File(getZippedEPubSavePath(contentID, level));
            if (f.exists()) {
                f.delete();
            }
            f = new File(getDownloadedEPubSavePath(contentID, level));
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Collects the level 3 paths of library books whose entitlement is only a preview but whose
     * level 3 directory is still on disk. Three paths are added per book whether or not the temp
     * and downloaded files exist, so callers must cope with missing files.
     */
    public List<File> getEpubFilePathsOfExpiredSubscriptionBooks() {
        List<File> filePaths = new ArrayList<File>();

        Set<String> contentIds = SaxLiveContentProvider.getInstance().getLibraryBookContentIds();

        Collection<ReadableEntitlement> readableEntitlements = EntitlementsDbProvider.getInstance().getEntitlementsByContentIds(contentIds).values();
        for(ReadableEntitlement readableEntitlement : readableEntitlements) {
            if (!readableEntitlement.isPreview()) {
                continue;
            }

            // The entitlement's revision ID serves as the content ID for every on-disk lookup
            // below.
            int localEPubLevel = getInstance().getHighestExistingEPubLevel(readableEntitlement.mRevisionId);

            if (localEPubLevel > 2) {
                // if entitlement is Preview, but we have level 3 ePub
                filePaths.add(new File(getEPubSavePath(readableEntitlement.mRevisionId, 3)));
                filePaths.add(new File(getZippedEPubSavePath(readableEntitlement.mRevisionId, 3)));
                filePaths.add(new File(getDownloadedEPubSavePath(readableEntitlement.mRevisionId, 3)));
            }
        }

        return filePaths;
    }

    /**
     * For each pair, gathers the existing book directories and temp zips of levels 0 to 3, found
     * from the first element. From the second element it gathers every existing saved image of
     * each ImageType. The "-downloaded" files are not included.
     */
    public ArrayList<File> getAllEpubFiles(ArrayList<Pair<String, String>> contentIDsAndImageIDs) {
        ArrayList<File> files = new ArrayList<File>();
        for (int i=0; i != contentIDsAndImageIDs.size(); ++i) {
            String contentID = contentIDsAndImageIDs.get(i).first;
            for (int level = 0; level <= 3; ++level) {
                File epubFile = new File(getEPubSavePath(contentID, level));
                if (epubFile.exists()) {
                    files.add(epubFile);
                }
                epubFile = new File(getZippedEPubSavePath(contentID, level));
                if (epubFile.exists()) {
                    files.add(epubFile);
                }
            }
            String imageID = contentIDsAndImageIDs.get(i).second;
            for (ImageType imageType : ImageType.values()) {
                File f = new File(ImageHelper.INSTANCE.getImageSavePath(new ImageConfig(imageID, imageType)));
                if (f.exists()) {
                    files.add(f);
                }
            }
        }
        return files;
    }

    /**
     * Any exception from the zip lookup is logged and turned into null, which readEPubMetaData
     * then reports as a missing zip entry.
     */
    public String getNCXZipEntry(String zippedEPubPath) {
        String ncxPath = null;
        try {
            ncxPath = ZipHelper.INSTANCE.findUniqueEntryByExtension(zippedEPubPath, ".ncx");
        } catch (Exception e) {
            Log.e("Searching for ncx file", "Could not find zip entry", e);
            ncxPath = null;
        }
        return ncxPath;
    }

    public File getNCXFile(String contentID, int ePubLevel) {
        return findUniqueFilePathInEPub(contentID, ePubLevel, ".ncx");
    }

    /**
     * Parses META-INF/container.xml inside the zip and returns the package path the handler found,
     * relative to the zip root. A parse error is logged, and whatever the handler collected is
     * returned, possibly null.
     */
    public String getOPFZipEntry(String zippedEPubPath) {
        EPubContainerHandler handler = new EPubContainerHandler();
        try {
            XmlHelper.INSTANCE.parseZipEntry(zippedEPubPath,  PATH_TO_CONTAINER, handler);
        } catch (EPubParsingException e) {
            Log.e(this.getClass().toString(), "", e);
        }
        return handler.getResult();
    }

    /**
     * Resolves the package file named by the extracted container.xml against the book root.
     * Returns null unless the container names a path and that file exists.
     */
    public File getOPFFile(String contentID, int ePubLevel) {
        String path = getEPubSavePath(contentID, ePubLevel) +  PATH_TO_CONTAINER;

        File containerFile = new File(path);
        File opfFile = null;
        EPubContainerHandler handler = new EPubContainerHandler();
        try {
            XmlHelper.INSTANCE.parseFile(containerFile, handler);
        } catch (EPubParsingException e) {
            Log.e(this.getClass().toString(), "", e);
        }
        String result = handler.getResult();
        if (result != null) {
            opfFile = new File(getEPubSavePath(contentID, ePubLevel) + result);
            if (!opfFile.exists()) {
                opfFile = null;
            }
        }
        return opfFile;
    }

    /**
     * Uses the navigation document path stored on EPubInfo as is. This is null before the OPF has
     * been read or when the book has no navigation document.
     */
    public File getNAVFile(EPubInfo epubInfo) {
        return epubInfo.getNavigationDocumentPath() != null ? new File(epubInfo.getNavigationDocumentPath()) : null;
    }

    public File getObfuscationFile(String contentID, int ePubLevel) {
        String path = getEPubSavePath(contentID, ePubLevel) + PATH_TO_OBFUSCATION_FILE;
        File containerFile = new File(path);
        if (!containerFile.exists()) {
            containerFile = null;
        }
        return containerFile;
    }

    /**
     * Only levels 1, 2 and 3 are valid; 0 is excluded, although the delete loops also visit a
     * level 0 directory.
     */
    public boolean isValidEPubLevel(int level) {
        return level > 0 && level <= 3;
    }

    /**
     * Builds a content object through its public constructor taking a ContentOrigin, tags it
     * SIDE_LOADED, and gives it an "S-" plus random-UUID ID that isEpubSideloaded recognises. A
     * reflection failure is logged and the method returns null, so the class must expose that
     * constructor.
     */
    public <T extends Content> T generateSideloadedContent(Class<T> c) {
        T content = null;
        try {
            Constructor<T> constructor = c.getConstructor(new Class[] { ContentOrigin.class });
            content = constructor.newInstance(ContentOrigin.SIDE_LOADED);
            String contentId = "S-" +UUID.randomUUID();
            content.setId(contentId);
        } catch (Exception e) {
            Log.e("EPubUtil", "generateSideloadedContent", e);
        }
        return content;
    }

    /**
     * Only the level 3 directory is removed, the same level that isSideLoadedEncryptedFLEPub and
     * checkForMissingSideloadedEPubs use for side-loaded books. The local image is removed only
     * when the volume has an image ID.
     */
    public void cleanupTempVolume(Content tempVolume) {
        FileUtil.INSTANCE.deleteDir(EPubUtil.getInstance().getEPubSavePath(tempVolume.getId(), 3));
        if (tempVolume.getImageId() != null) {
            SaxLiveContentProvider.getInstance().deleteLocalImage(tempVolume);
        }
    }

    /**
     * A side-loaded book with no level 3 directory has its library entry deleted. Returns true
     * when at least one entry was removed, and false for an empty or null list.
     */
    public boolean checkForMissingSideloadedEPubs() {
        List<Content> localContents = SaxLiveContentProvider.getInstance().getSideLoadedLibraryContents();
        boolean foundMissing = false;
        if (localContents != null) {
            for (Content content : localContents) {
                if (EPubUtil.getInstance().getHighestExistingEPubLevel(content.getId()) < 3) {
                    SaxLiveContentProvider.getInstance().deleteContent(content);
                    foundMissing = true;
                }
            }
        }
        return foundMissing;
    }

    /**
     * File.length() is 0 for a missing file, so a temp zip counts only when it exists and is
     * non-empty. Level 3 is preferred over 2, and the result is 3, 2 or 0, never 1;
     * getEpubLevelToDownload resumes from this level.
     */
    public int getPartialZippedEPubLevel(String contentId) {
        int level = 3;
        File file = new File(getZippedEPubSavePath(contentId, level));
        if (file.length() <= 0) {
            level = 2;
            file = new File(getZippedEPubSavePath(contentId, level));
            if (file.length() <= 0) {
                level = 0;
            }
        }
        return level;
    }

    /**
     * Only the level 3 and level 2 temp zips are removed, the same two levels
     * getPartialZippedEPubLevel looks for.
     */
    public void deleteDownloadTempFiles(String contentID) {
        File file = new File(getZippedEPubSavePath(contentID, 3));
        if (file.exists()) {
            file.delete();
        }
        file = new File(getZippedEPubSavePath(contentID, 2));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * A chapter counts as locked when its path names the locked placeholder page or its file is
     * not on disk.
     */
    public boolean isChapterLocked(String chapterPath) {
        return chapterPath.contains("kobo-locked.html") || !new File(chapterPath).exists();
    }

    /**
     * Skips past the content ID and three more characters (the "-", the level digit and the
     * separator). With ID "abc", ".../abc-3/OEBPS/ch1.html" gives "OEBPS/ch1.html"; the first
     * occurrence of the ID is used.
     */
    public String getChapterContentPathFromFullPath(String fullChapterPath, String contentID) {
        int contentIDloc = fullChapterPath.indexOf(contentID);
        return fullChapterPath.substring(contentIDloc + contentID.length() + 3);
    }

    /**
     * Returns a matching file in this directory as soon as the loop reaches it, even if a match
     * was already found in an earlier subdirectory; otherwise the first subdirectory that yields a
     * match wins. With a listing of [OEBPS, toc.ncx], OEBPS is searched first but toc.ncx is
     * returned. Listing order depends on the file system.
     */
    private File findUniqueFilePathInEPubHelper(File dir, final String contains) {
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname != null && (pathname.isDirectory() || pathname.getName().endsWith(contains));
            }

        });
        if (files != null) {
            File currentDir = null;
            for (File file : files) {
                if (file.isFile()) {
                    return file;
                } else if (currentDir == null) {
                    currentDir = findUniqueFilePathInEPubHelper(file, contains);
                }
            }
            return currentDir;
        }
        return null;
    }

    public void readEPubMetaDataAndGetToc(LibraryItem<Volume> libraryItem) {
        Volume volume = libraryItem.getContent();
        // A type already set to fixed layout or comic is kept; otherwise the display-options files
        // decide it.
        if (!volume.getEPubInfo().isFLEPubOrComic()) {
            setEPubType(volume);
        }
        EPubInfo ePubInfo = readAllMetadataFile(volume);

        populateObfuscatedFonts(volume);

        ePubInfo.getEPubItems().init();

        updateImagesOnlyStatus(volume);

        ProgressEstimator.initBookmarkedChapterNumber(libraryItem);
        ProgressEstimator.setEstimatedBookProgress(libraryItem);

        SaxLiveContentProvider.getInstance().saveContent(volume);

        // Each stored highlight gets its chapter number recomputed from its chapter path against
        // the new reading order. It is also flagged with whether the content origin has spans, and
        // then all highlights are saved in one call.
        List<Highlight> highlights = SaxLiveContentProvider.getInstance().getHighlightList(volume.getId(), ContentDbProvider.HighlightFilter.ALL);
        TOCItemList toc = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();

        boolean isKoboBook = volume.getContentOrigin().hasKoboSpans();
        for (Highlight highlight : highlights) {
            int chapterNumber = Helper.getChapterNumberFromPath(highlight.getChapterPath(), toc);
            highlight.setChapterNumber(chapterNumber);
            highlight.setIsKoboBook(isKoboBook);
        }
        SaxLiveContentProvider.getInstance().saveHighlights(highlights, false);
    }

    /**
     * The OPF must be read first, because parsing it fills the NCX and navigation document paths
     * that decide whether the next two files are read. A navigation document marks a reflowable
     * book as EPUB3, while fixed-layout and comic types are kept.
     */
    private EPubInfo readAllMetadataFile(Volume volume) {
        readEPubMetaData(volume, ".opf");
        EPubInfo ePubInfo = volume.getEPubInfo();
        if (ePubInfo.getNCXPath() != null) {
            readEPubMetaData(volume, ".ncx");
        }
        if (ePubInfo.getNavigationDocumentPath() != null) {
            readEPubMetaData(volume, ".xhtml");
            if (!ePubInfo.isFLEPubOrComic()) {
                ePubInfo.setType(EPubInfo.Type.EPUB3);
            }
        }
        return ePubInfo;
    }

    public void populateObfuscatedFonts(Volume volume) {
        // At this point, the encryption info is stored in META-INF\encryption.xml
        // using the OCF namespace.  i.e.
        //        <enc:EncryptedData xmlns:ds="http://www.w3.org/2000/09/xmldsig#" xmlns:enc="http://www.w3.org/2001/04/xmlenc#">
        //            <enc:EncryptionMethod Algorithm="http://ns.adobe.com/pdf/enc#RC"/>
        //            <enc:CipherData>
        //                <enc:CipherReference URI="OEBPS/Fonts/lkab0174.ttf"/>
        //            </enc:CipherData>
        //        </enc:EncryptedData>
        File f = EPubUtil.getInstance().getObfuscationFile(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel());
        if (f == null || !f.exists()) {
            return;
        }

        // Only CipherReference URIs whose sibling EncryptionMethod names the embedding algorithm
        // are selected, so references encrypted by any other method are left alone.
        XPath xpath = XPathFactory.newInstance().newXPath();
        String expression = "/ocf:encryption/enc:EncryptedData/enc:EncryptionMethod[@Algorithm='http://www.idpf.org/2008/embedding']/../enc:CipherData/enc:CipherReference/@URI";

        HashMap<String, String> namespaceHash = new HashMap<String, String>();
        namespaceHash.put("ocf", "urn:oasis:names:tc:opendocument:xmlns:container");
        namespaceHash.put("enc", "http://www.w3.org/2001/04/xmlenc#");

        NamespaceContext namepaceContext = new SimpleNamespaceContext(namespaceHash);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            InputSource inputSource = new InputSource(fis);

            xpath.setNamespaceContext(namepaceContext);

            NodeList nodes = (NodeList) xpath.evaluate(expression, inputSource, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                // URIs are relative to the book root, so the save path is prefixed to form the
                // full path that keys the item map. URIs with no matching item are skipped.
                String path = EPubUtil.getInstance().getEPubSavePath(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel()) + node.getNodeValue();
                EPubItem ePubItem = volume.getEPubInfo().getEPubItemsWithoutGoingToDatabase().get(path);
                if (ePubItem != null) {
                    ePubItem.setIsObfuscated(true);
                }
            }
            // The key is computed only when at least one reference was selected, even if none of
            // them matched an item.
            if (nodes.getLength() > 0) {
                byte[] key = getObfuscationKey(volume);
                volume.setObfuscationKey(key);
            }
        } catch (FileNotFoundException e) {
        } catch (XPathExpressionException e) {
        } finally {
            FileUtil.INSTANCE.closeStream(fis);
        }
    }

    /**
     * The key is the SHA-1 of the unique identifiers of all package files, with all whitespace
     * removed from each and the IDs joined by single spaces. Package IDs "id-a" and "id-b" hash
     * the text "id-a id-b". A hashing failure returns null.
     */
    private byte[] getObfuscationKey(Volume volume) {
        List<String> packageFiles = getPackageFiles(volume);

        StringBuilder uniqueIdentifier = new StringBuilder();
        String prefixPath = EPubUtil.getInstance().getEPubSavePath(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel());
        XPath xpath = null;
        HashMap<String, String> namespaceHash = new HashMap<String, String>();
        namespaceHash.put("opf", "http://www.idpf.org/2007/opf");
        namespaceHash.put("dc", "http://purl.org/dc/elements/1.1/");
        SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext(namespaceHash);
        xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(namespaceContext);
        for (String packageFile : packageFiles) {
            String path = prefixPath + packageFile;
            FileInputStream fis = null;
            try {
                File f = new File(path);
                fis = new FileInputStream(f);
                InputSource inputSource = new InputSource(fis);
                // Finds the element anywhere in the document whose id equals the package's
                // unique-identifier attribute, and takes its text.
                String expression = "//*[@id=/opf:package/@unique-identifier]/text()";
                Node node = (Node) xpath.evaluate(expression, inputSource, XPathConstants.NODE);
                String id = node.getNodeValue().replaceAll("\\s+", "");

                // The space goes only between IDs, so a single package hashes its bare ID.
                if (uniqueIdentifier.length() > 0) {
                    uniqueIdentifier.append(' ');
                }
                uniqueIdentifier.append(id);

            } catch (XPathExpressionException e) {
            } catch (FileNotFoundException e) {
            } finally {
                FileUtil.INSTANCE.closeStream(fis);
            }
        }
        try {
            byte[] hash = SaxLiveContentProvider.SHA1(uniqueIdentifier.toString());
            return hash;
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    /**
     * Lists every rootfile full-path from the extracted container.xml in document order. A missing
     * file or an expression error yields the paths found so far, usually none.
     */
    private List<String> getPackageFiles(Volume volume) {
        List<String> result = new ArrayList<String>();
        String path = EPubUtil.getInstance().getEPubSavePath(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel()) + PATH_TO_CONTAINER;
        File f = new File(path);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            InputSource inputSource = new InputSource(fis);
            HashMap<String, String> namespaceHash = new HashMap<String, String>();
            namespaceHash.put("ocf", "urn:oasis:names:tc:opendocument:xmlns:container");
            SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext(namespaceHash);
            XPath xpath = XPathFactory.newInstance().newXPath();
            xpath.setNamespaceContext(namespaceContext);
            NodeList nodes = (NodeList) xpath.evaluate("/ocf:container/ocf:rootfiles/ocf:rootfile/@full-path", inputSource, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                result.add(node.getNodeValue());
            }
        } catch (XPathExpressionException e) {
        } catch (FileNotFoundException e) {
        } finally {
            FileUtil.INSTANCE.closeStream(fis);
        }
        return result;
    }

    /**
     * Reads from the extracted book with addOnImport false.
     */
    public void readEPubMetaData(Volume volume, String type) {
        readEPubMetaData(volume, type, null, false);
    }

    /**
     * Reads from the extracted book, with the caller choosing the import flag passed to the OPF
     * handler.
     */
    public void readEPubMetaData(Volume volume, String type, boolean isBackgrounEPubImport) {
        readEPubMetaData(volume, type, null, isBackgrounEPubImport);
    }

    /**
     * Reads straight from the zip at filePath, always with addOnImport true.
     */
    public void readEPubMetaData(Volume volume, String type, String filePath) {
        readEPubMetaData(volume, type, filePath, true);
    }

    /**
     * Picks the level to download. For example, with no temp zip, a highest level of 3, a
     * signed-in user, a book that is not free and a null accessibility, isFreeLevel02 is false and
     * the result is 2.
     */
    public int getEpubLevelToDownload(Volume volume, ReadableEntitlementAccessibility entitlementAccessibility) {
        // Always try to download the highest level
        int epubLevelToDownload = getPartialZippedEPubLevel(volume.getId());
        // If we don't have a partial download just download the highest EPub level appropriate for the user.
        if (epubLevelToDownload < 2) {
            epubLevelToDownload = volume.getEPubInfo().getHighestEpubLevel();
            // && binds tighter than ||, so the flag is true when the book is free, or when an
            // accessibility is given and reports full or equivalent access.
            boolean isFreeLevel02 = PriceProvider.getInstance().isFree(volume.getId()) || entitlementAccessibility != null && entitlementAccessibility.isFullOrEquivalent();
            // non-purchased users can get 0-2
            if (epubLevelToDownload == 3 && (UserProvider.getInstance().isAnonymousUser() || !isFreeLevel02)) {
                epubLevelToDownload = 2;
            }
        }
        return epubLevelToDownload;
    }

    /**
     * Debug-only dump of a chapter's display markup; it throws unless IS_DEBUG is set. The markup
     * is written to a folder on external storage named from the URL-encoded title and the content
     * ID, under the chapter's file name with colons removed. Errors are logged, not thrown.
     */
    public void saveDisplayData(String contentId, String volumeTitle, String chapterPath, StringBuilder displayData) {
        if (!Application.IS_DEBUG) {
            throw new KoboException("You probably shouldn't be doing this"); // Why are you here?
        }
        String path = getChapterContentPathFromFullPath(chapterPath, contentId);
        try {
            File file = new File(String.format("%s/kobo/epubs/testing/%s---%s/", Environment.getExternalStorageDirectory().getPath(), URLEncoder.encode(volumeTitle, "UTF-8"), contentId));

            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(file, new File(path.replace(":", "")).getName());
            if (!file.exists()) {
                file.createNewFile();
            }
            FileUtil.INSTANCE.writeStringToFile(file, displayData);
            Log.w("DEBUG CHAPTER SAVE", "saved to: " + file.getAbsolutePath());
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to save DisplayData", e);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Failed to save DisplayData", e);
        }
    }

    /**
     * Wraps each HTML chapter's body content in the two column divs, rewriting the files in place
     * in reading order. It throws before reading a chapter that looks too large for the remaining
     * heap, and chapters rewritten before that stay changed.
     */
    public void injectHTML(Volume volume) throws IOException {
        TOCItemList chaptersInReadingOrder = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
        for (EPubItem item : chaptersInReadingOrder.getEPubItems()) {
            if (!item.isHtmlChapter()) {
                continue;
            }
            File file = new File(item.getDecodedFullPath());

            // The estimate covers the file, the inserted markup and a 1024-character margin.
            long injectedFileSize = approximateChapterTextSize((int) file.length());

            // Usable heap: what the heap may still grow by (max minus total) plus what is free in
            // the current heap.
            long availableMemory = (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) + Runtime.getRuntime().freeMemory();
            // Four times the estimate must fit in half of that memory. A 10,000-byte file
            // estimates to 11,080, so 44,320 must not exceed half the available memory.
            if (2 * injectedFileSize * 2 > availableMemory / 2) {
                throw new KoboException("Probably not enough memory to inject html.  Chapter size: " + injectedFileSize + ", Free space: " + availableMemory);
            }

            StringBuilder chapterBody = FileUtil.INSTANCE.readFileIntoStringBuilder(file, (int) injectedFileSize);

            Matcher m = HEAD_CLOSE.matcher(chapterBody);
            int locAddition = 0;
            if (m.find()) {
            }

            // usePattern keeps the search position, so after a head close is found the body tag is
            // searched from there. If no head close was found, find starts over from the
            // beginning.
            m.usePattern(BODY);
            if (m.find()) {
                // The opening divs go directly after the body start tag.
                chapterBody.insert(m.end() + locAddition, "<div id=\"book-columns\"><div id=\"book-inner\">");
                locAddition += "<div id=\"book-columns\"><div id=\"book-inner\">".length();
            }

            // The matcher reads the body as it is now, after the opening divs went in.
            m.usePattern(BODY_CLOSE).reset();
            if (m.find()) {
                // The closing divs go before the body close tag, so the wrapper holds all of the
                // body content.
                chapterBody.insert(m.start(), "</div></div>");
            }

            FileUtil.INSTANCE.writeStringToFile(new File(item.getDecodedFullPath()), chapterBody);
        }
    }

    /**
     * Adds the 44 characters of opening divs, the 12 of closing divs and 1024 spare; 10,000
     * becomes 11,080.
     */
    private int approximateChapterTextSize(int fileSize) {
        return fileSize
                + "<div id=\"book-columns\"><div id=\"book-inner\">".length()
                + "</div></div>".length()
                + 1024;
    }

    /**
     * Parses the com.mirivio display-options file when it exists; the other display-options file
     * under META-INF is read only when the first is absent. Parse errors are logged, and the
     * handler's defaults then decide.
     */
    public void setEPubType(Volume volume) {
        AppleDisplayOptionsHandler handler = new AppleDisplayOptionsHandler();

        try {
            String path = EPubUtil.getInstance().getEPubSavePath(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel());

            path += PATH_TO_KOBO_DISPLAY_OPTIONS;
            File file = new File(path);
            if (file.exists()) {
                XmlHelper.INSTANCE.parseFile(file, handler);
            } else {
                path = EPubUtil.getInstance().getEPubSavePath(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel());
                path += PATH_TO_APPLE_DISPLAY_OPTIONS;
                file = new File(path);
                if (file.exists()) {
                    XmlHelper.INSTANCE.parseFile(file, handler);
                }
            }
        } catch (EPubParsingException e) {
            Log.e(this.getClass().getName(), "", e);
        }

        // Fixed layout makes the book FLEPUB unless it is already a comic; otherwise the content
        // origin picks between the two reflowable types.
        if (handler.isFixedLayout()) {
            if (!volume.getEPubInfo().getType().isComic()) {
                volume.getEPubInfo().setType(EPubInfo.Type.FLEPUB);
            }
        } else {
            if (volume.getContentOrigin() == ContentOrigin.KOBO) {
                volume.getEPubInfo().setType(EPubInfo.Type.KEPUB);
            } else {
                volume.getEPubInfo().setType(EPubInfo.Type.EPUB);
            }
        }
    }

    /**
     * The status is computed only while it is UNKNOWN, so the scan runs once per volume. A FLEPUB
     * book found to be all images becomes COMICS.
     */
    public void updateImagesOnlyStatus(Volume volume) {
        Volume.ImagesOnlyStatus isImagesOnlyStatus = volume.isImagesOnly();
        if (isImagesOnlyStatus == Volume.ImagesOnlyStatus.UNKNOWN) {
            isImagesOnlyStatus = determineFLEPubType(volume);
            volume.setIsImagesOnly(isImagesOnlyStatus);

            if (volume.getEPubInfo().getType() == EPubInfo.Type.FLEPUB &&
                    isImagesOnlyStatus == Volume.ImagesOnlyStatus.TRUE) {
                volume.getEPubInfo().setType(EPubInfo.Type.COMICS);
            }
        }
    }

    /**
     * Unlike updateImagesOnlyStatus, this re-reads the metadata and recomputes the status every
     * time, marking any images-only result as COMICS. The volume is then saved on a background
     * task, so the database write doesn't hold up the caller.
     */
    public void updateEPubData(final Volume volume) {
        readAllMetadataFile(volume);

        Volume.ImagesOnlyStatus isImagesOnlyStatus = determineFLEPubType(volume);
        volume.setIsImagesOnly(isImagesOnlyStatus);
        if (isImagesOnlyStatus == Volume.ImagesOnlyStatus.TRUE) {
                volume.getEPubInfo().setType(EPubInfo.Type.COMICS);
        }

        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                SaxLiveContentProvider.getInstance().saveContent(volume);
            }
        }.submit();
    }

    /**
     * Walks the reading order and counts chapters that are a bare image, a page holding one image
     * reference, or a blank or locked page. Each counted chapter stores the key of the image it
     * shows, or an empty key for a blank. The first chapter that fails a test ends the walk; the
     * book is images-only only when every chapter was counted and not all of them were blank.
     */
    public Volume.ImagesOnlyStatus determineFLEPubType(Volume volume) {

        boolean imagesOnly = false;
        EPubInfo ePubInfo = volume.getEPubInfo();

        // Reflowable books and books with SMIL data are never images-only.
        if (!ePubInfo.isFLEPubOrComic()) {
            return Volume.ImagesOnlyStatus.FALSE;
        } else if (ePubInfo.hasSMILData()) {
            return Volume.ImagesOnlyStatus.FALSE;
        }

        int foundItemsCounter = 0;
        int blankPageCounter = 0;
        String prevImageItemKey = null;
        String imageItemKey = null;

        TOCItemList toc = ePubInfo.getEPubItems().getChaptersInReadingOrder();
        // The walk also stops as soon as two chapters in a row resolve to the same image key, two
        // blank pages included. That leaves the count short of the chapter count, so the result is
        // FALSE.
        for (int i = 0; i < toc.size()
                && ((prevImageItemKey == null || !TextUtils.equals(prevImageItemKey, imageItemKey))); ++i) {
            prevImageItemKey = imageItemKey;
            EPubItem initialEPubItem = toc.getEPubItem(i);
            EPubItem epubItem = initialEPubItem;
            // Locked or missing chapters count as blank pages with an empty image key.
            if (getInstance().isChapterLocked(epubItem.getDecodedFullPath())) {
                ++foundItemsCounter;
                ++blankPageCounter;
                imageItemKey = "";
                initialEPubItem.setImageItemKey(imageItemKey);
                continue;
            }
            // An SVG chapter is replaced by its fallback item for the tests below; without a
            // fallback the walk stops.
            if (epubItem.isSVG(true)) {
                if (epubItem.getFallbackItem() != null) {
                    epubItem = epubItem.getFallbackItem();
                } else {
                    break;
                }
            }
            if (epubItem.isSVG(true)) {// was no fallback item
                break;
            } else if (epubItem.isImage(true)) {
                ++foundItemsCounter;
                imageItemKey = epubItem.getKey();
                initialEPubItem.setImageItemKey(imageItemKey);
                continue;
            }

            ChapterLoadHelper chapterLoadHelper = new ChapterLoadHelper();
            StringBuilder chapterText = chapterLoadHelper.getChapterHTML(epubItem, volume.getId());
            // Empty markup, visible text, links when IS_JAPAN_APP is off, or an SVG object all end
            // the walk.
            if (chapterText.length() == 0) {
                break;
            }
            Matcher m = IMAGE_ONLY_REGEX.matcher(chapterText);
            if (!m.find()) { //if the body contains more than tags and whitespace
                break;
            }
            String sub = m.group();
            if ((!Application.IS_JAPAN_APP && A_REGEX.matcher(sub).find())
                    || SVG_OBJECT_REGEX.matcher(sub).find()) {//links or svg
                break;
            }
            // The search stops at a second img, since two images on one page disqualify it.
            m = GET_IMAGE_REGEX.matcher(sub);
            List<String> matches = new ArrayList<String>();
            while (m.find()) {
                matches.add(m.group(1));
                if (matches.size() > 1) {
                    break;
                }
            }
            if (matches.size() > 1) {// more than one img tag
                break;
            }
            String imageSrc = !matches.isEmpty() ? matches.get(0) : null;
            if (TextUtils.isEmpty(imageSrc)) {//if we didn't have an img tag check for a single svg image instead
                m = GET_SVG_IMAGE_REGEX.matcher(sub);
                if (m.find()) {
                    imageSrc = m.group(1);
                }
            }

            // A page with tags but no image reference counts as blank.
            if (TextUtils.isEmpty(imageSrc)) {
                ++foundItemsCounter;
                ++blankPageCounter;
                imageItemKey = "";
                initialEPubItem.setImageItemKey(imageItemKey);
                continue;
            } else {//got an image source
                EPubItem imageItem = null;
                // Only ".." is removed and the slash is kept, so "../images/p1.jpg" becomes
                // "/images/p1.jpg" and matches a manifest path only at a directory boundary. The
                // comparison ignores case and takes the first item found.
                String imageSrcWO3dot = imageSrc.startsWith("../") ? imageSrc.substring("..".length()) : imageSrc;
                Collection<EPubItem> allItems = ePubInfo.getEPubItems().values();
                for (EPubItem item : allItems) {
                    if (item.getFullPath().toLowerCase(Locale.US).endsWith(imageSrcWO3dot.toLowerCase(Locale.US))) {
                        imageItem = item;
                        break;
                    }
                }
                if (imageItem == null) {//we did not actually find our image reference
                    break;
                } else {//found the item in the manifest
                    // only the first two found items are checked for readable image data
                    if (foundItemsCounter < 2) {
                        byte[] imageData = null;
                        try {
                            imageData = readDataFromEPubItem(volume.getId(), imageItem);
                        } catch (Exception ex) {
                            Log.e(this.getClass().getName(), "Unable to read data from epub item", ex);
                        }

                        // An image that can't be read or decrypted ends the walk.
                        if (imageData == null) {
                            break;
                        }
                    }
                    ++foundItemsCounter;
                    imageItemKey = imageItem.getKey();
                    initialEPubItem.setImageItemKey(imageItemKey);
                    continue;
                }
            }
        }
        // For example, ten chapters with nine images and one blank give TRUE, ten blanks give
        // FALSE, and stopping at the fifth chapter gives FALSE.
        imagesOnly = foundItemsCounter > 0 && foundItemsCounter == toc.size(); // sanity checking
        imagesOnly = imagesOnly && blankPageCounter != foundItemsCounter;
        return imagesOnly ? Volume.ImagesOnlyStatus.TRUE : Volume.ImagesOnlyStatus.FALSE;
    }

    /**
     * Applies only to fixed-layout and comic books. An UNKNOWN spread type triggers a full
     * metadata re-read and a background save of the volume.
     */
    public void updateRenditionSpreadType(final Volume volume) {
        if (!volume.getEPubInfo().isFLEPubOrComic()) {
            return;
        }

        RenditionSpreadType renditionSpreadType = volume.getEPubInfo().getRenditionSpreadType();
        if (renditionSpreadType == RenditionSpreadType.UNKNOWN) {
            readAllMetadataFile(volume);

            new StatelessAsyncTask() {
                @Override
                protected void doTask() {
                    SaxLiveContentProvider.getInstance().saveContent(volume);
                }
            }.submit();
        }
    }

    /**
     * Works in two modes. With filePath null, the file is found in the extracted book for the
     * current level; otherwise filePath is a zip and the entry is found inside it. Only .opf and
     * .ncx are located in zip mode, so other types end in the exception. The located file's parent
     * plus a separator becomes the handler's root, e.g. "OEBPS/content.opf" gives "OEBPS/", and a
     * file at the root gives "".
     */
    private void readEPubMetaData(Volume volume, String type,
                                  String filePath, boolean addOnImport) {
        File opfFile = null;
        String filePathInZip = null;
        String fileRootDirectory = null;
        if (filePath == null) {
            if (type.equals(".opf")) {
                opfFile = EPubUtil.getInstance().getOPFFile(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel());
            } else if (type.equals(".ncx")) {
                opfFile = EPubUtil.getInstance().getNCXFile(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel());
            } else if (type.equals(".xhtml")) {
                opfFile = getNAVFile(volume.getEPubInfo());
            }
            if (opfFile == null) {
                throw new EPubParsingException("EPub " + EPubUtil.getInstance().getEPubSavePath(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel()) + " does not contain a " + type + " file.");
            }
            fileRootDirectory = opfFile.getParent();
        } else {
            if (type.equals(".opf")) {
                filePathInZip = getOPFZipEntry(filePath);
            } else if (type.equals(".ncx")) {
                filePathInZip = getNCXZipEntry(filePath);
            }
            if (filePathInZip == null) {
                throw new EPubParsingException("Could not find zip entry");
            }
            opfFile = new File(filePathInZip);
            fileRootDirectory = opfFile.getParent();

        }
        if (fileRootDirectory != null) {
            fileRootDirectory += File.separator;
        } else {
            fileRootDirectory = "";
        }

        DefaultHandler handler = null;
        if (type.equals(".opf")) {
            // A highest level of exactly 2 is passed to the OPF handler as isOriginalFLEPub.
            boolean isOriginalFLEPub = volume.getEPubInfo().getHighestEpubLevel() == 2;
            handler = new OPFHandler(volume, fileRootDirectory, isOriginalFLEPub, addOnImport);
        } else if (type.equals(".ncx")) {
            handler = new NCXHandler(volume, fileRootDirectory);
        } else if (type.equals(".xhtml")) {
            handler = new NavigationDocumentHandler(volume, fileRootDirectory);
        }

        if (handler != null) {
            if (filePath == null) {
                XmlHelper.INSTANCE.parseFile(opfFile, handler);
                // For a fixed-layout book whose package gave no viewport, the rights keys are
                // loaded first. That lets readDataFromEPubItem decrypt chapters while
                // setViewportBasedOnChapterContent samples them.
                if (type.equals(".opf") && volume.getEPubInfo().isFLEPubOrComic() && !volume.getEPubInfo().isViewportSet()) {
                    readRightsFileForKeys(volume);
                    setViewportBasedOnChapterContent(volume);
                } else if (type.equals(".xhtml")) {
                    NavigationDocumentHandler navStructHandler = (NavigationDocumentHandler) handler;
                    // When the first pass finds no usable table of contents, the navigation
                    // document is parsed again, taking the first non-empty table.
                    if (!navStructHandler.hasValidToc()) {
                        navStructHandler.setUseFirstNonEmptyTable(true);
                        XmlHelper.INSTANCE.parseFile(opfFile, navStructHandler);
                    }
                }
            } else {
                // Zip mode only parses; the viewport and navigation follow-ups run in directory
                // mode alone.
                XmlHelper.INSTANCE.parseZipEntry(filePath, filePathInZip, handler);
            }
        }
    }

    /**
     * Returns false without changes when the level's directory has no rights.xml. Otherwise the
     * handler reads keys into the item map; parse errors are not caught here.
     */
    private boolean readRightsFileForKeys(Volume volume) {
        boolean readSuccessfully = false;
        String directory = EPubUtil.getInstance().getEPubSavePath(volume.getId(), volume.getEPubInfo().getCurrentEPubLevel());
        File rightsFile = new File(directory + "/" + "rights.xml");
        if (rightsFile.exists()) {
            SideLoadedEncryptedEPubKeysHandler handler = new SideLoadedEncryptedEPubKeysHandler(volume.getEPubInfo().getEPubItems(), directory);
            XmlHelper.INSTANCE.parseFile(rightsFile, handler);
            readSuccessfully = true;
        }
        return readSuccessfully;
    }

    /**
     * Keyed items are decrypted from their full path, using the side-loaded routine for
     * side-loaded encrypted books and the standard one otherwise. Unkeyed items are read from the
     * decoded path. Returns null for a null item or a failed read.
     */
    public byte[] readDataFromEPubItem(String volumeId, EPubItem epubItem) {
        byte[] result = null;
        if (epubItem != null) {
            if (epubItem.getDecryptKey() != null) {
                if (EPubUtil.getInstance().isSideLoadedEncryptedFLEPub(volumeId)) {
                    result =  EPubUtil.getInstance().getSideLoadedDecryptedFileBytes(epubItem.getFullPath(), epubItem.getDecryptKey());
                } else {
                    result = EPubUtil.getInstance().getDecryptedFileBytes(epubItem.getFullPath(), epubItem.getDecryptKey());
                }
            } else {
                result = FileUtil.INSTANCE.readFileToByteArray(new File(epubItem.getDecodedFullPath()));
            }
        }
        return result;
    }

    /**
     * -1 marks an unknown dimension; any other value, zero included, counts as valid.
     */
    private boolean isValidViewportValue(int width, int height) {
       return width != -1 && height != -1;
    }

    /**
     * Samples chapters in reading order from index 1, skipping the first, until both dimensions
     * are known. Each chapter is tried first with its viewport meta tag, then with the size given
     * in its markup or by the image it references; for a bare image, the decoded bounds are used.
     */
    private void setViewportBasedOnChapterContent(Volume volume) {
        int viewportWidth = -1, viewportHeight = -1;
        for (int i = 1, size = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder().size();
             i < size && !isValidViewportValue(viewportWidth, viewportHeight);
             ++i) {
            EPubItem epubItem = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItem(i);
            byte[] fileData = readDataFromEPubItem(volume.getId(), epubItem);

            if (fileData == null) {
                continue;
            }
            try {
                FixedLayoutCoverHandler fixedLayoutCoverHandler = new FixedLayoutCoverHandler();
                boolean parsed = fixedLayoutCoverHandler.parse(fileData);
                if (parsed) {
                    viewportWidth = fixedLayoutCoverHandler.getViewportWidth();
                    viewportHeight = fixedLayoutCoverHandler.getViewportHeight();
                }
            } catch (Exception ex) {
                Log.e(this.getClass().getSimpleName(), "Unable to determine the viewport based on content viewport tag. Trying to get determine it based on chapter content", ex);
            }

            if (!isValidViewportValue(viewportWidth, viewportHeight)) {
                try {
                    CoverHandler coverHandler = new CoverHandler();
                    // Seeded with the handler's measured values, which stand unless a later step
                    // overwrites them.
                    viewportWidth = coverHandler.getMeasuredwidth();
                    viewportHeight = coverHandler.getMeasuredheight();

                    // HTML and SVG chapters are parsed for explicit dimensions or an image source;
                    // anything else is decoded as a bitmap.
                    if (epubItem.isHTML(false) || epubItem.isSVG(false)) {
                        try {
                            XmlHelper.INSTANCE.parse(coverHandler, fileData);
                            if (isValidViewportValue(coverHandler.getWidth(), coverHandler.getHeight())) {
                                viewportWidth = coverHandler.getWidth();
                                viewportHeight = coverHandler.getHeight();
                            } else if (!TextUtils.isEmpty(coverHandler.getSrc())) {
                                Uri uri = Uri.parse(coverHandler.getSrc());
                                String lastSegment = uri.getLastPathSegment();
                                String imageKey = null;

                                //try to find the full image path in hopes of providing our image decoder the full source including decryption key
                                Object[] keys = volume.getEPubInfo().getEPubItems().keySet().toArray();
                                for (int currentKey = 0; currentKey < keys.length; ++currentKey) {
                                    String key = (String) keys[currentKey];
                                    if (key.endsWith(lastSegment)) {
                                        imageKey = key;
                                        break;
                                    }
                                }

                                if (!TextUtils.isEmpty(imageKey)) {
                                    epubItem = volume.getEPubInfo().getEPubItems().get(imageKey);
                                    fileData = readDataFromEPubItem(volume.getId(), epubItem);

                                    //try to get the image height/width
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // inJustDecodeBounds reads only the dimensions without
                                    // allocating pixels. On failure outWidth and outHeight are -1,
                                    // which the check rejects.
                                    options.inJustDecodeBounds = true;

                                    BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);
                                    if (isValidViewportValue(options.outWidth, options.outHeight)) {
                                        viewportWidth = options.outWidth;
                                        viewportHeight = options.outHeight;
                                    } else {
                                        Log.w(this.getClass().getSimpleName(), "Unable to determine the viewport based on chapter content. Using the available display Width/Height");
                                    }
                                } else {
                                    Log.w(this.getClass().getSimpleName(), "Unable to determine the viewport based on chapter content. Using the available display Width/Height");
                                }
                            } else {
                                Log.w(this.getClass().getSimpleName(), "Unable to determine the viewport based on chapter content. Using the available display Width/Height");
                            }
                        } catch (Exception ex) {
                            Log.e(this.getClass().getSimpleName(), "Unable to determine the viewport based on chapter content. Using the available display Width/Height", ex);
                        }
                    } else {
                        //try to get the image height/width
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        BitmapFactory.decodeByteArray(fileData, 0, fileData.length, options);
                        if (isValidViewportValue(options.outWidth, options.outHeight)) {
                            viewportWidth = options.outWidth;
                            viewportHeight = options.outHeight;
                        } else {
                            Log.w(this.getClass().getSimpleName(), "Unable to determine the viewport based on chapter content. Using the available display Width/Height");
                        }
                    }

                } catch (Exception ex) {
                    Log.e(this.getClass().getSimpleName(), "Unable to determine the viewport based on chapter content. Using the available display Width/Height", ex);
                }
            }
            Log.i(this.getClass().getSimpleName(), new StringBuilder().append("viewportWidth= ").append(viewportWidth).append(" viewportHeight= ").append(viewportHeight).toString());
        }
        // Falls back to portrait: a 1920 by 1080 window gives width 1080 and height 1920.
        if (!isValidViewportValue(viewportWidth, viewportHeight)) {
            Point windowSize = DeviceFactory.INSTANCE.getRealWindowSize();
            // fall back to the window size in portrait orientation
            viewportWidth = Math.min(windowSize.x, windowSize.y);
            viewportHeight = Math.max(windowSize.x, windowSize.y);
        }
        volume.getEPubInfo().setViewportWidth(viewportWidth);
        volume.getEPubInfo().setViewportHeight(viewportHeight);
    }

    /**
     * Returns null when the item has no SMIL path, the file is missing, or parsing fails. The
     * handler is given the SMIL file's directory as its base path.
     */
    public List<SMILInfo> readSMILData(EPubItem ePubItem) {
        List<SMILInfo> smilData = null;
        if (ePubItem != null && !TextUtils.isEmpty(ePubItem.getSMILPath())) {
            File smilFile = new File(ePubItem.getSMILPath());
            if (smilFile.exists()) {
                SMILHandler handler = new SMILHandler(smilFile.getParentFile().getAbsolutePath());
                try {
                    XmlHelper.INSTANCE.parseFile(smilFile, handler, false, false);
                } catch (Exception ex) {
                    Log.e(this.getClass().getName(), "Problem parsing SMIL File", ex);
                    return smilData;
                }
                smilData = handler.getResult();
            }
        }
        return smilData;
    }

    /**
     * A side-loaded book counts as an encrypted fixed-layout book when its level 3 directory holds
     * rights.xml, the file readRightsFileForKeys reads keys from.
     */
    public boolean isSideLoadedEncryptedFLEPub(String volumeId) {
        return isEpubSideloaded(volumeId) && new File(getInstance().getEPubSavePath(volumeId, 3) + "rights.xml").exists();
    }

    /**
     * Reports progress on a 0 to 100 scale. A pending download maps the temp zip's bytes onto 0 to
     * 85, a finished one reports 96, and a level with no data or a size of 0 reports 0.
     */
    public int getEPubDownloadedProgress(Volume volume, ReadableEntitlementAccessibility entitlementAccessibility) {
        int downloadedPercentage = 0;
        int epubLevel = getInstance().getEpubLevelToDownload(volume.getContent(), entitlementAccessibility);
        EPubInfo.EPubData epub = volume.getContent().getEPubInfo().getEpubByLevel(epubLevel);
        if (epub != null && epub.exists()) {
            boolean downloadPending = SaxLiveContentProvider.getInstance().epubNeedsDownloading(volume.getId(), epubLevel);
            if (downloadPending) {
                if (epub.getSize() > 0) {
                    String zipEpubSavePath = getInstance().getZippedEPubSavePath(volume.getId(), epub.getLevel());
                    File tempEpubFile = new File(zipEpubSavePath);
                    long downloadedSize = tempEpubFile.length();
                    downloadedPercentage = calculateDownloadPercentage(downloadedSize, epub.getSize());
                }
            } else {
                downloadedPercentage = 96; // 85% - 100% progress reserved for extracting epub
            }
        }

        return downloadedPercentage;
    }

    /**
     * Scales to 85: 5,000,000 of 10,000,000 bytes is 0.5 times 85, truncated to 42. The caller
     * passes only positive totals.
     */
    public int calculateDownloadPercentage(long currentSize, long totalSize) {
        return (int) (((float) currentSize / totalSize)  * 85);
    }

    /**
     * Returns an empty string for an out-of-range number or a null toc. For a Japanese language, a
     * title is returned only when it is valid; for other languages it is always returned.
     */
    public String getChapterTitle(int chapterNumber, TOCItemList toc, String lang) {
        String title = "";
        if (chapterNumber >= 0 && toc != null && chapterNumber < toc.size()) {
            EPubItem item = toc.getEPubItem(chapterNumber);
            if (item.hasValidTitle() || !LangUtil.isJapanese(lang)) {
                title = item.getTitle();
            }
        }
        return title;
    }

    public boolean supportsInstantPreview(Content content) {
        boolean isIA = content.getContentOrigin() == ContentOrigin.INTERNET_ARCHIVE;
        boolean isVolume = ContentType.Volume == content.getType();
        // The cast is reached only after the type check succeeds, because && evaluates left to
        // right.
        return !isIA && isVolume && ((Volume) content).getEPubInfo().getSampleEPub().exists();
    }

    /**
     * A chapter can be locked only at level 2; a locked chapter needs a purchase for a preview and
     * a download otherwise. Out-of-range numbers give doesNotExist.
     */
    public ChapterState getChapterState(EPubInfo epub, boolean isPreview, int chapterNumber) {
        if (chapterNumber >= 0 && chapterNumber < epub.getEPubItems().getChaptersInReadingOrder().size()) {
            return (epub.getCurrentEPubLevel() == 2 &&
                    getInstance().isChapterLocked(epub.getEPubItems().getChaptersInReadingOrder().getEPubItem(chapterNumber).getFullPath())) ?
                    (isPreview ? ChapterState.needsPurhcase : ChapterState.freeButNeedsDownload) :
                    ChapterState.unlocked;
        }

        return ChapterState.doesNotExist;
    }
}
