/*
 * Serves the open volume's EPUB items and the app's assets over HTTP on a loopback socket at a
 * port the OS picks. A daemon thread pool runs one accept loop, and each accepted socket gets its
 * own worker that passes keep-alive requests through the HttpComponents HttpService, which routes
 * every path to handle. handle decodes the URI, answers conditional requests with 304, redirects
 * /android_asset/ paths to the versioned asset prefix, and otherwise resolves the path through
 * loadResourceAtPath against the current SessionContext. The loader hands path, mime, language and
 * time info to the header step as HttpContext attributes, which are cleared before each request.
 */
package com.mirivio.android.reading.server;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.reading.EPubDecryptKeysStringStorableHashmap;
import com.mirivio.android.reading.common.ChapterLoadHelper;
import com.mirivio.android.reading.common.ResourceLoadHelper;
import com.mirivio.android.util.EPubUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

class ContentServer implements HttpRequestHandler {

    /**
     * Keys for per-request HttpContext attributes written by handle and loadResourceAtPath and
     * read back when headers are built; resetContext nulls all four so values from one keep-alive
     * request do not reach the next.
     */
    private static final String ATTR_PATH = "ATTR_PATH";
    private static final String ATTR_MIME = "ATTR_MIME";
    private static final String ATTR_LANG = "ATTR_LANG";
    private static final String ATTR_TIME = "ATTR_TIME";
    
    /**
     * TimeInfo raises the 0 to APPLICATION_UPDATE_TIME, so asset responses report the app update
     * time as Last-Modified.
     */
    private final TimeInfo assetTimeInfo  = new TimeInfo(0);
    private final ExecutorService executor;
    
    private final ServerSocket serverSocket;
    
    private final HttpService httpService;
    
    private final ChapterLoadHelper chapterLoadHelper;
    private final ResourceLoadHelper resourceLoadHelper;
    private final HashMap<String, String> knownContentTypes;
    
    private final String address;
    
    
    /**
     * Volatile so request workers see a session swapped in by setSessionContext without locking;
     * loadResourceAtPath reads it once into a local so one request uses one session.
     */
    private volatile SessionContext sessionContext;
    
