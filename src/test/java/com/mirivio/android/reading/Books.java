package com.mirivio.android.reading;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.helpers.NavigationHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.sideloading.screens.SideLoadingPage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** Adds an EPUB to the library the way the side-loading page does, and opens it the way NavigationHelper does. */
final class Books {

    static void idle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the main looper run until the condition holds, for at most thirty seconds. */
    static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        return condition.getAsBoolean();
    }

    /** Side-loads the EPUB and gives back the library's content of that title (other side-loaded files may come along). */
    static Content sideLoad(File epub, String title) throws Exception {
        SideLoadingPage page = importAll(epub, title);
        for (Content content : SaxLiveContentProvider.getInstance().getSideLoadedLibraryContents()) {
            if (title.equals(content.getTitle())) {
                return content;
            }
        }
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < page.getListAdapter().getCount(); i++) {
            seen.append(((com.mirivio.android.sideloading.ImportSearchResult<?>) page.getListAdapter().getItem(i)).getTitle()).append("; ");
        }
        throw new AssertionError("not imported: " + epub + " listed: " + seen + " in library: " + SaxLiveContentProvider.getInstance().getSideLoadedLibraryContents());
    }

    /**
     * Writes a small EPUB: one page a body, fixed layout when asked (the display-options file), and the
     * picture pic.png that a body may show.
     */
    static File epub(String title, boolean fixedLayout, String... bodies) throws Exception {
        return epubWithRights(title, fixedLayout, null, bodies);
    }

    /** With rightsXml, the book carries that rights.xml at its root (the content keys of a protected book). */
    static File epubWithRights(String title, boolean fixedLayout, String rightsXml, String... bodies) throws Exception {
        return epub(title, fixedLayout, rightsXml, java.util.Collections.emptyMap(), bodies);
    }

    /**
     * extra: more OEBPS files, by name, each with its manifest item's attributes (media-type and more) and its bytes;
     * a page given as "p0.xhtml" in extra replaces the plain one's manifest entry attributes.
     */
    static File epub(String title, boolean fixedLayout, String rightsXml, java.util.Map<String, Object[]> extra, String... bodies) throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), title.replace(' ', '-') + ".epub");
        StringBuilder items = new StringBuilder("<item id=\"pic\" href=\"pic.png\" media-type=\"image/png\"/>");
        StringBuilder spine = new StringBuilder();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(file));
             java.util.zip.ZipFile stub = new java.util.zip.ZipFile("stubs/books/seven-small-rivers.epub")) {
            put(zip, "mimetype", "application/epub+zip".getBytes());
            put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes());
            if (fixedLayout) {
                put(zip, "META-INF/com.apple.ibooks.display-options.xml", ("<?xml version=\"1.0\"?><display_options><platform name=\"*\">"
                        + "<option name=\"fixed-layout\">true</option></platform></display_options>").getBytes());
            }
            if (rightsXml != null) {
                put(zip, "rights.xml", rightsXml.getBytes("UTF-8"));
            }
            put(zip, "OEBPS/pic.png", IOUtils.toByteArray(stub.getInputStream(stub.getEntry("OEBPS/cover.png"))));
            for (int i = 0; i < bodies.length; i++) {
                Object[] own = extra.get("p" + i + ".xhtml");
                items.append("<item id=\"p").append(i).append("\" href=\"p").append(i).append(".xhtml\" ")
                        .append(own == null ? "media-type=\"application/xhtml+xml\"" : own[0]).append("/>");
                spine.append("<itemref idref=\"p").append(i).append("\"/>");
                put(zip, "OEBPS/p" + i + ".xhtml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>p" + i
                        + "</title><meta name=\"viewport\" content=\"width=600, height=800\"/></head><body>" + bodies[i] + "</body></html>").getBytes("UTF-8"));
            }
            for (java.util.Map.Entry<String, Object[]> e : extra.entrySet()) {
                if (e.getValue()[1] != null) {
                    items.append("<item id=\"").append(e.getKey().replace('.', '_')).append("\" href=\"").append(e.getKey()).append("\" ").append(e.getValue()[0]).append("/>");
                    put(zip, "OEBPS/" + e.getKey(), (byte[]) e.getValue()[1]);
                }
            }
            put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:uuid:" + java.util.UUID.nameUUIDFromBytes(title.getBytes())
                    + "</dc:identifier><dc:title>" + title + "</dc:title><dc:language>en</dc:language></metadata><manifest>" + items
                    + "</manifest><spine>" + spine + "</spine></package>").getBytes("UTF-8"));
        }
        return file;
    }

    private static void put(java.util.zip.ZipOutputStream zip, String name, byte[] data) throws java.io.IOException {
        zip.putNextEntry(new java.util.zip.ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static boolean listed(SideLoadingPage page, String title) {
        for (int i = 0; i < page.getListAdapter().getCount(); i++) {
            if (title.equals(((com.mirivio.android.sideloading.ImportSearchResult<?>) page.getListAdapter().getItem(i)).getTitle())) {
                return true;
            }
        }
        return false;
    }

    /**
     * What the web view and the page script answer once a chapter is in: the document laid out three pages wide (the
     * reader's web view reports its layout), page finished, loaded, chapter set up.
     */
    static void pageAnswers(com.mirivio.android.reading.epub3.EPub3Viewer viewer) throws InterruptedException {
        android.webkit.WebView web = EPub3ViewerTest.web(viewer);
        ShadowWebView.LoadDataWithBaseURL answered = EPub3ViewerTest.shown(viewer);
        com.mirivio.android.reading.contentview.ReflowableContentView view = viewer.getWebviewController().getContentView();
        ((com.garridex.android_epubviewer.webkit.WebView) web.getParent()).setDocumentSize(
                3 * (view.getPageWidth() + view.getCssColumnGap()) - view.getCssColumnGap(), view.getPageHeight());
        shadowOf(web).getWebViewClient().onPageFinished(web, answered.baseUrl);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        idle(5);
        ((com.mirivio.android.reading.epub3.Epub3JavaScriptCallback) shadowOf(web).getJavascriptInterface("Epub3"))
                .finishedSetupChapter("[]", "[]", "horizontal-tb");
        // the chapter's data loads on a background task: the load is over when the viewer takes input again, or
        // when the reload that it kept for later has shown the chapter anew
        until(() -> !viewer.isChapterLoadingInProgress() || EPub3ViewerTest.shown(viewer) != answered);
        idle(1);
    }

    /** Puts the EPUB on the device, lists what the side-loading page finds there and imports it all; returns once the import is over. */
    static SideLoadingPage importAll(File epub, String title) throws Exception {
        FileUtils.copyFile(epub, new File(Environment.getExternalStorageDirectory(), "Books/" + epub.getName()));
        ActivityController<SideLoadingPage> controller = Robolectric.buildActivity(SideLoadingPage.class);
        SideLoadingPage page = controller.get();
        try {
            controller.setup();
            until(() -> listed(page, title));
        } catch (NullPointerException pageWithoutActionBar) {
            // the page's title bar is not this part's: the search has listed the files by then
        }
        page.getListAdapter().selectAllItems(true);
        page.importSelectedItems(false);
        idle(1);
        // the import's progress dialog closes when every file has been tried, so no import runs on into the next test
        until(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        idle(2);
        return page;
    }

    /** The address the viewer's local content server gives the book's page (its reading-order item). */
    static String pageURL(AbstractContentViewer<Volume> viewer, int page) {
        return com.mirivio.android.reading.server.ContentManager.INSTANCE.resourcePathToURL(
                viewer.getContent().getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItem(page).getFullPath());
    }

    /** The intent NavigationHelper.loadContent starts for the content. */
    static Intent viewerIntent(Content content) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        if (!NavigationHelper.INSTANCE.loadContent(from, content, null)) {
            throw new AssertionError("not openable: " + content.getId());
        }
        return shadowOf(from).getNextStartedActivity();
    }
}
