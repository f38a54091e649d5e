package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the store's product catalogue: the books are read at start from the EPUB files of
 * one folder (title, authors, description, language, publisher, series and cover from each file's
 * META-INF/container.xml and its OPF package document), and the magazine issues from its ZAve packages
 * (title, author, publisher and cover from each one's documentInfo.xml; the issues are free).
 */
final class Catalogue {

    static final class Book {
        String id;
        String title;
        List<String> authors = new ArrayList<>();
        String description = "";
        String language = "en";
        String publisher = "";
        String isbn;
        String date;
        String series;
        String seriesNumber;
        String price;
        long sampleSize;
        boolean epub3;
        boolean issue;
        String opfPath;
        String coverPath;
        List<String> spine = new ArrayList<>();
        File file;

        String authorLine() {
            return String.join(", ", authors);
        }

        boolean isFree() {
            return Double.parseDouble(price) == 0;
        }

        /** Words of title, authors, series and description, lower case, for search and likeness. */
        String text() {
            return (title + " " + authorLine() + " " + (series == null ? "" : series) + " " + description).toLowerCase(Locale.ROOT);
        }
    }

    final Map<String, Book> books = new LinkedHashMap<>();
    final Map<String, Book> issues = new LinkedHashMap<>();

    Catalogue(File folder) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".epub"));
        if (files == null) {
            throw new IOException("Not a folder: " + folder);
        }
        Arrays.sort(files);
        for (File file : files) {
            Book book = read(file);
            book.sampleSize = sample(book).length;
            books.put(book.id, book);
        }
        File[] zaves = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".zave"));
        Arrays.sort(zaves);
        for (File file : zaves) {
            Book issue = readIssue(file);
            issues.put(issue.id, issue);
        }
    }

    Book get(String id) {
        return id == null ? null : books.containsKey(id) ? books.get(id) : issues.get(id);
    }

    private static Book readIssue(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            Element info = parse(zip, "documentInfo.xml").getDocumentElement();
            Book issue = new Book();
            issue.issue = true;
            issue.file = file;
            issue.id = UUID.nameUUIDFromBytes(("issue:" + file.getName()).getBytes(StandardCharsets.UTF_8)).toString();
            issue.title = text(info, "title", file.getName());
            issue.authors.add(text(info, "author", ""));
            issue.publisher = text(info, "publisher", "");
            issue.coverPath = text(info, "cover", null);
            issue.price = "0";
            return issue;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e, e);
        }
    }

    Collection<Book> all() {
        return books.values();
    }

    private static Book read(File file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            Document container = parse(zip, "META-INF/container.xml");
            Element rootFile = (Element) container.getElementsByTagNameNS("*", "rootfile").item(0);
            Book book = new Book();
            book.file = file;
            book.id = UUID.nameUUIDFromBytes(("book:" + file.getName()).getBytes(StandardCharsets.UTF_8)).toString();
            book.opfPath = rootFile.getAttribute("full-path");
            String base = book.opfPath.contains("/") ? book.opfPath.substring(0, book.opfPath.lastIndexOf('/') + 1) : "";
            Element opf = parse(zip, book.opfPath).getDocumentElement();
            book.epub3 = opf.getAttribute("version").startsWith("3");
            book.title = text(opf, "title", file.getName());
            NodeList creators = opf.getElementsByTagNameNS("*", "creator");
            for (int i = 0; i < creators.getLength(); i++) {
                book.authors.add(creators.item(i).getTextContent().trim());
            }
            book.description = text(opf, "description", "");
            book.language = text(opf, "language", "en");
            book.publisher = text(opf, "publisher", "");
            book.date = text(opf, "date", null);
            String identifier = text(opf, "identifier", "");
            book.isbn = identifier.replaceAll("[^0-9X]", "").length() == 13 ? identifier.replaceAll("[^0-9X]", "") : null;
            Map<String, String> hrefs = new LinkedHashMap<>();
            NodeList items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                hrefs.put(item.getAttribute("id"), base + item.getAttribute("href"));
                if (item.getAttribute("properties").contains("cover-image")) {
                    book.coverPath = base + item.getAttribute("href");
                }
            }
            NodeList metas = opf.getElementsByTagNameNS("*", "meta");
            for (int i = 0; i < metas.getLength(); i++) {
                Element meta = (Element) metas.item(i);
                String name = meta.getAttribute("name");
                String content = meta.getAttribute("content");
                if ("cover".equals(name) && book.coverPath == null) {
                    book.coverPath = hrefs.get(content);
                } else if ("calibre:series".equals(name)) {
                    book.series = content;
                } else if ("calibre:series_index".equals(name)) {
                    book.seriesNumber = content;
                } else if ("price".equals(name)) {
                    book.price = content;
                }
            }
            NodeList refs = opf.getElementsByTagNameNS("*", "itemref");
            for (int i = 0; i < refs.getLength(); i++) {
                String href = hrefs.get(((Element) refs.item(i)).getAttribute("idref"));
                if (href != null) {
                    book.spine.add(href);
                }
            }
            if (book.price == null) {
                // No price in the package: one from the book's length, 0.99 and 0.50 a 1,000 bytes.
                book.price = String.format(Locale.US, "%.2f", 0.99 + 0.5 * (file.length() / 1000));
            }
            return book;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e, e);
        }
    }

    private static Document parse(ZipFile zip, String path) throws Exception {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new IOException("No " + path);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = zip.getInputStream(entry)) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    private static String text(Element parent, String localName, String fallback) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? fallback : nodes.item(0).getTextContent().trim();
    }

    byte[] cover(Book book) throws IOException {
        return book.coverPath == null ? null : entry(book, book.coverPath);
    }

    static byte[] entry(Book book, String path) throws IOException {
        try (ZipFile zip = new ZipFile(book.file)) {
            ZipEntry entry = zip.getEntry(path);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }

    /**
     * The sample edition: the same package with every spine document after the first replaced by
     * a short page saying the sample ends there.
     */
    byte[] sample(Book book) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<String> cut = book.spine.subList(Math.min(1, book.spine.size()), book.spine.size());
        try (ZipFile zip = new ZipFile(book.file); ZipOutputStream out = new ZipOutputStream(bytes)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                byte[] data;
                if (cut.contains(entry.getName())) {
                    data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">"
                            + "<head><title>" + StubServer.esc(book.title) + "</title></head><body><p>The sample of "
                            + StubServer.esc(book.title) + " ends here.</p></body></html>").getBytes(StandardCharsets.UTF_8);
                } else {
                    try (InputStream in = zip.getInputStream(entry)) {
                        data = in.readAllBytes();
                    }
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                if ("mimetype".equals(entry.getName())) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Books holding every word of the query in their title, authors, series or description. */
    List<Book> search(String query) {
        List<Book> found = new ArrayList<>();
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (Book book : all()) {
            String text = book.text();
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                found.add(book);
            }
        }
        return found;
    }

    /** Titles, authors and series that start with the query (or a word of theirs does). */
    List<String> autocomplete(String query, int max) {
        List<String> found = new ArrayList<>();
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        if (q.isEmpty()) {
            return found;
        }
        for (Book book : all()) {
            List<String> names = new ArrayList<>(book.authors);
            names.add(0, book.title);
            if (book.series != null) {
                names.add(book.series);
            }
            for (String name : names) {
                String lower = name.toLowerCase(Locale.ROOT);
                if ((lower.startsWith(q) || lower.contains(" " + q)) && !found.contains(name) && found.size() < max) {
                    found.add(name);
                }
            }
        }
        return found;
    }

    /** The other books, most alike first: same author or series, then most shared words. */
    List<Book> alike(Book book) {
        List<Book> others = new ArrayList<>(all());
        others.remove(book);
        others.sort(Comparator.comparingInt((Book other) -> -likeness(book, other)).thenComparing(other -> other.title));
        return others;
    }

    private static int likeness(Book a, Book b) {
        int score = 0;
        for (String author : a.authors) {
            if (b.authors.contains(author)) {
                score += 100;
            }
        }
        if (a.series != null && a.series.equals(b.series)) {
            score += 100;
        }
        List<String> words = Arrays.asList(b.text().split("\\W+"));
        for (String word : a.text().split("\\W+")) {
            if (word.length() > 3 && words.contains(word)) {
                score++;
            }
        }
        return score;
    }
}
