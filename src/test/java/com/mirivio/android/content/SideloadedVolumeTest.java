/*
 * Side-loads books through the real SideLoadingPage and reads them back from
 * SaxLiveContentProvider. It also holds helpers that other tests share: zip writers for a
 * fixed-layout epub and a one-page magazine issue, a chapter-title formatter, and the sideLoad
 * driver. sideLoad copies files into the external Books folder and opens the page, then polls
 * until every file is selected for import. It then clicks import and polls again until the
 * provider lists as many side-loaded titles. The test checks the metadata, the cover file, the
 * spine and the chapters, then writes a bookmark on an executor and checks both the stored and the
 * estimated progress.
 */
package com.mirivio.android.content;

import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;

import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.content.library.item.ProgressEstimator;
import com.mirivio.android.helpers.BookmarkHelper;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.sideloading.screens.SideLoadingPage;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.ImageHelper;
import com.mirivio.android.util.images.ImageType;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Books side-loaded through the side-loading page are written to the content database and read
 * back as Volumes with their cover, spine, chapters and, once read into, their progress.
 */
@RunWith(RobolectricTestRunner.class)
public class SideloadedVolumeTest {

    @Test
    public void sideLoadedVolumeIsReadBackWithSpineChaptersAndProgress() throws Exception {
        File zave = new File(Environment.getExternalStorageDirectory(), "Books/harbour-monthly.zave");
        writeZave(zave, "Harbour Monthly, May");
        java.util.Map<String, Content> sideLoaded = sideLoad(new File("stubs/books/seven-small-rivers.epub"), zave);
        // The provider's library item is read instead of the imported Content, so the magazine is
        // checked as it was stored.
        Magazine magazine = (Magazine) SaxLiveContentProvider.getInstance().getLibraryItem(sideLoaded.get("Harbour Monthly, May").getId()).getContent();
        assertEquals("Harbour Press", magazine.getPublisher());
        // A side-loaded magazine is its own publication, so its publication id equals its content
        // id.
        assertEquals(magazine.getId(), magazine.getPublicationID());
        Content book = sideLoaded.get("Seven Small Rivers");
        LibraryItem<Content> item = SaxLiveContentProvider.getInstance().getLibraryItem(book.getId());
        Volume volume = (Volume) item.getContent();
        assertEquals("Tomas Grell", volume.getAuthor());
        // The import must have saved the cover under the path ImageHelper derives from the
        // volume's image id and the Cover type.
        assertTrue(new File(ImageHelper.INSTANCE.getImageSavePath(volume.getImageId(), ImageType.Cover)).isFile());

        List<String> spine = new ArrayList<>();
        for (EPubItem chapter : volume.getEPubInfo().getEPubItems().getChaptersInReadingOrder().getEPubItems()) {
            // Only the file name of each chapter's full path is kept, so the check does not depend
            // on the storage root.
            spine.add(new File(chapter.getFullPath()).getName());
        }
        assertEquals("[ch1.xhtml, ch2.xhtml, ch3.xhtml]", spine.toString());
        assertEquals("[The Spring, The Mill, The Sea]", titles(volume.getChaptersForTOC(Configuration.ORIENTATION_PORTRAIT, false)));

        // Half of the second chapter read: the reader's place is written to the database, and the
        // estimate by chapter sizes (415, 447 and 392 bytes) is made from what is read back.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Places the reader in chapter 2 (spine index 1), with 0.3 as the book progress and 0.5 as
        // the progress within that chapter; the assertions below read back both numbers.
        BookmarkHelper.updateLocalBookmark(executor, item, spine.get(1), "kobo.2.1", 0.3, 0.5, 1, null);
        executor.shutdown();
        // The write runs on the executor. Shutting it down and waiting up to 5 seconds lets the
        // write finish before the database is read; the result of the wait is not checked, so a
        // slower write shows up as a failed assertion.
        executor.awaitTermination(5, TimeUnit.SECONDS);
        LibraryItem<Content> reread = SaxLiveContentProvider.getInstance().getLibraryItem(volume.getId());
        assertEquals(0.3, reread.getBookmark().getBookProgress(), 1e-6);
        // Replaces the stored 0.3 with an estimate from chapter sizes: the whole chapters before
        // the current one, plus the read share of the current one, over the total. Here that is
        // (415 + 223.5) / 1254 ≈ 0.509.
        ProgressEstimator.setEstimatedBookProgress(reread);
        assertEquals((415 + 447 * 0.5) / (415 + 447 + 392), reread.getBookmark().getBookProgress(), 1e-9);
    }

