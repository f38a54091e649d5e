package com.mirivio.android.util;

import android.text.TextUtils;

import com.aquafadas.dp.reader.model.Constants;
import com.aquafadas.dp.reader.model.Page;
import com.aquafadas.dp.reader.model.SpreadHelper;
import com.aquafadas.utils.crypto.AESUtils;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentType;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.crypto.Crypto2;
import com.mirivio.android.download.zave.ZavePartBuilderTask;
import com.mirivio.android.providers.responsehandlers.ZAveDocumentInfoHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZAveUtil {
    private static final String LOG_TAG = ZAveUtil.class.getSimpleName();
    private static final ZAveUtil INSTANCE = new ZAveUtil();

    private ZAveUtil() {
    }

    public static ZAveUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Reads ZAve meta data from the documentInfo.proj or documentInfo.xml file, either from the downloaded folder
     * or from inside the given archive.
     * 
     * @return true if the documentInfo file was parsed
     */
    public boolean readZAveMetaData(Magazine magazine, String pathToZAve) {
        boolean isZAve = false;
        // An empty path means the magazine lives in its download folder. A missing documentInfo
        // file there leaves the result false.
        if (TextUtils.isEmpty(pathToZAve)) {
            // Get the folder path of the documentInfo file
            final File documentInfoFile = getDocumentInfoFile(magazine.getId());
            if (documentInfoFile.exists()) {
                final String docFolderPath = documentInfoFile.getParent();
                InputStream is = null;
                InputStream decryptedInputStream = null;
                try {
                    ZAveDocumentInfoHandler handler = new ZAveDocumentInfoHandler(magazine, docFolderPath + File.separator);
                    is = new FileInputStream(documentInfoFile);
                    decryptedInputStream = getDecryptedInputStream(is, magazine.getDecryptKey());
                    XmlHelper.INSTANCE.parseInputStream(decryptedInputStream, handler);
                    isZAve = true;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Unable to parse the documentInfo file", e);
                } finally {
                    // only close the decryptedInputStream if it is a different object
                    // as they are the same if decryptKey is not supplied
                    if (decryptedInputStream != is) {
                        FileUtil.INSTANCE.closeStream(decryptedInputStream);
                    }
                    FileUtil.INSTANCE.closeStream(is);
                }

            }
        }
        else {
            // pathToZAve is the path to the archive, read documentInfo from inside it
            ZAveDocumentInfoHandler handler = new ZAveDocumentInfoHandler(magazine);
            // The .proj entry is tried first. The .xml entry is read with the same handler only if
            // that fails.
            isZAve = parseDocumentInfoFileFromArchive(magazine, pathToZAve, "documentInfo.proj", handler);
            if (!isZAve) {
                isZAve = parseDocumentInfoFileFromArchive(magazine, pathToZAve, "documentInfo.xml", handler);
            }
        }
        return isZAve;
    }

    /**
     * If a magazine is encrypted it decrypts the stream handed in, otherwise it uses the stream as is.
     * 
     * @return A buffered stream over the decrypted stream or over the stream handed in
     */
    public static InputStream getDecryptedInputStream(InputStream is, String decryptKey) throws FileNotFoundException {
        InputStream decryptedInputStream = is;
        if (!TextUtils.isEmpty(decryptKey)) {
            byte[] key = Crypto2.extractKey(false, decryptKey);
            decryptedInputStream = AESUtils.decryptFile(is, key);
        }
        
        // Decryption might be pretty expensive, buffer this filestream for processing
        // Either if returned by decryption or by our fileinputstream
        decryptedInputStream= new BufferedInputStream(decryptedInputStream);

        return decryptedInputStream;
    }

    /**
     * Parse the documentInfo file inside the archive and populate the magazine object with required data.
     * 
     * @param magazine
     * @param zAvePath path to the archive
     * @param documentInfoFileName name of the documentInfo entry in the archive
     * @param handler
     * @return boolean to indicate if the parsing was successful
     */
    private boolean parseDocumentInfoFileFromArchive(Magazine magazine, String zAvePath, String documentInfoFileName, ZAveDocumentInfoHandler handler) {
        byte[] key = null;
        final String decryptKey = magazine.getDecryptKey();
        if (!TextUtils.isEmpty(decryptKey)) {
            key = Crypto2.extractKey(false, decryptKey);
        }
        InputStream is = null;
        InputStream decryptedInputStream = null;
        InputStream zaveMDStream = null;
        try {
            is = ZipHelper.INSTANCE.getInputStream(zAvePath, documentInfoFileName, false);
            // No such entry: return false so the caller can try the next documentInfo name.
            if (is == null) {
                return false;
            }

            decryptedInputStream = is;

            if (key != null) {
                decryptedInputStream = AESUtils.decryptFile(is, key);
            }
            if (decryptedInputStream != null) {
                XmlHelper.INSTANCE.parseInputStream(decryptedInputStream, handler);

                // The entry is opened a second time because the parse above consumed the first
                // stream. This stream gives the bytes as stored in the archive, still encrypted
                // when a key is set, so the ID below does not depend on the key.
                zaveMDStream = ZipHelper.INSTANCE.getInputStream(zAvePath, documentInfoFileName, false);
                MessageDigest digest = MessageDigest.getInstance("MD5");
                ByteBuffer buff = ByteBuffer.wrap( MD5Checksum.getMD5Checksum(zaveMDStream).getBytes() ); // Get the md5 checksum of documentInfo
                // putLong writes 8 big-endian bytes at position 0, so the checksum string must be
                // at least 8 bytes long. Otherwise the BufferOverflowException is caught below and
                // the method returns false.
                buff.putLong(new File(zAvePath).length()); // Write the size of the zave over the start of the checksum bytes
                digest.update(buff.array());
                byte messageDigest[] = digest.digest();
                StringBuffer MD5Hash = new StringBuffer();
                // Each digest byte becomes two lowercase hex digits, e.g. 0x0A gives "0a", so the
                // 16-byte MD5 yields a 32-character ID.
                for (int i = 0; i < messageDigest.length; i++) {
                    String h = Integer.toHexString(0xFF & messageDigest[i]);
                    while (h.length() < 2) h = "0" + h;
                        MD5Hash.append(h);
                    }
                magazine.setSideLoadedUniqueID(MD5Hash.toString());
            } else {
                // This parses the entry with the same handler only when no decrypted stream was
                // produced, and an exception here also makes the method return false.
                XmlHelper.INSTANCE.parseZipEntry(zAvePath, documentInfoFileName, handler);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to parse the file: " + documentInfoFileName, e);
            return false;
        } finally {
            // only if needed close the decrypted stream
            if (decryptedInputStream != is) {
                FileUtil.INSTANCE.closeStream(decryptedInputStream);
            }
            FileUtil.INSTANCE.closeStream(is);
            FileUtil.INSTANCE.closeStream(zaveMDStream);
        }
        return true;
    }

    /**
     * Returns the file object that identifies a documentInfo file.
     */
    private File getDocumentInfoFile(String magazineId) {
        // The .proj file is preferred. When it is missing, the .xml file is returned even if that
        // does not exist either, so callers must check exists().
        String docInfoProjFilePath = EPubUtil.getInstance().getEPubSavePath(magazineId, 3)
                + "documentInfo.proj";
        File docInfoProjFile = new File(docInfoProjFilePath);
        if (!docInfoProjFile.exists()) {
            docInfoProjFilePath = EPubUtil.getInstance().getEPubSavePath(magazineId, 3)
                    + "documentInfo.xml";
            docInfoProjFile = new File(docInfoProjFilePath);
        }
        return docInfoProjFile;
    }

    public String getZaveSavePath(String contentId) {
        String finalDestPath = EPubUtil.getInstance().getEPubSavePath(contentId, 3);
        // Drops the last character, e.g. "books/id/" becomes "books/id". An empty path throws
        // StringIndexOutOfBoundsException.
        finalDestPath = finalDestPath.substring(0, finalDestPath.length() - 1);
        return finalDestPath;
    }

    private int getNumTotalParts(String filesPath, Magazine magazine) {

        int totalParts = 0;

        // The path from getZaveSavePath has no trailing separator, hence the "/".
        String docInfoFile = filesPath + "/documentInfo.proj";

        File file = new File(docInfoFile);
        if (!file.exists()) {
            docInfoFile = filesPath + "/documentInfo.xml";
        }

        try {
            // If neither file exists, the .xml path fails to open here and the method returns 0.
            InputStream is = new FileInputStream(docInfoFile);
            InputStream decryptedInputStream = ZAveUtil.getDecryptedInputStream(is, magazine.getDecryptKey());
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // keep DOCTYPE declarations and external entities out of the parse
                try {
                    builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // feature not supported by this parser, entity expansion is still turned off below
                }
                builderFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document dom = builder.parse(decryptedInputStream);
                Element root = dom.getDocumentElement();
                NodeList resourcesNode = root.getElementsByTagName("resources");
                if (resourcesNode != null && resourcesNode.getLength() > 0) {
                    // Counts every child element of the first resources element in document order.
                    // The result is 0 when there is no such element or when parsing fails.
                    NodeList nodes = root.getElementsByTagName("resources").item(0).getChildNodes();
                    if (nodes != null && nodes.getLength() > 0) {
                        for (int i = 0; i < nodes.getLength(); i++) {
                            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                                totalParts++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (decryptedInputStream != is) {
                    FileUtil.INSTANCE.closeStream(decryptedInputStream);
                }
                FileUtil.INSTANCE.closeStream(is);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return totalParts;
    }

    public int getZaveDownloadedProgress(Magazine magazine) {
        int getProgressStarted = 0;
        String finalDestPath = getInstance().getZaveSavePath(magazine.getId());
        File destPath = new File(finalDestPath);

        if (!destPath.exists()) {
            getProgressStarted = 0;
        }
        else {
            // The existing folder counts for 15 points and parts add up to 85 more. For example, 3
            // of 12 parts gives 15 + (int)(0.25 * 85) = 36.
            getProgressStarted = 15;
            final String zavePartsFolderPath = ZavePartBuilderTask.getZavePartsFolderPath(finalDestPath);
            // get number of files already downloaded
            int numPartsDownloaded = ZavePartBuilderTask.getPartsList(zavePartsFolderPath).size();
            int totalParts = getNumTotalParts(finalDestPath, magazine);

            // With no readable part count the progress stays at 15.
            if (totalParts > 0) {
                getProgressStarted += (int) ((float) numPartsDownloaded / totalParts * 85);
            }
        }

        return getProgressStarted;
    }

    public boolean isOpenable(Content content) {
        boolean isOpenable = false;
        if (content.getType() == ContentType.Magazine) {
            String finalDestPath = getZaveSavePath(content.getId());
            File destPath = new File(finalDestPath);
            // Openable only means the save folder exists; the parts are not checked.
            isOpenable = destPath.exists();
        }
        return isOpenable;
    }
    
    public String getThumbnailPath(Page page) {
    	String thumbFile = page.getThumbnailFilePath();
        // Never returns null: the thumbnail comes first, then the preview, then an empty string.
        if (TextUtils.isEmpty(thumbFile)) {
            thumbFile = page.getPreviewFilePath();
        }
        if (thumbFile == null) {
            thumbFile = "";
        }
        return thumbFile;
    }
    
    public String getPageLabel(Page pageObj , boolean getLastPart) {
    	  
    	String pageLabel = "";
    	List<String> labelList;
        Constants.PageCaptionSummary pageCaptionSummary = pageObj.getReaderSettings().getPageCaptionSummary();
        if (pageCaptionSummary == Constants.PageCaptionSummary.PageName) {
            labelList = SpreadHelper.splitString(pageObj.getName());
        } else {
            labelList = SpreadHelper.splitString(pageObj.getPageIndex());
        }
        if (!labelList.isEmpty()) {
            // getLastPart picks the last split element, otherwise the first.
            pageLabel = labelList.get(getLastPart ? labelList.size() - 1 : 0);
            if (pageCaptionSummary != Constants.PageCaptionSummary.PageName) {
                // Captions other than page names are parsed as numbers and shown one higher, e.g.
                // "4" becomes "5". A non-numeric value throws NumberFormatException.
                pageLabel = Integer.toString(Integer.parseInt(pageLabel) + 1);
            }
        }
        return pageLabel;
    }

}
