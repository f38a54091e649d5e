/*
 * Handles the app's network fetching. API requests go through a shared Apache HTTP client and are
 * retried on socket errors. Cover images are read into memory after size and free-space checks.
 * EPUB volumes are downloaded to a local file and can resume, and packages are downloaded to a
 * file while a task gets progress updates. getInstance must run before sendAPIRequest or
 * makeImageRequest, because it is what creates the shared client. An EPUB download flows from
 * downloadEpub to createDownloadConnection, which follows redirects by hand and may add a Range
 * header, and then to streamInDownload, which reports progress through DownloadManager and signals
 * pause, cancel or a lost connection by throwing.
 */
package com.mirivio.android.providers;

import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.download.DownloadContext;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.download.DownloadNotifier;
import com.mirivio.android.download.EpubDownloader;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.shortcovers.APIRequest;
import com.mirivio.android.tasks.DownloadTask;
import com.mirivio.android.util.ConnectionUtil;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.FileUtil;
import com.mirivio.android.util.images.ImageConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lazily created singleton. The static HTTP client is set at the same moment as the instance, so
 * it stays null until getInstance has been called once.
 */
public class LiveContentRepository {

    private static LiveContentRepository instance = null;
    /**
     * Used by sendAPIRequest and makeImageRequest. It is built in getInstance with 60000 ms
     * timeouts.
     */
    private static DefaultHttpClient client = null;

    private LiveContentRepository() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and one client.
     */
    public static synchronized LiveContentRepository getInstance() {
        if (instance == null) {
            instance = new LiveContentRepository();
            client = HTTPClientFactory.createHttpClient(60000, 60000); // default timeout(1 minute)
        }
        return instance;
    }

    /**
     * Returns the raw response body stream, or null when the device is offline or the request
     * failed. The caller reads and closes the stream.
     */
    public InputStream sendAPIRequest(APIRequest request) {
        return sendAPIRequest(client, request);
    }

    private InputStream sendAPIRequest(DefaultHttpClient httpClient, APIRequest request) {
        // A trial count of 5 allows up to five retries after the first attempt, so repeated
        // SocketExceptions cause at most six sends.
        return sendRequest(httpClient, request.getRequest(), request.getLogTag(), 5);
    }

    /**
     * Returns null without sending anything when ConnectionUtil reports no connection. A
     * SocketException recurses with trial_num reduced by one, so a start of 5 makes calls with 4,
     * 3, 2, 1 and 0. The call with 0 aborts the request on failure and returns null.
     */
    private InputStream sendRequest(DefaultHttpClient httpClient, HttpUriRequest request, String logTag, int trial_num) {
        InputStream in = null;
        Log.i("REQUEST", APIRequest.requestToString(request));
        if (ConnectionUtil.INSTANCE.isConnected())
            try {
                // The start time is used only for the elapsed-time log, which is written when
                // logTag is non-null.
                long start = System.currentTimeMillis();
                if (logTag != null)
                    Log.d("REQUEST START", logTag);
                HttpResponse result;
                result = httpClient.execute(request);
                if (logTag != null)
                    Log.d("REQUEST END", logTag + " " + (System.currentTimeMillis() - start));
                in = result.getEntity().getContent();
            } catch (SocketException e) {
                Log.e("REQUEST", "REQUEST FAILED", e);
                //retry
                if (trial_num > 0) {
                    Log.e("REQUEST Retry", "Retrying the request: " + trial_num);
                    in = sendRequest(httpClient, request, logTag, trial_num - 1);
                } else {
                    request.abort();
                }

            } catch (IOException e) {
                // Reached only for IOExceptions that are not SocketExceptions, because the more
                // specific catch comes first. These are aborted and not retried.
                Log.e("REQUEST", "REQUEST FAILED", e);
                request.abort();
            }
        return in;
    }


    /**
     * Retrieve the bytes of a cover image described by the given image config.
     *
     * @param imageConfig           the config of the cover image to retrieve
     * @param enforceFileSizeCheck  whether images of 1 MB or more are skipped
     * @return the bytes of the cover image, null if failed or not found
     */
    public byte[] getImage(ImageConfig imageConfig, boolean enforceFileSizeCheck) {
        byte[] imageData;
        // When the config does not ask for a remote image, null is returned without touching the
        // network. Otherwise the request requires a live connection.
        if (imageConfig.shouldGetRemoteImage()) {
            String requestString = imageConfig.getImageRequestURL();
            imageData = makeImageRequest(requestString, enforceFileSizeCheck, true); // Try to get the image from remote server
        } else {
            imageData = null;
        }
        return imageData;
    }

