/*
 * Re-applies highlights from the OldHighlights table by loading each affected chapter into a
 * WebView and running migration JavaScript in it. startMigration reads every old row off the UI
 * thread and groups the rows by ContentID and then by chapter number. continueMigratingHighlights
 * then picks one volume and one of its chapters. Each chapter's outcome (a JavaScript callback,
 * empty content or an exception) removes that chapter from the map and calls
 * continueMigratingHighlights again, so the next chapter starts only after the previous one
 * reports back. When the map is empty, finishedHighlightMigrations drops the table if no rows
 * remain and notifies the listener.
 */
package com.mirivio.android.providers.dbmigration;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garridex.readerlibrary.content.DownloadStatus;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.content.EPubItem;
import com.mirivio.android.content.Highlight;
import com.mirivio.android.content.Volume;
import com.mirivio.android.download.DownloadManager;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.reading.ChapterLoader;
import com.mirivio.android.reading.IJavaScriptCallback;
import com.mirivio.android.reading.TOCItemList;
import com.mirivio.android.util.EPubUtil;
import com.mirivio.android.util.JavaScriptHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Highlights stored before 4.3 are re-applied by javascript.  This is a long-running migration that runs the
 * migration javascript on each chapter in a WebView
 */
public class HighlightMigrator implements LongMigrator {
    private WebView webview;
    private MigrationWebViewClient webviewClient;
    private LongMigratorListener listener;
    TOCItemList currentToc;
    String currentVolumeId;
    /**
     * Created with the migrator, so it posts to the looper of the thread that constructs it;
     * posting skips and results lets the current call return before the loop continues.
     */
    private Handler handler = new Handler();
    private Activity activity;
    /**
     * Maps ContentID to chapter number to that chapter's old highlight rows. Entries are removed
     * as chapters finish, and an empty map is what ends the migration.
     */
    private Map<String, Map<Integer, JSONArray>> highlights;
    private OldHighlightDbProvider dbProvider;
    private ChapterLoader currentLoader;
    private boolean isKoboBook;
    private boolean canBeSentToServer;
    private SaxLiveContentProvider contentProvider;

    public static boolean needsMigration() {
        return SaxLiveContentProvider.getInstance().needsHighlightMigration();
    }

