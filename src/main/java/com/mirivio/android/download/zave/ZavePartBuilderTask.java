/*
 * Downloads and extracts the parts of a progressively delivered zave package by building a chain
 * of linked tasks. process first reads the part list from the package's decrypted document info
 * file. It then skips parts whose folder already exists in the parts folder. For each remaining
 * part it links a DownloadUrlTask to an UnzipTask, placing each new pair after the previous unzip
 * so that parts run one after another. Progress is shared evenly across parts, and parts already
 * on disk are credited at once. setTotalProgress and setFirstDownloadedPart only take effect when
 * called before process.
 */
package com.mirivio.android.download.zave;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.aquafadas.events.EventArgs;
import com.aquafadas.events.GenericEvent;
import com.aquafadas.tasks.SimpleProgress;
import com.aquafadas.tasks.Task;
import com.aquafadas.utils.SafeHandler;
import com.aquafadas.utils.StringUtils;
import com.aquafadas.utils.web.DownloadUrlTask;
import com.aquafadas.utils.zave.ZaveDownloadManager;
import com.aquafadas.zip.UnzipTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.Magazine;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadNotifier;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.ZAveUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZavePartBuilderTask extends Task<String, SimpleProgress, String>
{
    private String zavePath;
    private String _firstPart;
    private Context context;
    private DownloadNotifier notifier;
    private String volumeId;

    /**
     * Base for part URLs: the package URL with its last path segment cut off, so each part's
     * relative path can be appended to it. It stays null when no URL is given.
     */
    private String _downloadUrl;
    /**
     * Parsed part list, filled once by parseParts and kept for later runs.
     */
    private List<Part> _parts;
    /**
     * Last unzip task linked into the chain. The next part's download is linked after it, and the
     * field keeps its value across calls to process.
     */
    private UnzipTask _lastUnzipTask;
    /**
     * Total progress amount shared out over all parts. It is 0 unless setTotalProgress is called,
     * and then every weight is 0.
     */
    private int _totalProgress;

    /**
     * For a URL whose path ends in /books/item.zave, the base becomes everything up to and
     * including /books/. lastIndexOf takes the last occurrence of the segment, so an identical
     * earlier segment is not matched.
     */
    public ZavePartBuilderTask(final Context context, String zavePath, String zaveDownloadUrl, String path, DownloadNotifier notifier, String productId)
    {
        this.context = context;
        this.zavePath = zavePath;
        this.notifier = notifier;
        this.volumeId = productId;
        if(!StringUtils.isNullOrEmpty(zaveDownloadUrl))
        {
            Uri downloadUri = Uri.parse(zaveDownloadUrl);
            _downloadUrl = zaveDownloadUrl.substring(0, zaveDownloadUrl.lastIndexOf(downloadUri.getLastPathSegment()));
        }
    }

    public void setFirstDownloadedPart(String partId)
    {
        _firstPart = partId;
    }

    static public String getZavePartsFolderPath(String zaveFilePath)
    {
        return ZaveDownloadManager.createZavePartFolder(zaveFilePath);
    }

    /**
     * Returns null when the node has no attributes or lacks the named one, so a part can end up
     * with a null id or path.
     */
    static private String attributeValue(Node item, String name)
    {
        String zAveId = null;
        if (item.getAttributes() != null)
        {
            Node partNetId = item.getAttributes().getNamedItem(name);
            if (partNetId != null)
            {
                zAveId = partNetId.getNodeValue();
            }
        }
        return zAveId;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator is appended to the base so that for a base of /x/parts a path under /x/parts2
     * fails the prefix /x/parts/. The folder itself does not count as inside.
     */
    static private boolean isInsideFolder(String folder, String path) throws IOException
    {
        String basePath = new File(folder).getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * One child of the resources element. _id names the part's unzip folder and is matched against
     * existing folder names. _partName is the relative path appended to both the download base URL
     * and the zip folder.
     */
    class Part
    {
        String _id;
        String _partName;
    }

    /**
     * Parses only while _parts is null; later calls reuse the list. documentInfo.proj is preferred
     * and documentInfo.xml is the fallback. Every child element of the first resources element
     * becomes a Part.
     */
    private boolean parseParts()
    {
        boolean success = true;
        if (_parts == null)
        {
            _parts = new ArrayList<>();
            String filename = zavePath + "/documentInfo.proj";
            if (!new File(filename).exists())
            {
                filename = zavePath + "/documentInfo.xml";
            }

            try
            {
                InputStream docInfoFile = new FileInputStream(filename);
                // The decryption key comes from the locally stored content for volumeId; when that
                // content is missing, a null key is passed.
                Magazine mag = (Magazine) SaxLiveContentProvider.getInstance().getLocalContent(volumeId);
                String key = (mag == null) ? null : mag.getDecryptKey();
                InputStream is = ZAveUtil.getDecryptedInputStream(docInfoFile, key);
                try
                {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    Document docInfoDoc = db.parse(is);
                    Element root = docInfoDoc.getDocumentElement();
                    NodeList resources = root.getElementsByTagName("resources");
                    if (resources != null && resources.getLength() > 0)
                    {
                        NodeList list = root.getElementsByTagName("resources").item(0).getChildNodes();
                        if (list != null && list.getLength() > 0)
                        {
                            int nbTasks = list.getLength();
                            for (int i = 0; i < nbTasks; i++)
                            {
                                Node item = list.item(i);
                                if (item.getNodeType() != Node.ELEMENT_NODE)
                                {
                                    continue;
                                }

                                Part p = new Part();
                                p._id = attributeValue(item, "id");
                                p._partName = attributeValue(item, "path");
                                _parts.add(p);
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    Log.e(getClass().getSimpleName(), "Could not parse parts of progressively downloaded zave", e);
                    success = false;
                }
                finally
                {
                    // The decrypting helper may return the original stream, so it is closed
                    // separately only when it is a different object, which avoids closing the same
                    // stream twice.
                    if (is != docInfoFile)
                    {
                        FileUtil.INSTANCE.closeStream(is);
                    }
                    FileUtil.INSTANCE.closeStream(docInfoFile);
                }
            }
            catch (FileNotFoundException e)
            {
                Log.e(getClass().getSimpleName(), "Could not find file", e);
                success = false;
            }
        }

        return success;
    }


    @Override
    protected String process(String unzipPath) throws Exception
    {
        boolean success = parseParts();

        if (!success)
        {
            throw new Exception("Could not parse first part of zave");
        }

        int nbPartCompleted = 0;
        Task firstDownloadedPart = null;

        // Each part counts as two task slots, one download and one unzip. With a total of 100 and
        // 5 parts there are 10 slots of 10 each: the download gets 1.9 slots (19) and the unzip
        // 0.1 slot (1), so a part is worth 20 and five parts make 100. With no parts the weights
        // are not finite but go unused, because the loop does not run.
        int nbDownloadZipTasks = _parts.size() * 2;
        // for downloadTask
        double downloadWeight = _totalProgress / (nbDownloadZipTasks * 1.0) * 1.9;
        // 1/20 to unzip
        double zipWeight = _totalProgress / (nbDownloadZipTasks * 1.0) * 0.1;

        final String zavePartFolder = ZavePartBuilderTask.getZavePartsFolderPath(zavePath);
        // Names of entries already in the parts folder; a part whose id matches one of them is
        // treated as fully extracted.
        List<String> parts = getPartsList(zavePartFolder);
        boolean alreadyDownloadedPart = false;
        for (Part part : _parts)
        {
            // On pause or cancel the manager is told and the remaining parts are not scheduled.
            // Progress for parts found on disk is still credited after the loop.
            if (notifier.isPaused() || notifier.isCanceled())
            {
                DownloadManager.getInstance().downloadInProgressStopped(notifier);
                break;
            }
            String sourceId = part._id;
            if (parts.contains(sourceId))
            {
                alreadyDownloadedPart = true;
                nbPartCompleted++;
                continue;
            }
            String path = part._partName;
            String urlPath = _downloadUrl + path;
            String destDir = zavePartFolder + File.separator + "zip" + File.separator;
            final String zipPath = destDir + path;
            final String unzipPartPath = zavePartFolder + File.separator + sourceId;
            // Part paths come from the package file, so a path that resolves outside the zip
            // folder, or an id that resolves outside the parts folder, is skipped.
            if (!isInsideFolder(destDir, zipPath) || !isInsideFolder(zavePartFolder, unzipPartPath))
            {
                continue;
            }
            File f = new File(destDir);
            if (!f.exists())
            {
                f.mkdirs();
            }
            if (!new File(unzipPartPath).exists())
            {
                final UnzipTask unzipTask = new UnzipTask(context, zipPath, unzipPartPath, true);
                unzipTask.setProgressWeight(zipWeight);

                final DownloadUrlTask downloadTask = new DownloadUrlTask(context, urlPath, zipPath);
                downloadTask.setProgressWeight(downloadWeight);

                // Reuses a tag map the task may already carry rather than replacing it, then adds
                // the part id and URL to it.
                HashMap<String, Object> downloadTags = (HashMap<String, Object>) downloadTask.getTag();
                if (downloadTags == null)
                {
                    downloadTags = new HashMap<>();
                    downloadTask.setTag(downloadTags);
                }
                downloadTags.put("partId", sourceId);
                downloadTags.put("urlPath", urlPath);

                HashMap<String, Object> unzipTags = (HashMap<String, Object>) unzipTask.getTag();
                if (unzipTags == null)
                {
                    unzipTags = new HashMap<>();
                    unzipTask.setTag(unzipTags);
                }
                unzipTags.put("partId", sourceId);
                unzipTags.put("urlPath", urlPath);

                // A failed unzip deletes its target folder, so a half-extracted part is not later
                // counted as finished by getPartsList.
                unzipTask.addWeakExceptionListener(_exceptionListener);

                // Remembers the download for the part named by setFirstDownloadedPart.
                if (!TextUtils.isEmpty(_firstPart) && _firstPart.equals(sourceId))
                {
                    firstDownloadedPart = downloadTask;
                }
                // The first part scheduled across all runs hangs off this task itself, and every
                // later one hangs off the previous part's unzip.
                SafeHandler.getInstance().postAndWait(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // chain: previous unzip (or this task) -> download -> unzip
                        downloadTask.linkedTo(unzipTask);
                        if (_lastUnzipTask != null)
                        {
                            _lastUnzipTask.linkedTo(downloadTask);
                        }
                        else
                        {
                            ZavePartBuilderTask.this.linkedTo(downloadTask);
                        }
                        _lastUnzipTask = unzipTask;
                    }
                });
            }
            // Once that part is scheduled it is passed to setPlayBackHead, and it is passed again
            // on each later iteration.
            if (firstDownloadedPart != null)
            {
                setPlayBackHead(firstDownloadedPart);
            }
        }

        if (alreadyDownloadedPart)
        {
            // Parts already present get their full share at once. With the example above and 2
            // parts on disk, 2 × 19 + 2 × 1 = 40 is added.
            double progress = nbPartCompleted * downloadWeight + nbPartCompleted * zipWeight;
            getGlobalProgress().addGlobalProgress(progress);
        }

        return null;
    }

    /**
     * Lists the names of all entries directly in the folder, files and folders alike. Returns an
     * empty, modifiable list when the folder does not exist.
     */
    public static List<String> getPartsList(String zavePartFolder)
    {
        List<String> parts;
        File zavePartFolderFile = new File(zavePartFolder);
        if (zavePartFolderFile.exists())
        {
            parts = new ArrayList<>(Arrays.asList(zavePartFolderFile.list()));
        }
        else
        {
            parts = new ArrayList<>();
        }
        return parts;
    }

    public void setTotalProgress(int totalProgress)
    {
        _totalProgress = totalProgress;
    }


    // deletes the target path of an unzip task that failed
    GenericEvent<Exception> _exceptionListener = new GenericEvent<Exception>()
    {
        @Override
        public void performed(Object sender, EventArgs<Exception> eventArgs)
        {
            try
            {
                // Only unzip failures are handled. Any error while deleting is printed and
                // swallowed, so the listener does not propagate it.
                if (sender instanceof UnzipTask)
                {
                    UnzipTask failledTask = (UnzipTask) sender;
                    String path = failledTask.getTargetPath();
                    File zipDir = new File(path);
                    FileUtil.INSTANCE.deleteDir(zipDir);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    FileFilter dirFilter = new FileFilter()
    {
        //only return directories
        @Override
        public boolean accept(File file)
        {
            return file.isDirectory();
        }

    };
}