    public byte[] makeImageRequest(String requestString,boolean checkFileSize,boolean mustBeConnected){
        // If we do not have an intenet connection simply do not save the image. We can try again later
        // Otherwise trying to get the image will throw a network exception that we have to try to handle
        byte[] imageData = null;
        // Since && binds tighter than ||, a null or empty URL is skipped whatever mustBeConnected
        // is. Being offline causes a skip only when mustBeConnected is true.
        if (mustBeConnected && !ConnectionUtil.INSTANCE.isConnected() || requestString == null || requestString.isEmpty()) {
            // nothing to get
        } else {
            HttpGet request = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

            try {
                request = new HttpGet(requestString);

                HttpResponse result = client.execute(request);

                // getContentLength is -1 when the server sends no length, and -1 passes the 1 MB
                // check. At exactly 1048576 bytes (1024*1024) the image is skipped, while 1048575
                // bytes passes.
                long imageSize = result.getEntity().getContentLength();

                // 1 MB Limit for downloading images
                // A skipped image's response is aborted, which hands its connection back to the pool.
                if (checkFileSize && imageSize >= 1024*1024) {
                    Log.d(getClass().getName(), "Skipped Image, too big: " + requestString);
                    request.abort();
                } else if (!FileUtil.INSTANCE.hasFreeSpaceToDownload(imageSize, Application.IMAGES_DIR)) {
                    Log.d(getClass().getName(), "Skipped Image, no free space left: " + requestString);
                    request.abort();
                } else {
                    // The whole body is buffered in memory. An OutOfMemoryError here is rethrown
                    // with the URL added, and the Exception handler does not swallow it because an
                    // Error is not an Exception.
                    result.getEntity().writeTo(out);
                    imageData = out.toByteArray();
                }

            } catch (OutOfMemoryError e) {
                // Complete the details of the error
                throw new OutOfMemoryError(e.getMessage() + " Request URL:" + requestString);
            } catch (Exception e) {
                // request is still null when the HttpGet constructor rejected a malformed URL, so
                // the abort is guarded.
                if (request != null) {
                    request.abort();
                }
                Log.e(getClass().getName(), "Couldn't load the image. Request URL " + requestString, e);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(this.getClass().toString(), "", e);
                }
            }
        }
        return imageData;
    }

    public boolean isConnected() {
        return ConnectionUtil.INSTANCE.isConnected();
    }

    /**
     * Opens the file in append mode starting at its current length, so a partial file from an
     * earlier attempt is resumed. An empty URL means the book is already local, and the download
     * is marked complete with no I/O. Pause, cancel and connection-loss exceptions from
     * streamInDownload reach the caller.
     */
    public void downloadEpub(DownloadContext downloadContext, File file, EpubDownloader.OnDrmLinkObtainedHandler onDrmLinkObtainedListener) throws IOException {
        String downnloadURL = downloadContext.getEPub().getURL();
        String revisionID = downloadContext.getRevisionId();
        Log.d("Download", "Requesting from server");
        if (!TextUtils.isEmpty(downnloadURL)) {
            if (!file.exists())
                file.createNewFile();
            long totalFileSize = downloadContext.getEPub().getSize();
            long fileSize = totalFileSize;
            long resume_from = file.length();

            // Example: with a size of 1000 and a 1000-byte file on disk, 1000 > 999, so the file
            // is restarted from zero. When the catalog size is 0, any length is greater than -1,
            // so the download always starts fresh.
            if (resume_from > (fileSize - 1)) {
                file.delete();
                file.createNewFile();
                resume_from = 0;
            }

            // Append mode keeps the bytes already on disk, so new data continues from resume_from.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, true), 8192);
            InputStream in = null;
            try {
                int responseLength;
                try {
                    // The store API turns the original URL into a pair. The first element is the
                    // DRM link, passed to the listener before any bytes are fetched, and the
                    // second is the real download URL.
                    Pair<String, String> drmLinkAndDownloadUrl = OneStore.getInstance().getDrmLinkAndDownloadUrl(downnloadURL);
                    onDrmLinkObtainedListener.onDrmLinkObtained(drmLinkAndDownloadUrl.first);

                    downnloadURL = drmLinkAndDownloadUrl.second;
                    if (downnloadURL == null) {
                        throw new DownloadFailedException(String.format("Couldn't find redirected url for downloading volume \u00a2%s", revisionID));
                    }

                    // The end byte is fileSize - 1 because an HTTP Range end is inclusive. For
                    // example, a 1000-byte volume resuming at 400 requests bytes=400-999.
                    HttpURLConnection urlConnection = createDownloadConnection(downnloadURL, resume_from, fileSize - 1);
                    if (urlConnection == null) {
                        throw new DownloadFailedException(String.format("Failed to start download for the volume %s", revisionID));
                    }
                    in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
                    responseLength = urlConnection.getContentLength();
                } catch (FileNotFoundException fnfe) {
                    throw new DownloadFailedException(String.format("Failed to start download for the volume %s", revisionID), fnfe);
                }
                // Used only when the catalog size is unknown. If the response length is also -1,
                // fileSize stays non-positive and streamInDownload computes no percentage.
                if (fileSize <= 0 && responseLength > 0) {
                    fileSize = responseLength;
                }
                Log.d("Download", "ID :" + revisionID + " RESPONSE LENGTH " + Integer.toString(responseLength) + " RESUME POINT: " + Long.toString(resume_from));
                streamInDownload(in, out, resume_from, fileSize, downloadContext.getDownloadNotifier(), revisionID);
            } finally {
                // The file stream is flushed and closed even on pause, cancel or failure, so bytes
                // written so far stay on disk for a later resume.
                out.flush();
                out.close();

                if (in != null) {
                    in.close();
                }
            }
        } else {
            Log.d("Download", "Local file found");
            DownloadManager.getInstance().completeDownload(revisionID);
        }
    }

    // By default HttpURLConnection does not allow to follow redirection from http to https or vice versa
    private HttpURLConnection createDownloadConnection(String urlString, long file_length, long total_length) throws IOException {
        // getFollowRedirects is a process-wide static setting. It is saved here and restored in
        // the finally block once this call and its recursive hops return.
        URL url = new URL(urlString);
        boolean defaultRedirect = HttpURLConnection.getFollowRedirects();
        HttpURLConnection.setFollowRedirects(false);
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // The Range header is sent only when resuming, meaning some bytes already exist and
            // the end lies past them. A fresh download requests the whole body.
            if (file_length > 0 && total_length > file_length) {
                // Set download start byte and end byte
                conn.setRequestProperty("Range", String.format(Locale.US, "bytes=%d-%d", file_length, total_length));
            }
            conn.connect();

            // Each Location header is followed by recursing with the same range, which covers
            // http-to-https hops. The first connection without a Location header is the one
            // returned.
            String newURL = conn.getHeaderField("Location");
            if (newURL != null && !newURL.isEmpty()) {
                conn.disconnect();
                conn = createDownloadConnection(newURL, file_length, total_length);
            }
            return conn;
        } finally {
            HttpURLConnection.setFollowRedirects(defaultRedirect);
        }
    }

    /**
     * Before each read of up to 8192 bytes, this checks cancel, pause and connectivity in that
     * order. It returns normally when read gives -1 or 0. Pausing throws DownloadPausedException
     * and a lost connection throws IOException. Cancelling leaves the loop and throws
     * DownloadStoppedException.
     */
    private void streamInDownload(InputStream in, OutputStream out, long resume_point, long file_length, DownloadNotifier notifier, String revisionID) throws IOException {
        int downloadedPercent = 0;
        int lastDownloadPercent = 0;
        // Counting starts at the resume point, so percentages cover the whole file and not just
        // this session's bytes.
        long totalBytesRead = resume_point;
        int numBytesRead;
        DownloadManager manager = DownloadManager.getInstance();
        byte[] buffer = new byte[8192];
        long lastTime = System.currentTimeMillis();

        while(notifier.isCanceled() != true) {
            if(notifier.isPaused()) {
                throw new DownloadPausedException(String.format("Download paused for volume %s", revisionID));
            }

            if(!ConnectionUtil.INSTANCE.isConnected()) {
                throw new IOException(String.format("Lost connection while downloading volume %s", revisionID));
            }

            // Debug-only setting that sleeps 10 seconds before each chunk.
            if (DebugPrefs.getInstance().addDelayDuringEpubDownload()) {
                Log.d("Downloader|" + getClass().getSimpleName(), "[START] Wait 10 seconds while downloading epub chunk");
                SystemClock.sleep(10 * DateUtils.SECOND_IN_MILLIS);
                Log.d("Downloader|" + getClass().getSimpleName(), "[END]   Wait 10 seconds while downloading epub chunk");
            }

            numBytesRead = in.read(buffer, 0, 8192);
            if (numBytesRead > 0) {
                out.write(buffer, 0, numBytesRead);
                totalBytesRead += numBytesRead;
                if(file_length > 0) {
                    // Example: resuming at 400 of 1000 and then reading 100 bytes passes 500 and
                    // 1000 to EPubUtil.
                    downloadedPercent = EPubUtil.getInstance().calculateDownloadPercentage(totalBytesRead, file_length);
                }

                long currTime = System.currentTimeMillis();
                // Report at most every 2 seconds until 85 percent is reached
                if(currTime > (lastTime + 2000) || downloadedPercent >= 85) {
                    lastDownloadPercent = downloadedPercent;
                    lastTime = currTime;
                    manager.downloadProgressChanged(notifier, lastDownloadPercent);
                }
            } else {
                return;
            }
        }

        // Reached only when isCanceled is true at the top of the loop.
        throw new DownloadStoppedException(String.format("Download canceled for volume %s", revisionID));
    }

    /**
     * Downloads the contents of a package and stores them to a local file
     *
     * @param task - update task object in case status needs to be reported
     * @param packageUri - the uri of where to get the package from
     * @param localFilePath - the path of the file to save it to
     * @return - the file created on successful download, null otherwise
     */
    public File downloadPackage(DownloadTask<?> task, String packageUri, String localFilePath) {
        int downloadStatusUpdateInterval = 0;
        // This is an int, so sizes are limited to the int range that getContentLength returns.
        int totalBytesRead = 0;

        File file = null;

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            URL url = new URL(packageUri);
            file = new File(localFilePath);

            // An existing file is deleted, so packages are always written from scratch and never
            // resumed.
            if (file.exists()) {
                file.delete();
            }

            File parentFolder = file.getParentFile();
            if (parentFolder != null) {
                parentFolder.mkdirs();
            }

            file.createNewFile();

            URLConnection ucon = url.openConnection();
            ucon.setConnectTimeout(15000);
            ucon.setReadTimeout(60000);

            // This is -1 when the server sends no length. In that case
            // downloadStatusUpdateInterval becomes 0 and no periodic updates are sent.
            int packageFileSize = ucon.getContentLength();

            // When space runs short, the empty file is deleted and null is returned without
            // reading any data.
            if (!FileUtil.INSTANCE.hasFreeSpaceToDownload(packageFileSize, file.getParent())) {
                Log.e(this.getClass().getName(), "No free space to download update");
                file.delete();
                file = null;
            } else {
                task.setDownloadFileSize(packageFileSize);

                // Example: a 1000000-byte package gives an interval of 2000, so an update is sent
                // every 2000 bytes, 500 in all. A package under 500 bytes gives 0, so only the
                // initial update is sent.
                downloadStatusUpdateInterval = packageFileSize / 500; // up to 500 updates

                InputStream is;
                is = ucon.getInputStream();
                inputStream = new BufferedInputStream(is);

                fileOutputStream = new FileOutputStream(file);
                outputStream = new BufferedOutputStream(fileOutputStream);

                int current;

                task.downloadUpdate(totalBytesRead);
                // Reads one byte at a time from the buffered stream and checks for a forced
                // failure on each byte.
                while ((current = inputStream.read()) != -1) {

                    // A forced failure stops the copy and returns null. Bytes already written are
                    // closed in the finally block.
                    if (task.isForceFailed()) {
                        file = null;
                        break;
                    }

                    outputStream.write(current);
                    totalBytesRead++;

                    if (downloadStatusUpdateInterval > 0 && totalBytesRead % downloadStatusUpdateInterval == 0) {
                        task.downloadUpdate(totalBytesRead);
                    }
                }
            }

        } catch (IOException e) {
            // Reports the last byte count before returning null.
            task.downloadUpdate(totalBytesRead);
            Log.e(this.getClass().getName(), "Error downloading update", e);
            file = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getName(), "Error closing download input stream", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getName(), "Error closing the updated app file", e);
                    file = null;
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(this.getClass().getName(), "Error closing the updated app file", e);
                    file = null;
                }
            }
        }

        // A forced failure flagged after the loop ended still discards the result.
        if (task.isForceFailed()) {
            file = null;
        }

        return file;
    }
}
