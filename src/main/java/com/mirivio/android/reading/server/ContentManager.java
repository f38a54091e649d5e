/*
 * Singleton that translates between a book's local resource paths and URLs served by a local
 * ContentServer, and starts that server lazily. The server's session context holds the current
 * volume, its path prefix and its URL prefix. connect sets that context, and the conversion
 * methods read it. baseURL, resourcePathToURL and connect go through getServer and can start the
 * server. The other server-dependent methods read the field directly and return defaults while no
 * server exists. The two-argument chapterPathToURL records the last left and right chapter URLs,
 * and openLastChapter later opens them in an external viewer.
 */
package com.mirivio.android.reading.server;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Volume;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.util.FileUtil;

import java.io.IOException;
import java.util.HashMap;

public class ContentManager {

    /**
     * Created eagerly; the private constructor below leaves this as the only instance.
     */
    public static final ContentManager INSTANCE = new ContentManager();

    private String assetURLPrefix;
    private String empthFrameURL;
    /**
     * The last chapter URLs produced for each side. The singleton shares them across all callers,
     * and openLastChapter reads them.
     */
    private String lastLeftChapter;
    private String lastRightChapter;

    private ContentServer server;

    private ContentManager() {
        //allow only constructing via INSTANCE
    }

    public String getAssetURLPrefix() {
        // Built once from ContentServer.buildAssetURLPrefix and reused on later calls.
        if (assetURLPrefix == null) {
            assetURLPrefix = ContentServer.buildAssetURLPrefix();
        }
        return assetURLPrefix;
    }

    public String getEmptyFrameURL() {
        // Resources with an empty path resolve to this blank page inside the asset area.
        if (empthFrameURL == null) {
            empthFrameURL = getAssetURLPrefix() + "resources/xhtml/empty.xhtml";
        }
        return empthFrameURL;
    }

    // -- server

    public String baseURL() {
        // Starts the server if needed, and returns null when startup failed.
        ContentServer server = getServer();
        return server != null ? server.getAddress() : null;
    }

    public boolean canServeURL(String URL) {
        // Reads the field directly, so it never starts the server and returns false until
        // something else has started it. Once a server exists, a null URL throws
        // NullPointerException.
        ContentServer server = this.server;
        return server != null && URL.startsWith(server.getAddress());
    }

    // -- item paths and URLs

    public String chapterPathToURL(String chapterPath) {
        return resourcePathToURL(chapterPath);
    }

    /**
     * Records the result for the given side so openLastChapter can reopen it later.
     */
    public String chapterPathToURL(String chapterPath, boolean isLeftChapter) {
        String result = resourcePathToURL(chapterPath);
        if (isLeftChapter) {
            lastLeftChapter = result;
        } else {
            lastRightChapter = result;
        }
        return result;
    }

    public String resourcePathToURL(String resourcePath) {
        String result;
        if (TextUtils.isEmpty(resourcePath)) {
            result = getEmptyFrameURL();
        } else {
            ContentServer server = getServer();
            if (server != null) {
                ContentServer.SessionContext ctx = server.getSessionContext();
                String itemPathPrefix = ctx.path;
                if (itemPathPrefix != null) {
                    if (resourcePath.startsWith(itemPathPrefix)) {
                        resourcePath = resourcePath.substring(itemPathPrefix.length());
                        return server.getAddress() + ctx.urlPrefix + resourcePath;
                    } else if (resourcePath.startsWith(getAssetURLPrefix())) {
                        return server.getAddress() + resourcePath;
                    }
                }
            }
            result = "file://" + resourcePath;
        }
        return result;
    }

    public String itemPathFromURL(String URL) {
        // Reverses the first mapping in resourcePathToURL. Continuing that example, the address +
        // "a/ch1.xhtml" becomes "/books/a/ch1.xhtml". With a null URL, no server, a null urlPrefix
        // or no prefix match, the URL comes back unchanged.
        String result = URL;
        ContentServer server = this.server;
        if (URL != null && server != null) {
            ContentServer.SessionContext ctx = server.getSessionContext();
            if (ctx.urlPrefix != null) {
                String urlPrefix = server.getAddress() + ctx.urlPrefix;
                if (URL.startsWith(urlPrefix)) {
                    result = ctx.path + URL.substring(urlPrefix.length());
                }
            }
        }
        return result;
    }