    /**
     * Joins the chapter titles in order the way List.toString does, for example [The Spring, The
     * Mill, The Sea]; an empty list gives [].
     */
    static String titles(List<Chapter> chapters) {
        List<String> titles = new ArrayList<>();
        for (Chapter chapter : chapters) {
            titles.add(chapter.getTitle());
        }
        return titles.toString();
    }

    /** A fixed-layout book of the given number of pages, shown two by two in landscape. */
    public static void writeFixedLayoutEpub(File epub, String title, int pages) throws Exception {
        // Creates the parent folders so that the stream below can open the file.
        epub.getParentFile().mkdirs();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            // Page i gets the manifest id p<i>, the file OEBPS/p<i>.xhtml and a spine entry, so 4
            // pages give p0 to p3 in reading order. Every page declares a 600 by 800 viewport.
            for (int i = 0; i < pages; i++) {
                manifest.append("<item id=\"p").append(i).append("\" href=\"p").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"p").append(i).append("\"/>");
                put(zip, "OEBPS/p" + i + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta name=\"viewport\" content=\"width=600, height=800\"/></head><body><p>" + i + "</p></body></html>");
            }
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" version=\"1.0\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // Fixed layout is declared only in this display-options file. The package's
            // rendition:spread meta, set to landscape, asks for two-page spreads in landscape
            // orientation only.
            put(zip, "META-INF/com.apple.ibooks.display-options.xml", "<display_options><platform name=\"*\"><option name=\"fixed-layout\">true</option></platform></display_options>");
            // The title becomes both the identifier and dc:title and is spliced in without
            // escaping, so it must not contain XML markup characters.
            put(zip, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">" + title + "</dc:identifier><dc:title>" + title + "</dc:title><dc:language>en</dc:language><meta property=\"rendition:spread\">landscape</meta></metadata><manifest>" + manifest + "</manifest><spine>" + spine + "</spine></package>");
        }
    }

    /** A magazine issue of one page. */
    public static void writeZave(File zave, String title) throws Exception {
        zave.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zave))) {
            // documentInfo.xml carries the title, author, publisher and cover name that the import
            // reads; the title is spliced in as it stands.
            put(zip, "documentInfo.xml", "<documentInfo><title>" + title + "</title><author>Harbour Press</author><publisher>Harbour Press</publisher><cover>cover.png</cover></documentInfo>");
            zip.putNextEntry(new ZipEntry("page1.png"));
            zip.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            zip.closeEntry();
        }
    }

    /**
     * Writes one entry of UTF-8 text and closes it, so the next putNextEntry starts a fresh entry.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * Puts the books on the external storage, lets the side-loading page find them and imports them.
     * @return the side-loaded contents by title
     */
    public static java.util.Map<String, Content> sideLoad(File... books) throws Exception {
        for (File book : books) {
            // Each file goes into Books under the external storage with its own name. A file
            // already there, as the generated ones are, is not copied onto itself.
            File onStorage = new File(Environment.getExternalStorageDirectory(), "Books/" + book.getName());
            if (!book.equals(onStorage)) {
                FileUtils.copyFile(book, onStorage);
            }
        }
        ActivityController<SideLoadingPage> controller = Robolectric.buildActivity(SideLoadingPage.class);
        // setTheme must come before setup runs onCreate, so the controller's activity is themed
        // first.
        controller.get().setTheme(R.style.PlatformActionBarTheme);
        SideLoadingPage page = controller.setup().get();
        // Polls up to 50 times at 100 ms intervals, about 5 seconds, sleeping and then idling the
        // main looper so that posted results reach the adapter. It stops once as many items are
        // selected as books were passed.
        for (int i = 0; i < 50 && page.getListAdapter().getItemsSelectedForImport().length < books.length; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Import is clicked even if the wait timed out; any shortfall then shows up as missing
        // titles in the returned map.
        page.findViewById(R.id.side_loading_list_import_button).performClick();
        java.util.Map<String, Content> imported = new java.util.HashMap<>();
        // The same bounded poll, but the map is rebuilt from the provider's side-loaded list on
        // each pass. A null list counts as empty, and a repeated title keeps the last content.
        for (int i = 0; i < 50 && imported.size() < books.length; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            imported.clear();
            List<Content> contents = SaxLiveContentProvider.getInstance().getSideLoadedLibraryContents();
            for (Content content : contents == null ? new ArrayList<Content>() : contents) {
                imported.put(content.getTitle(), content);
            }
        }
        // Holds fewer entries than books if the import did not finish in time, so callers then get
        // null for a missing title.
        return imported;
    }
}