    public HighlightMigrator(Activity activity, WebView webview) {
        this.activity = activity;
        this.contentProvider = SaxLiveContentProvider.getInstance();
        dbProvider = new OldHighlightDbProvider(activity);

        this.webview = webview;
        // The injected migration script and the onPageFinished call both need JavaScript enabled.
        webview.getSettings().setJavaScriptEnabled(true);

        MigrationJavaScriptCallbacks javaScriptCallbacks = new MigrationJavaScriptCallbacks();
        this.webviewClient = new MigrationWebViewClient();
        // The name "selection" must match the window.selection calls built in onPageFinished, or
        // the page can never report back.
        webview.addJavascriptInterface(javaScriptCallbacks, "selection");
        webview.setWebViewClient(webviewClient);
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks the console message as handled after it is copied to the
                // debug log.
                Log.d("MyApplication", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }
        });
    }

    @Override
    public void startMigration(LongMigratorListener listener) {
        this.listener = listener;
        // move the work off the UI thread
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                // Rows come back ordered by ContentID, ChapterNumber and DateCreated, and each is
                // appended in that order. For example, rows (A,3), (A,3), (B,1) become
                // {A:{3:[r1,r2]}, B:{1:[r3]}}.
                final JSONArray rawHighlights = dbProvider.getOldHighlights();

                highlights = new HashMap<String, Map<Integer,JSONArray>>();

                for (int i = 0; i < rawHighlights.length(); i++) {
                    JSONObject highlight;
                    try {
                        highlight = rawHighlights.getJSONObject(i);
                        Map<Integer, JSONArray> volume = getArrayForContentID(highlights, highlight.getString("ContentID"));
                        // ChapterNumber is read as a long and narrowed to an int map key.
                        JSONArray chapter = getHighlights(volume, (int)highlight.getLong("ChapterNumber"));
                        chapter.put(highlight);
                    } catch (JSONException e) {
                        // A row missing ContentID or ChapterNumber is logged and left out of the
                        // map, and the remaining rows are still grouped.
                        Log.e(ContentDbProvider.class.getName(), "Could not add row to old highlight map", e);
                    }
                }
            }

            private JSONArray getHighlights(Map<Integer, JSONArray> volume, int chapterNumber) {
                JSONArray highlights = volume.get(chapterNumber);
                if(highlights == null) {
                    highlights = new JSONArray();
                    volume.put(chapterNumber, highlights);
                }

                return highlights;
            }

            private Map<Integer, JSONArray> getArrayForContentID(
                    Map<String, Map<Integer, JSONArray>> highlights,
                    String contentId) {
                Map<Integer, JSONArray> array = highlights.get(contentId);
                if(array == null) {
                    array = new HashMap<Integer, JSONArray>();
                    highlights.put(contentId, array);
                }

                return array;
            }

            @Override
            protected void onPostExecute() {
                // Runs after doTask has filled the map and starts the chapter-by-chapter loop.
                continueMigratingHighlights();
            }
        }.submit(new Void[0]);
    }

    public void continueMigratingHighlights() {
        try {

            // An empty map, whether there were no old rows or every volume is done, ends the whole
            // migration.
            if (!highlights.isEmpty()) {
                boolean shouldMigrate = true;
                // This is false on the first call, when currentVolumeId is null, and after the
                // previous volume was removed. The next volume then comes from HashMap iteration
                // order, which is arbitrary.
                if(!highlights.containsKey(currentVolumeId)) {
                    currentVolumeId = highlights.keySet().iterator().next();
                    final Volume volume = (Volume)contentProvider.getLocalContent(currentVolumeId);
                    // A volume that is no longer stored locally has its old rows deleted
                    // permanently and is dropped from the map.
                    if(volume == null) {
                        shouldMigrate = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                skipVolume(currentVolumeId, true);
                            }
                        });
                    } else {
                        // A volume whose download is not COMPLETE is skipped without deleting its
                        // rows, so those rows stay in the table and the table is not dropped at
                        // the end.
                        if(canMigrateCurrentVolume()) {
                            shouldMigrate = true;
                            // These per-volume flags are read by saveHighlight for every highlight
                            // the page returns for this volume.
                            isKoboBook = volume.getContentOrigin().hasKoboSpans();
                            canBeSentToServer = !EPubUtil.getInstance().isEpubSideloaded(volume.getId());
                            currentToc = volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder();
                            currentLoader = new ChapterLoader(volume);
                        } else {
                            shouldMigrate = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    skipVolume(currentVolumeId, false);
                                }
                            });
                        }
                    }
                }

                if(shouldMigrate) {
                    // The current volume always has at least one chapter here, because
                    // finishedHighlightMigration removes a volume once its chapter map is empty.
                    int chapterNumber = highlights.get(currentVolumeId).keySet().iterator().next();
                    migrateHighlights(chapterNumber);
                }
            } else {
                finishedHighlightMigrations();
            }
        } catch (Exception e) {
            // no matter what, we should finish the migrations.
            Log.e(getClass().getName(), "Highlight migration failed.", e);
            finishedHighlightMigrations();
        }
    }

    private boolean canMigrateCurrentVolume() {
        return DownloadManager.getInstance().getDownloadStatusForVolume(currentVolumeId) == DownloadStatus.COMPLETE;
    }

    private void migrateHighlights(final int chapterNumber) {
        try {
            // chapterNumber is used as an index into the reading-order TOC. saveHighlight later
            // uses the same index to find the chapter title and path.
            final String chapterPath = currentToc.getEPubItem(chapterNumber)
                    .getFullPath();
            StringBuilder contents = currentLoader.getChapterContent(chapterPath);

            currentLoader.insertExtraJS(contents, "highlight-migration.js");
            String html = contents.toString();
            // Empty chapter content removes the chapter from the map but keeps its rows in the
            // database.
            if(TextUtils.isEmpty(html)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishedHighlightMigration(currentVolumeId, chapterNumber, false);
                    }
                });
            } else {
                final String trimmedHtml = html.trim();
                // The type is chosen from the first five characters of the trimmed, lowercased
                // HTML. For example, "  <?XML version…" gives "<?xml" and application/xhtml+xml,
                // while "<html>" gives text/html. Math.min guards content shorter than five
                // characters.
                final String fmt = trimmedHtml.substring(0, Math.min(5, trimmedHtml.length())).toLowerCase().equals("<?xml") ? "application/xhtml+xml" : "text/html";
                // This must happen before loading, because onPageFinished sends whatever
                // highlights this call captured.
                webviewClient.setChapterNumber(chapterNumber);

                // The base URL is the chapter's own directory, so the chapter's relative links
                // resolve against its files.
                webview.loadDataWithBaseURL(getBaseUrl(chapterPath), html, fmt, "UTF-8", null);
            }
        } catch (Exception e) {
            // we failed to migrate this chapter's highlights; drop them and move onto the next one.
            Log.e(getClass().getName(), "Highlight migration failed for chapter " + chapterNumber + " in " + currentVolumeId, e);
            // An exception deletes this chapter's old rows, so those highlights are dropped, and
            // the loop moves on.
            finishedHighlightMigration(currentVolumeId, chapterNumber, true);
        }
    }

    /**
     * When deleteFromDatabase is false, the volume's rows survive for a later run; either way the
     * volume leaves the in-memory map and the loop continues.
     */
    private void skipVolume(String volumeId, boolean deleteFromDatabase) {
        try {
            if(deleteFromDatabase) {
                dbProvider.deleteOldHighlights(volumeId);
            }
            highlights.remove(volumeId);
            continueMigratingHighlights();
        } catch(Exception e) {
            // if our database failed, just stop migrating and be done.
            Log.e(getClass().getName(), "Highlight migration failed.", e);
            finishedHighlightMigrations();
        }
    }

    /**
     * Removing the last chapter also removes the volume, which makes the next
     * continueMigratingHighlights call choose a new volume. For example, A:{3,5} finishing 3
     * leaves A:{5}, and finishing 5 removes A.
     */
    private void finishedHighlightMigration(String volumeId, int chapterNumber, boolean deleteFromDatabase) {
        try {
            if (deleteFromDatabase) {
                dbProvider.deleteOldHighlights(volumeId, chapterNumber);
            }

            highlights.get(volumeId).remove(chapterNumber);
            if (highlights.get(volumeId).isEmpty()) {
                highlights.remove(volumeId);
            }
            continueMigratingHighlights();
        } catch(Exception e) {
            // if our database failed, just stop migrating and be done.
            Log.e(getClass().getName(), "Highlight migration failed.", e);
            finishedHighlightMigrations();
        }
    }

    /**
     * The table is dropped only when every row has been deleted, and the finally block notifies
     * the listener even if the check or the drop throws.
     */
    private void finishedHighlightMigrations() {
        try {
            if(dbProvider.isOldHighlightsEmpty()) {
                dbProvider.deleteOldHighlights();
            }
        } finally {
            listener.finishedMigration();
        }
    }

    private class MigrationWebViewClient extends WebViewClient {
        private int chapterNumber;
        private JSONArray currentHighlights;

        public void setChapterNumber(int chapterNumber) {
            this.chapterNumber = chapterNumber;
            // Captures the current chapter's rows from the shared map using currentVolumeId, so
            // the volume must already be selected.
            currentHighlights = highlights.get(currentVolumeId).get(chapterNumber);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("HIGHLIGHT_MIGRATOR", "Loaded chapter " + chapterNumber + " of " + currentVolumeId);
            // The script passes the chapter's old highlights to the page's migration function and
            // then calls back through the "selection" interface with the chapter number, which
            // closes this chapter.
            String javascriptFmt = "getKoboInternal().migratePre4_3Highlights(%s); " +
                    "window.selection.finishedMigratingAllHighlights(%d)";
            String javascript = JavaScriptHelper.INSTANCE.encodeArgs("onPageFinished", javascriptFmt, currentHighlights.toString(), chapterNumber);
            view.loadUrl(javascript);
        }
    }

    protected String getBaseUrl(String chapterPath) {
        return "file://" + new File(chapterPath).getParent() + "/";
    }

    /**
     * These methods are invoked from page JavaScript through the "selection" interface registered
     * in the constructor.
     */
    public class MigrationJavaScriptCallbacks implements IJavaScriptCallback {

        @SuppressWarnings("unused")
        public void finishedApplyingHighlight(boolean noViewChanges) {
            // no view changes, don't do anything here
        }


        @SuppressWarnings("unused")
        public void saveHighlight(final String json) {
            try {
                final Highlight highlightToBeSaved = new Highlight();
                highlightToBeSaved.setJson(json);
                EPubItem chapter = currentToc.getEPubItem(highlightToBeSaved.getChapterNumber());
                String path = chapter.getFullPath();
                path = EPubUtil.getInstance().getChapterContentPathFromFullPath(path, currentVolumeId);
                highlightToBeSaved.setChapterPath(path);
                highlightToBeSaved.setChapterTitle(chapter.getTitle());
                highlightToBeSaved.setIsKoboBook(isKoboBook);
                if(!canBeSentToServer) {
                    highlightToBeSaved.setSentToServer(true);
                }

                new StatelessAsyncTask() {
                    @Override
                    protected void doTask() {
                        contentProvider.saveHighlight(highlightToBeSaved, false);
                    }
                }.submit(new Void[0]);


            } catch (Exception e) {
                // if we can't save the highlight, there's nothing we can do.
                Log.e(getClass().getName(), "Error saving the highlight", e);
            }
        }

        @SuppressWarnings("unused")
        public void saveHighlightError(boolean finishedApplying) {
            // we couldn't save the highlight, but there's nothing we can do about this
            // if we can't save the highlight now then we're stuck with it.
            Log.e(getClass().getName(), "Error saving the highlight");
        }

        @SuppressWarnings("unused")
        public void finishedMigratingAllHighlights(final int chapterNumber) {
            // JavaScript interface calls do not arrive on the UI thread, so the call moves there
            // before touching the shared map. Passing true deletes the chapter's old rows.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishedHighlightMigration(currentVolumeId, chapterNumber, true);
                }
            });
        }
    }
}