    public EPubItem epubItemFromURL(String URL) {
        // Parses the URL the same way as itemPathFromURL, then looks up the resulting item path in
        // the session volume's EPub item map. It returns null when parsing fails or the path is
        // not in the map.
        EPubItem result = null;
        ContentServer server = this.server;
        if (URL != null && server != null) {
            ContentServer.SessionContext ctx = server.getSessionContext();
            if (ctx.urlPrefix != null) {
                String urlPrefix = server.getAddress() + ctx.urlPrefix;
                if (URL.startsWith(urlPrefix)) {
                    String itemPath = ctx.path + URL.substring(urlPrefix.length());
                    Volume volume = ctx.volume.getContent();
                    result = (volume.getEPubInfo().getEPubItems().get(itemPath));
                }
            }
        }
        return result;
    }

    // -- server sessions

    @SuppressWarnings("unchecked")
    public void connect(LibraryItem<Volume> volume) {
        // Starts the server if needed and replaces any existing session with this volume. A null
        // volume or a failed server start does nothing.
        if (volume != null) {
            ContentServer server = getServer();
            if (server != null) {
                server.setSessionContext(volume);
            }
        }
    }

    /**
     * Clears the session only if it still refers to this same volume instance. A later connect for
     * another volume is therefore not undone by a stale disconnect. This method never starts the
     * server.
     */
    @SuppressWarnings("unchecked")
    public void disconnect(LibraryItem<Volume> volume) {
        ContentServer server = this.server;
        if (server != null && volume != null) {
            ContentServer.SessionContext ctx = server.getSessionContext();
            if (ctx.volume == volume) {
                server.setSessionContext(null);
            }
        }
    }

    // -- helpers

    private synchronized ContentServer getServer() {
        // The method is synchronized, so concurrent first calls start only one server. The field
        // is assigned only after start succeeds, so after an IOException it stays null and the
        // next call tries again.
        if (server == null) {
            try {
                ContentServer newServer = new ContentServer();
                newServer.start();
                server = newServer;
            } catch (IOException ex) {
                Log.e("ContentServerManager", "ServerStartupFailed", ex);
            }
        }
        return server;
    }

    public void getKnownContentTypesByExt(HashMap<String, String> contentTypes) {
        // Maps lower-case extensions to MIME types in the caller's map, overwriting any existing
        // values for these keys.
        contentTypes.put("xhtml", "application/xhtml+xml");
        contentTypes.put("html", "text/html");
        contentTypes.put("svg", "image/svg+xml");
        contentTypes.put("js", "application/javascript");
        contentTypes.put("css", "text/css");
        contentTypes.put("xml", "text/xml");
        contentTypes.put("gif", "image/gif");
        contentTypes.put("png", "image/png");
        contentTypes.put("jpg", "image/jpeg");
        contentTypes.put("jpeg", "image/jpeg");
        contentTypes.put("pjpeg", "image/pjpeg");
    }

    public void openLastChapter(final Activity activity, boolean isLeft) {
        // Any failure ends in a toast. That includes having no server, no session volume or no
        // recorded URL for the side, and all of these show "No active sessions"; a startActivity
        // failure shows the exception's message instead.
        ContentServer server = this.server;
        String errMsg = "No active sessions";
        if (server != null) {
            ContentServer.SessionContext ctx = server.getSessionContext();
            LibraryItem<Volume> volume = ctx.volume;
            if (volume != null) {
                final String chapterURL = isLeft ? lastLeftChapter : lastRightChapter;
                if (!TextUtils.isEmpty(chapterURL)) {
                    Intent chapterIntent = new Intent(Intent.ACTION_VIEW);
                    String ext = FileUtil.INSTANCE.getExtensionType(chapterURL);
                    // Extensions ending in "xhtml" or "xml" get the XHTML MIME type set
                    // explicitly, and all other URLs are passed as bare data.
                    if (ext.endsWith("xhtml") || ext.endsWith("xml")) {
                        chapterIntent.setDataAndType(Uri.parse(chapterURL), "application/xhtml+xml");
                    } else {
                        chapterIntent.setData(Uri.parse(chapterURL));
                    }
                    try {
                        activity.startActivity(chapterIntent);
                        // Returning here skips the error toast after a successful launch.
                        return;
                    } catch (Throwable ex) {
                        errMsg = ex.getMessage();
                    }
                }

            }
        }

        final String finalErrMsg = errMsg;
        // The toast is posted to the UI thread, so callers may invoke this method from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, finalErrMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