    ContentServer() throws IOException {
        // Starts with an empty session so sessionContext is never null; until a volume is set,
        // loadResourceAtPath returns null for session paths.
        setSessionContext(null);

        serverSocket = new ServerSocket();
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        this.address = "http://127.0.0.1:" + serverSocket.getLocalPort();
        
        // A cached pool grows one thread per open connection plus the accept loop;
        // ThreadFactoryImpl makes them daemon threads at minimum priority.
        executor = Executors.newCachedThreadPool(new ThreadFactoryImpl());

        chapterLoadHelper = new ChapterLoadHelper();
        resourceLoadHelper = new ResourceLoadHelper();
        knownContentTypes = new HashMap<String, String>();
        
        // These interceptors add Date, Server, Content-Length or Transfer-Encoding, and Connection
        // headers to each response.
        final BasicHttpProcessor httpProc = new BasicHttpProcessor();
        httpProc.addInterceptor(new ResponseDate());
        httpProc.addInterceptor(new ResponseServer());
        httpProc.addInterceptor(new ResponseContent());
        httpProc.addInterceptor(new ResponseConnControl());

        final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
        // The wildcard pattern routes every request URI to this object's handle method.
        registry.register("*", this);

        final HttpParams params = new BasicHttpParams();
        // Connections idle for 60 seconds raise SocketTimeoutException, which ends that
        // connection's loop in handleRequest.
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000);
        params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
        params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false);
        params.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true);
        params.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "KoboHTTPServer");

        httpService = new HttpService(httpProc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
        httpService.setHandlerResolver(registry);
        httpService.setParams(params);
    }
    
    String getAddress() {
        return address;
    }

    SessionContext getSessionContext() {
        return sessionContext;
    }
    
    /**
     * Building a SessionContext reads the volume's base folder time from the filesystem; passing
     * null clears the session.
     */
    void setSessionContext(LibraryItem<Volume> item) {
        sessionContext = new SessionContext(item);
    }

    void start() {
        // The accept loop runs on a pool thread, so start returns at once; each call starts
        // another accept loop on the same socket.
        executor.execute(() -> serviceRequests());
    }

    final void serviceRequests() {
        // Runs until the pool thread is interrupted; accept failures are logged and the loop
        // accepts again.
        while(!Thread.interrupted()) {
            try {
                final Socket socket = serverSocket.accept();
                // Each socket gets its own pool thread, so a slow connection does not hold up
                // accepting others.
                executor.execute(() -> handleRequest(socket));
            }
            catch(Exception e) {
                Log.e("ContentServer", "ServerRequestError", e);
            }
        }
        Log.e("ContentServer", "ServerDown");
    }
    
    private void handleRequest(Socket socket) {
        try {
            final DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
            // Binding with the service params applies the timeout, buffer size and no-delay
            // settings to this socket.
            conn.bind(socket, httpService.getParams());
            final HttpContext context = new BasicHttpContext();

            try {
                boolean keepGoing = true;
                while(keepGoing) {
                    // Each pass clears the previous request's attributes first; the loop ends when
                    // the thread is interrupted or the connection has been closed.
                    resetContext(context);
                    keepGoing = !Thread.interrupted() && conn.isOpen();
                    if (keepGoing) {
                        httpService.handleRequest(conn, context);
                    }
                }
            }
            catch(SocketTimeoutException e) {
                // Ignore...will shut down connection.
            }
            catch(Exception e) {
                // Errors are logged only once a request has set a path; for session paths this is
                // the EPUB path set by loadResourceAtPath, not the URL.
                final Object path = context.getAttribute(ATTR_PATH);
                if(path != null)
                    Log.e("ContentServer", "TaskError: " + path, e);
            }
            finally {
                // Shuts down the connection and its socket however the loop ended.
                conn.shutdown();
            }
        }
        catch(Exception e) {
            Log.e("ContentServer", "ConnectionError", e);
        }
    }
    
    private void resetContext(HttpContext context) {
        context.setAttribute(ATTR_PATH, null);
        context.setAttribute(ATTR_MIME, null);
        context.setAttribute(ATTR_LANG, null);
        context.setAttribute(ATTR_TIME, null);
    }
    
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
        String target;
        final RequestLine requestLine = request.getRequestLine();
        {
            final String uri = requestLine.getUri();
            // Percent-decoding happens before the query is cut, so an encoded "%3F" also cuts the
            // path there, and a '+' becomes a space; e.g. "/cv1a/42/ch%201.xhtml?x=1" becomes
            // "/cv1a/42/ch 1.xhtml". A '?' at index 0 is kept.
            target = URLDecoder.decode(uri, "UTF-8");
            final int questionIndex = target.lastIndexOf('?');
            if(questionIndex > 0)
                target = target.substring(0, questionIndex);
            context.setAttribute(ATTR_PATH, target);
        }
        // Any method other than GET or HEAD throws, and HttpService turns that into an error
        // response.
        final String method = requestLine.getMethod().toUpperCase();
        final boolean isGet = method.equals("GET");
        final boolean isHead = method.equals("HEAD");
        
        if(!isGet && !isHead)
            throw new MethodNotSupportedException("Method not supported: " + method);

        final Header ifModifiedSince = request.getFirstHeader("If-Modified-Since");
        final Header ifUnmodifiedSince = request.getFirstHeader("If-Unmodified-Since");
        // Any non-empty conditional header yields 304 without comparing dates; both URL prefixes
        // embed a time in hex, so content under one URL is treated as unchanging.
        final boolean cachedContent = ((ifModifiedSince != null) && !TextUtils.isEmpty(ifModifiedSince.getValue())) ||
                                      ((ifUnmodifiedSince != null) && !TextUtils.isEmpty(ifUnmodifiedSince.getValue()));
        
        if(cachedContent) {
            response.setStatusCode(HttpStatus.SC_NOT_MODIFIED);
        }
        else if(target.startsWith("/android_asset/")) {
            // E.g. "/android_asset/css/a.css" redirects to address + asset prefix + "css/a.css",
            // which then goes through the asset branch of loadResourceAtPath and gets time
            // headers.
            response.setHeader("Location", address + ContentManager.INSTANCE.getAssetURLPrefix() + target.substring("/android_asset/".length()));
            response.setStatusCode(HttpStatus.SC_MOVED_PERMANENTLY);
        }
        else {
            final Object resourceData = loadResourceAtPath(target, context);
            // Only GET and HEAD get this far, so the non-GET branch always calls handleHead;
            // headers are added only when the handler reports success.
            if(isGet ? handleGet(target, resourceData, response, context) : !isHead || handleHead(target, resourceData, response, context)) {
                final String mime = (String) context.getAttribute(ATTR_MIME);
                if(TextUtils.isEmpty(mime)) { 
                    // Without a loader mime, the type comes from the extension after the last dot,
                    // which must follow a slash not at index 0; "/cv1/42/img/Cover.JPG" looks up
                    // "jpg", while "/a.css" and "/cv1/42/name." set no Content-Type.
                    final int idx = target.lastIndexOf('.');
                    if(idx > 0 && idx < target.length() - 1) {
                        final int slashIndex = target.lastIndexOf('/');
                        if(slashIndex > 0 && idx > slashIndex) {
                            final String ext = target.substring(idx+1).toLowerCase();
                            final String extensionMime = getContentTypeForFileExtension(ext);
                            if(!TextUtils.isEmpty(extensionMime))
                                response.setHeader("Content-Type", extensionMime);
                        }
                    }
                }
                else
                    response.setHeader("Content-Type", mime);
    
                final String lang = (String) context.getAttribute(ATTR_LANG);
                if(!TextUtils.isEmpty(lang))
                    response.setHeader("Content-Language", lang);
    
                // ATTR_TIME is set only for session and asset paths, so those responses carry
                // Last-Modified and an Expires one year later.
                final TimeInfo timeInfo = (TimeInfo) context.getAttribute(ATTR_TIME);
                if(timeInfo != null) {
                    response.setHeader("Last-Modified", timeInfo.lastModifiedDate);
                    response.setHeader("Expires", timeInfo.expireDate);
                }
            }
        }
    }
    
    // Indicates if file exists, or url is handled.
    private boolean handleHead(String target, Object resourceData, HttpResponse response, HttpContext context) {
        // A readable File, any InputStream or a byte[] counts as found; streams are closed because
        // HEAD sends no body, while an unreadable File gives 404.
        final boolean readableFile = resourceData instanceof File && ((File) resourceData).canRead();
        if(!readableFile) {
            if(resourceData instanceof InputStream) {
                try {
                    ((InputStream) resourceData).close();
                }
                catch(IOException e) { /* don't care */ }
            }
            else if(!(resourceData instanceof byte[])) {
                // Missing favicon requests get 404 without a log entry.
                if(!"/favicon.ico".equalsIgnoreCase(target)) {
                    Log.e("ContentServer", "HEAD: file not found for path=" + target);
                }
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                return false;
            }
        }
        response.setStatusCode(HttpStatus.SC_OK);
        return true;
    }
    
    // Indicates if the get was successfully handled.
    private boolean handleGet(String target, Object resourceData, HttpResponse response, HttpContext context) throws IOException {
        HttpEntity entity = null;
        if(resourceData instanceof File) {
            final File file = (File) resourceData;
            if(file.canRead())
                entity = new InputStreamEntity(new FileInputStream(file), file.length());
        }
        else if(resourceData instanceof InputStream) {
            // Length -1 means unknown, so ResponseContent sends the body chunked under HTTP/1.1.
            entity = new InputStreamEntity((InputStream) resourceData, -1);
        }
        else if(resourceData instanceof byte[]) {
            entity = new ByteArrayEntity((byte[]) resourceData);
        }

        final boolean ok;
        // Null resources, unreadable files and any other result type all end here as 404.
        if(entity == null) {
            if(!"/favicon.ico".equalsIgnoreCase(target)) {
                Log.e("ContentServer", "GET: file not found for path=" + target);
            }
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            ok = false;
        }
        else {
            ok = true;
            response.setEntity(entity);
            response.setStatusCode(HttpStatus.SC_OK);
        } 
        return ok;
    }

    // Returns the resource for a path as one of the following:
    //   - Content data
    //   - Loadable content (byte[], File)
    //   - Asset input stream
    //   - null
    private Object loadResourceAtPath(String target, HttpContext context) throws IOException {
        final Object result;
        // One read of the volatile field, so a concurrent setSessionContext cannot mix two
        // sessions within this request.
        final SessionContext ctx = sessionContext;
        if(ctx.volume == null) {
            result = null;
        }
        else if(target.startsWith(ctx.urlPrefix)) {
            context.setAttribute(ATTR_TIME, ctx.timeInfo);
            // The target's remainder after urlPrefix is appended directly to the base path; that
            // string is both the key into the EPUB item map and the path logged on error.
            final String epubPath = ctx.path + target.substring(ctx.urlPrefix.length());
            context.setAttribute(ATTR_PATH, epubPath);
            final EPubDecryptKeysStringStorableHashmap resourceMap = ctx.volume.getContent().getEPubInfo().getEPubItems();
            final EPubItem resourceItem = resourceMap.get(epubPath);
            if(resourceItem != null) {
                String mime = resourceItem.getMediaType();
                // HTML chapters are read as text, sent as UTF-8 bytes, and their mime gets ";
                // charset=utf-8" unless it already names a charset, e.g. "application/xhtml+xml"
                // becomes "application/xhtml+xml; charset=utf-8".
                if(resourceItem.isHtmlChapter()) {
                    final StringBuilder htmlContent = chapterLoadHelper.readItem(ctx.volume, resourceItem);
                    mime = chapterLoadHelper.getMimeType(htmlContent, mime); 
                    if(!TextUtils.isEmpty(mime) && (mime.indexOf("charset") == -1))
                        mime += "; charset=utf-8";
                    context.setAttribute(ATTR_MIME, mime);
                    // Only chapters carry a Content-Language; other items send none.
                    context.setAttribute(ATTR_LANG, ctx.volume.getContent().getLanguage());
                    result = htmlContent.toString().getBytes("UTF-8");
                }
                else {
                    context.setAttribute(ATTR_MIME, mime);
                    // The helper's result passes through unchanged; handleGet serves it only when
                    // it is a File, InputStream or byte[].
                    result = resourceLoadHelper.readItem(ctx.volume, resourceItem);
                }
            }
            else {
                final File file = new File(epubPath);
                // Paths not in the item map fall back to a regular file, returned only when its
                // canonical path lies under the session base folder; one whose ".." segments
                // resolve outside gives null.
                result = ((file.isFile()) && file.exists() && isInsideFolder(file, ctx.path)) ? file : null;
            }
        }
        else {
            final String assetPrefix = ContentManager.INSTANCE.getAssetURLPrefix();
            if(target.startsWith(assetPrefix)) {
                context.setAttribute(ATTR_TIME, assetTimeInfo);
                final String assetTarget = target.substring(assetPrefix.length());
                // AssetManager.open throws for a missing asset rather than returning null, so the
                // error leaves handle instead of producing a 404 here.
                result = Application.getContext().getResources().getAssets().open(assetTarget, AssetManager.ACCESS_STREAMING);
            }
            else
                result = null;
        }
        return result;
    }
    
    // Indicates if the file lies within the given base folder.
    private static boolean isInsideFolder(File file, String basePath) throws IOException {
        final String base = new File(basePath).getCanonicalPath();
        final String child = file.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/book10" from matching base
        // "/data/book1".
        return child.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    // Retrieves the mime type from the content manager, loading the known types on first use.
    private String getContentTypeForFileExtension(String fileExtension) {
        final HashMap<String, String> map = knownContentTypes;
        // The lock lets concurrent workers fill the map once on first lookup; if the manager adds
        // nothing, the load is tried again on every call.
        synchronized(map) {
            if(map.isEmpty())
                ContentManager.INSTANCE.getKnownContentTypesByExt(map);
            return map.get(fileExtension);
        }
    }
    
    static String buildAssetURLPrefix() {
        // The app update time in hex names the asset path, e.g. 255 gives "/avff/", so an app
        // update moves every asset URL.
        return "/av" + Long.toHexString(Application.APPLICATION_UPDATE_TIME) + "/";
    }

    private static String buildContentURLPrefix(long updateTime) {
        // Same form as the asset prefix with "cv"; SessionContext appends the item id after it.
        return "/cv" + Long.toHexString(updateTime) + "/";
    }
    
    private static class ThreadFactoryImpl implements ThreadFactory {
        /**
         * Threads are named "Worker #1", "Worker #2" and so on in one group; as daemons they do
         * not keep the process alive.
         */
        private final ThreadGroup group = new ThreadGroup("ContentServerGroup");
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        
        public Thread newThread(Runnable runnable) {
            final Thread thread  = new Thread(group, runnable, "Worker #" + threadNumber.getAndIncrement());
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    }
    
    /**
     * Unchanging snapshot of one volume session; urlPrefix, path and timeInfo are all null when no
     * volume is set.
     */
    static class SessionContext {
        public final LibraryItem<Volume> volume;
        final String urlPrefix;
        public final String path;
        final TimeInfo timeInfo;
        private SessionContext(LibraryItem<Volume> item) {
            volume = item;
            if(volume != null) {
                // The base folder is the EPUB save path at the highest existing level for the
                // item; its time feeds the URL, e.g. id "42" at time 0x1a2b gives "/cv1a2b/42/". A
                // missing folder reports time 0, so the app update time is used.
                final String epubBasePath = EPubUtil.getInstance().getEPubSavePath(item.getId(), EPubUtil.getInstance().getHighestExistingEPubLevel(item.getId()));
                final File baseFile = new File(epubBasePath);
                final long updateTime = baseFile.lastModified();
                timeInfo = new TimeInfo(updateTime);
                urlPrefix = ContentServer.buildContentURLPrefix(timeInfo.time) + item.getId() + "/";
                path = epubBasePath; 
            }
            else {
                urlPrefix = null;
                path = null;
                timeInfo = null;
            }
        }
    }
    
    private static class TimeInfo {
        public final long time;
        public final String lastModifiedDate;
        public final String expireDate;
        private TimeInfo(long lastUpdateTime) {
            // US locale keeps day and month names in English as HTTP dates need, with the time
            // given in GMT.
            final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Times are never earlier than the app update time, so an app update raises both the
            // headers and the content URL prefix.
            time = Math.max(lastUpdateTime, Application.APPLICATION_UPDATE_TIME); 
            cal.setTimeInMillis(time);
            lastModifiedDate = sdf.format(cal.getTime());
            // Expires is one year after Last-Modified, not after the request time.
            cal.add(Calendar.YEAR, 1);
            expireDate = sdf.format(cal.getTime());
        }
    }

}
