/*
 * Each request, whether on the main port, port 80 or the HTTPS Graph listener, is parsed into a
 * Req: the path segments decoded, the query split into pairs, the body unzipped when gzipped.
 * route then hands it to one handler, or graphMe does for the Graph listener. The handler computes
 * the reply from the Catalogue and the shared Library, taking the Library's lock where it touches
 * the shared maps. The store and social calls need a bearer token of a Library session, which the
 * auth calls hand out. A full download carries the user's download key instead. An exception in
 * route becomes a 500 carrying the exception's text.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for the servers the app talks to, on loopback only: the store's REST API (sign-in
 * exchange, device tokens, initialization, library sync, library, tags, reading states, products,
 * search, reviews, ratings, recommendations, quick buy), the download addresses of books, covers
 * and DRM information, the social API (XML), the analytics API, the news feed, the encyclopedia
 * look-up, the short-link call and the dictionary and font packages (on port 80 too, for the fixed hosts that
 * stubs/hosts maps to 127.0.0.1, when it can be bound). Every answer is computed from the request and from the
 * catalogue (the EPUB files of a folder) and the state of {@link Library}. Facebook's Graph host (graph.facebook.com,
 * mapped by stubs/hosts) gets its "me" and picture answers over HTTPS on port 443, with the certificate of stubs/graph.p12.
 * Start: {@code StubServer.main(new String[]{booksFolder, port})}, port 8089 when left out.
 */
public final class StubServer {

    private static StubServer running;
    /** What a quick-buy checkout answers: unpaid unless a test sets another answer. */
    private static volatile String checkoutStatus = "PurchaseFailed";
    private static volatile String checkoutReason = "UserInformationNotValidForPurchase";

    final Catalogue catalogue;
    final Library library;
    final String base;
    private final HttpServer http;
    private final HttpServer http80;
    private final com.sun.net.httpserver.HttpsServer graph;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();
    /** The photos that users uploaded to the Graph host, by user id: each one's form (its picture and message). */
    private final Map<String, List<Map<String, byte[]>>> graphPhotos = new java.util.concurrent.ConcurrentHashMap<>();
    private int shortCount;

    public static void main(String[] args) throws IOException {
        File books = new File(args.length > 0 ? args[0] : "stubs/books");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
        StubServer server = start(books, port);
        System.out.println("Stand-in server on " + server.base + " with " + server.catalogue.books.size() + " books from " + books);
    }

    public static synchronized StubServer start(File books, int port) throws IOException {
        stop();
        running = new StubServer(books, port);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            if (running.http80 != null) {
                running.http80.stop(0);
            }
            if (running.graph != null) {
                running.graph.stop(0);
            }
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** For a test only: the status and reason a checkout answers, e.g. "PurchaseCompleted", "Ok". */
    public static void setCheckoutAnswer(String status, String reason) {
        checkoutStatus = status;
        checkoutReason = reason;
    }

    private StubServer(File books, int port) throws IOException {
        catalogue = new Catalogue(books);
        library = new Library(catalogue);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        HttpServer fixed = null;
        try {
            // The dictionary and font hosts the app names, mapped to 127.0.0.1 by stubs/hosts.
            fixed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            fixed.createContext("/", this::handle);
            fixed.setExecutor(executor);
            fixed.start();
        } catch (IOException e) {
            System.out.println("Stand-in server: port 80 not bound (" + e + ")");
        }
        http80 = fixed;
        graph = graph();
    }

    // ----- requests and replies -----

    private static final class Req {
        final HttpExchange ex;
        final String method;
        final String[] seg;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            if (ex.getRequestURI().getScheme() == null && ex.getRequestURI().getRawAuthority() != null) {
                // A target starting "//" (a root address ending in "/" before a path starting "/").
                path = "/" + ex.getRequestURI().getRawAuthority() + path;
            }
            path = path.replaceAll("/+", "/");
            String[] raw = path.replaceAll("^/|/$", "").split("/");
            seg = new String[raw.length];
            for (int i = 0; i < raw.length; i++) {
                seg[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            }
            query.putAll(pairs(ex.getRequestURI().getRawQuery()));
            // A body sent gzipped (as the Facebook SDK sends its calls) is read unzipped.
            byte[] sent = ex.getRequestBody().readAllBytes();
            body = sent.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new java.util.zip.GZIPInputStream(new ByteArrayInputStream(sent)).readAllBytes() : sent;
        }

        /** The NAME=VALUE pairs of a query or a url-encoded form, decoded; none for null. */
        static Map<String, String> pairs(String raw) {
            Map<String, String> pairs = new LinkedHashMap<>();
            for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                pairs.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            return pairs;
        }

        boolean is(String method, String... path) {
            if (!this.method.equalsIgnoreCase(method) || path.length != seg.length) {
                return false;
            }
            for (int i = 0; i < path.length; i++) {
                if (!"*".equals(path[i]) && !path[i].equalsIgnoreCase(seg[i])) {
                    return false;
                }
            }
            return true;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        int intQuery(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        JsonObject json() {
            JsonElement element = body.length == 0 ? null : JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        Element xml() throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        }
    }

    private void handle(HttpExchange ex) {
        try {
            Req req = new Req(ex);
            route(req);
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        if (data == null || data.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void json(Req req, int code, JsonElement json) throws IOException {
        send(req.ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void status(Req req, int code) throws IOException {
        send(req.ex, code, null, null);
    }

    private static void text(Req req, int code, String type, String text) throws IOException {
        send(req.ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private void route(Req req) throws Exception {
        String first = req.seg[0];
        if ("v1".equals(first) && req.seg.length > 1 && "auth".equals(req.seg[1])) {
            auth(req);
        } else if ("v1".equals(first)) {
            Library.User user = library.userForHeader(req.header("Authorization"));
            if (user == null) {
                status(req, 401);
            } else {
                store(req, user);
            }
        } else if ("download".equals(first) || "files".equals(first) || "drm".equals(first)) {
            download(req);
        } else if (req.is("GET", "images", "*", "*", "*", "*", "*", "*")) {
            Catalogue.Book book = catalogue.get(req.seg[1]);
            byte[] cover = book == null ? null : catalogue.cover(book);
            if (cover == null) {
                status(req, 404);
            } else {
                send(req.ex, 200, book.coverPath.toLowerCase(Locale.ROOT).endsWith(".png") ? "image/png" : "image/jpeg", cover);
            }
        } else if ("social".equals(first) || "socialauth".equals(first)) {
            Library.User user = library.userForHeader(req.header("Authorization"));
            if (user == null) {
                status(req, 401);
            } else {
                social(req, user);
            }
        } else if ("Applications".equalsIgnoreCase(first)) {
            analytics(req);
        } else if (req.is("GET", "rss", "feeds", "posts", "default")) {
            rss(req);
        } else if (req.is("GET", "w", "api.php")) {
            wikipedia(req);
        } else if (req.is("GET", "v3", "shorten")) {
            shorten(req);
        } else if (req.is("GET", "s", "*")) {
            String target;
            synchronized (library) {
                target = library.shortLinks.get(req.seg[1]);
            }
            if (target == null) {
                status(req, 404);
            } else {
                req.ex.getResponseHeaders().set("Location", target);
                status(req, 302);
            }
        } else if ("store".equals(first)) {
            storePage(req);
        } else if (req.is("GET", "ereader", "dictionaries", "v2", "*") || req.is("GET", "android", "fonts", "*")) {
            packageZip(req);
        } else {
            status(req, 404);
        }
    }

    // ----- Facebook's Graph host -----

    /** The Graph host's listener: HTTPS on 127.0.0.1:443 with the key of stubs/graph.p12; null when 443 can't be bound. */
    private com.sun.net.httpserver.HttpsServer graph() {
        char[] password = "stand-in".toCharArray();
        try (java.io.InputStream in = new java.io.FileInputStream("stubs/graph.p12")) {
            java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
            store.load(in, password);
            javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
            server.createContext("/", this::graphMe);
            server.setExecutor(executor);
            server.start();
            return server;
        } catch (IOException | java.security.GeneralSecurityException e) {
            System.out.println("Stand-in server: the Graph host's port 443 not bound (" + e + ")");
            return null;
        }
    }

    /**
     * GET [/v2.2]/me?access_token=TOKEN: the Facebook user the token names. The part of the token before its first
     * '.' is the user's name (the rest is the sign-in's own); the id is made from the name, so the same name is the
     * same user. Without a token Graph refuses the call. GET [/v2.2]/me/permissions: the permissions the user granted;
     * this host sees no login dialog, so it knows only public_profile, which every login grants. GET /ID/picture: the
     * user's picture, here a placeholder of one solid shape. POST [/v2.2]/me/photos (a multipart form: the picture and
     * its message): the upload is kept as the user's photo, and the answer is its id. POST / with a form field "batch"
     * (a JSON array of calls, each its method and relative_url): each call answered in turn, the answers in an array.
     */
    private void graphMe(HttpExchange ex) {
        try {
            Req req = new Req(ex);
            // Graph serves a picture by redirecting (302) to the image, sized by type, width and
            // height, or answers JSON when redirect=0. Here every id gets the same 50 by 50 grey
            // circle directly with 200, and the query is ignored.
            if (req.is("GET", "*", "picture")) {
                java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(50, 50, java.awt.image.BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D shape = picture.createGraphics();
                shape.setColor(java.awt.Color.GRAY);
                shape.fillOval(0, 0, 50, 50);
                shape.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(picture, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.startsWith("multipart/form-data");
            Map<String, byte[]> form = multipart ? multipart(req) : new LinkedHashMap<>();
            if (!multipart && req.method.equals("POST")) {
                Req.pairs(new String(req.body, StandardCharsets.UTF_8)).forEach((name, value) -> form.put(name, value.getBytes(StandardCharsets.UTF_8)));
            }
            // Graph answers each batched call with its code, headers and body, and lets a call
            // carry a body or name other calls' results. It also applies the batch's own
            // access_token field to calls that carry none. Here only method and relative_url are
            // read, and a call's token comes only from its relative_url query.
            if (req.method.equals("POST") && form.containsKey("batch")) {
                JsonArray answers = new JsonArray();
                for (JsonElement call : JsonParser.parseString(new String(form.get("batch"), StandardCharsets.UTF_8)).getAsJsonArray()) {
                    java.net.URI address = java.net.URI.create("/" + call.getAsJsonObject().get("relative_url").getAsString());
                    Object[] answer = graphCall(call.getAsJsonObject().get("method").getAsString(), address.getPath().replaceAll("^/|/$", "").split("/"),
                            Req.pairs(address.getRawQuery()).get("access_token"), Collections.emptyMap());
                    JsonObject entry = new JsonObject();
                    entry.addProperty("code", (Integer) answer[0]);
                    entry.addProperty("body", answer[1] == null ? null : answer[1].toString());
                    answers.add(entry);
                    System.out.println("  batch: " + call.getAsJsonObject().get("method").getAsString() + " " + address + " -> " + answer[0]);
                }
                json(req, 200, answers);
                return;
            }
            String token = form.containsKey("access_token") ? new String(form.get("access_token"), StandardCharsets.UTF_8) : req.query.get("access_token");
            Object[] answer = graphCall(req.method, req.seg, token, form);
            if (answer[1] == null) {
                status(req, (Integer) answer[0]);
            } else {
                json(req, (Integer) answer[0], (JsonElement) answer[1]);
            }
        } catch (IOException e) {
            System.out.println("Stand-in server: " + e);
        } finally {
            ex.close();
        }
    }

    /** One Graph call (see graphMe): its status code and its JSON answer (null for none). */
    private Object[] graphCall(String method, String[] seg, String token, Map<String, byte[]> form) {
        String path = String.join("/", seg).replaceFirst("^v\\d+\\.\\d+/", "");
        boolean photo = method.equalsIgnoreCase("POST") && path.equals("me/photos");
        // Graph answers a path it does not serve with a JSON error body. Here it is a bare 404
        // with no body.
        if (!(method.equalsIgnoreCase("GET") && (path.equals("me") || path.equals("me/permissions"))) && !photo) {
            return new Object[] {404, null};
        }
        if (token == null || token.isEmpty()) {
            return new Object[] {400, JsonParser.parseString("{\"error\":{\"message\":\"An active access token must be used\",\"type\":\"OAuthException\",\"code\":2500}}")};
        }
        if (photo && !form.containsKey("source") && !form.containsKey("picture")) {
            return new Object[] {400, JsonParser.parseString("{\"error\":{\"message\":\"Requires upload file\",\"type\":\"OAuthException\",\"code\":324}}")};
        }
        // Graph refuses a token it did not issue, or one that has expired, with an OAuthException
        // of code 190. Here any non-empty token passes.
        String name = token.split("\\.")[0];
        String id = Long.toString(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() >>> 1);
        JsonObject answer = new JsonObject();
        if (photo) {
            List<Map<String, byte[]>> photos = graphPhotos.computeIfAbsent(id, user -> Collections.synchronizedList(new ArrayList<>()));
            photos.add(form);
            answer.addProperty("id", id + photos.size());
            answer.addProperty("post_id", id + "_" + id + photos.size());
            System.out.println("Graph: " + name + "'s photo " + answer.get("id").getAsString() + ", " + form.getOrDefault("source", form.get("picture")).length
                    + " bytes, message: " + new String(form.getOrDefault("message", new byte[0]), StandardCharsets.UTF_8));
        } else if (path.equals("me/permissions")) {
            answer.add("data", JsonParser.parseString("[{\"permission\":\"public_profile\",\"status\":\"granted\"}]"));
        } else {
            answer.addProperty("id", id);
            answer.addProperty("name", name);
        }
        return new Object[] {200, answer};
    }

    /** A multipart/form-data body's fields, by name, each its bytes (a file's content or a value). */
    private static Map<String, byte[]> multipart(Req req) {
        Map<String, byte[]> fields = new LinkedHashMap<>();
        String type = req.ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return fields;
        }
        // ISO-8859-1 keeps one char a byte, so a file's bytes come back unchanged.
        String body = new String(req.body, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replaceAll("^\"|\"?(;.*)?$", "");
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headers = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(headers, 0)));
            if (headers >= 0 && name.find()) {
                fields.put(name.group(1), part.substring(headers + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return fields;
    }

    // ----- dictionary and font packages (the fixed hosts, reached through stubs/hosts on port 80) -----

    /**
     * A dictionary zip: the "words" list the look-up searches, one word a line, and for each two first
     * letters a gzipped "xx.html" of {@code <w>} entries named after their word; the words are those of
     * the catalogue's titles. A font zip: one text entry named after the package, which the app only unzips.
     */
    private void packageZip(Req req) throws IOException {
        String name = req.seg[req.seg.length - 1];
        if (!name.endsWith(".zip")) {
            status(req, 404);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            if ("fonts".equals(req.seg[1])) {
                zip.putNextEntry(new ZipEntry(name.replace(".zip", ".txt")));
                zip.write(("Stand-in font package " + name + "\n").getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, StringBuilder> pages = new TreeMap<>();
                Set<String> words = new TreeSet<>();
                for (Catalogue.Book book : catalogue.books.values()) {
                    for (String word : book.title.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
                        if (word.length() > 1 && words.add(word)) {
                            pages.computeIfAbsent(word.substring(0, 2), k -> new StringBuilder()).append("<w><a name=\"")
                                    .append(word).append("\"/><b>").append(word).append("</b> a word of \u201c")
                                    .append(book.title).append("\u201d.</w>\n");
                        }
                    }
                }
                zip.putNextEntry(new ZipEntry("words"));
                zip.write((String.join("\n", words) + "\n").getBytes(StandardCharsets.UTF_8));
                for (Map.Entry<String, StringBuilder> page : pages.entrySet()) {
                    zip.putNextEntry(new ZipEntry(page.getKey() + ".html"));
                    ByteArrayOutputStream html = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(html)) {
                        gzip.write(page.getValue().toString().getBytes(StandardCharsets.UTF_8));
                    }
                    zip.write(html.toByteArray());
                }
            }
        }
        send(req.ex, 200, "application/zip", bytes.toByteArray());
    }

    // ----- sign-in stand-in -----

    private void auth(Req req) throws IOException {
        JsonObject body = req.json();
        if (req.is("POST", "v1", "auth", "exchange")) {
            String token = Library.string(body, "Token");
            String provider = Library.string(body, "Provider");
            if (token == null || token.isEmpty() || provider == null) {
                status(req, 400);
                return;
            }
            Library.User user = library.userForProvider(provider, token);
            JsonObject reply = new JsonObject();
            reply.addProperty("UserId", user.userId);
            reply.addProperty("UserKey", user.userKey);
            reply.addProperty("IdentityProviderId", UUID.nameUUIDFromBytes(token.getBytes(StandardCharsets.UTF_8)).toString());
            reply.addProperty("IdentityProviderName", provider);
            json(req, 200, reply);
        } else if (req.is("POST", "v1", "auth", "device")) {
            deviceAuth(req, library.newSession(library.userForKey(Library.string(body, "UserKey"))));
        } else if (req.is("POST", "v1", "auth", "refresh")) {
            Library.User caller = library.userForHeader(req.header("Authorization"));
            Library.Session old = library.refreshes.get(String.valueOf(Library.string(body, "RefreshToken")));
            Library.Session session = old == null || (caller != null && caller != old.user) ? null
                    : library.refresh(Library.string(body, "RefreshToken"));
            if (session == null) {
                status(req, 401);
            } else {
                deviceAuth(req, session);
            }
        } else {
            status(req, 404);
        }
    }

    private static void deviceAuth(Req req, Library.Session session) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("AccessToken", session.accessToken);
        reply.addProperty("TokenType", "Bearer");
        reply.addProperty("RefreshToken", session.refreshToken);
        reply.addProperty("UserKey", session.user.anonymous ? null : session.user.userKey);
        json(req, 200, reply);
    }

    // ----- the store's REST API -----

    private void store(Req req, Library.User user) throws Exception {
        String[] s = req.seg;
        if (s.length < 2) {
            status(req, 404);
        } else if (req.is("GET", "v1", "initialization")) {
            json(req, 200, initialization());
        } else if (req.is("GET", "v1", "library", "sync")) {
            Library.SyncPage page = library.sync(user, req.header("x-kobo-synctoken"), this);
            req.ex.getResponseHeaders().set("x-kobo-synctoken", page.token);
            if (page.more) {
                req.ex.getResponseHeaders().set("x-kobo-sync", "continue");
            }
            json(req, 200, page.items);
        } else if ("library".equals(s[1]) && s.length > 2 && "tags".equals(s[2])) {
            tags(req, user);
        } else if (req.is("PUT", "v1", "library", "*", "state")) {
            readingStates(req, user);
        } else if (req.is("GET", "v1", "library", "*", "metadata")) {
            Catalogue.Book book = catalogue.get(s[2]);
            if (book == null || library.liveEnt(user, book.id) == null) {
                status(req, 404);
            } else {
                JsonArray list = new JsonArray();
                list.add(metadataJson(book, user));
                json(req, 200, list);
            }
        } else if (req.is("POST", "v1", "library", "*")) {
            Catalogue.Book book = catalogue.get(s[2]);
            if (book == null || user.anonymous) {
                status(req, book == null ? 404 : 403);
            } else {
                // Free books come in whole; others only as a preview until bought.
                boolean full = book.isFree() || user.purchases.containsValue("done:" + book.id);
                library.addEnt(user, book.id, book.isFree() ? "Free" : "Purchased", full ? "Full" : "Preview");
                status(req, 201);
            }
        } else if (req.is("DELETE", "v1", "library", "*")) {
            status(req, library.deleteEnt(user, s[2]) ? 204 : 404);
        } else if ("products".equals(s[1]) || "publications".equals(s[1])) {
            products(req, user);
        } else if ("user".equals(s[1])) {
            userCalls(req, user);
        } else if (req.is("POST", "v1", "store", "quickbuy", "purchase")) {
            quickBuy(req, user);
        } else if (req.is("POST", "v1", "store", "quickbuy", "*", "checkout")) {
            checkout(req, user);
        } else {
            status(req, 404);
        }
    }

    private JsonObject initialization() {
        JsonObject resources = new JsonObject();
        String api = base + "/v1/";
        String[][] templates = {
                {"categories", "categories"}, {"products", "products"}, {"content_access_book", "products/books/{ProductId}/access"},
                {"content_access_issue", "products/issues/{ProductId}/access"}, {"review_sentiment", "products/reviews/{ReviewId}/sentiment/{Sentiment}"},
                {"library_book", "library/{ProductId}"}, {"library_issue", "library/{ProductId}"}, {"category", "categories/{CategoryId}"},
                {"featured_lists", "products/featured"}, {"user_ratings", "user/ratings"}, {"user_recommendations", "user/recommendations"},
                {"taste_profile", "user/tasteprofile"}, {"fte_feedback", "user/recommendations/feedback"}, {"user_reviews", "user/reviews"},
                {"publication", "publications/{PublicationId}"}, {"back_issues", "products/issues"}, {"publication_subscriptions", "products/subscriptions"},
                {"library_items", "library"}, {"user_profile", "user/profile"}, {"category_products", "categories/{CategoryId}/products"},
                {"featured_list", "products/featured/{FeaturedListId}"}, {"feedback", "user/recommendations/feedback"},
                {"book", "products/books/{ProductId}"}, {"magazine_issue", "products/issues/{ProductId}"}, {"magazine_subscription", "products/subscriptions"},
                {"product_recommendations", "products/{ProductId}/recommendations"}, {"product_reviews", "products/{ProductId}/reviews"},
                {"review", "products/reviews/{ReviewId}"}};
        for (String[] template : templates) {
            resources.addProperty(template[0], api + template[1]);
        }
        String page = base + "/store/";
        String[][] pages = {
                {"eula_page", "eula"}, {"password_retrieval_page", "password"}, {"sign_in_page", "signin"}, {"registration_page", "register"},
                {"privacy_page", "privacy"}, {"magazine_detail_page", "issue/{slug}"}, {"book_detail_page", "book/{slug}"},
                {"book_landing_page", "books"}, {"magazine_landing_page", "magazines"}, {"store_top50", "top"}, {"store_newreleases", "new"},
                {"purchase_buy_templated", "buy/{ProductId}"}, {"love_points_redemption_page", "points"}, {"love_dashboard_page", "points"},
                {"subs_purchase_buy_templated", "subscribe/{ProductId}"}, {"subs_management_page", "subscriptions"},
                {"subs_landing_page", "subscriptions"}, {"store_search", "search?q={query}"}};
        for (String[] template : pages) {
            resources.addProperty(template[0], page + template[1]);
        }
        String image = base + "/images/{ImageId}/{Width}/{Height}/{Quality}/{IsGreyscale}/image.jpg";
        resources.addProperty("image_url_template", image);
        resources.addProperty("image_url_quality_template", image);
        resources.addProperty("store_host", base.substring(base.indexOf("//") + 2) + "/store");
        resources.addProperty("discovery_host", base);
        resources.addProperty("social_host", base + "/social");
        resources.addProperty("social_authorization_host", base + "/socialauth");
        resources.addProperty("kobo_superpoints_enabled", false);
        resources.addProperty("kobo_subscriptions_enabled", false);
        JsonObject free = new JsonObject();
        free.addProperty("EN", page + "free");
        resources.add("free_books_page", free);
        JsonObject init = new JsonObject();
        init.add("Resources", resources);
        return init;
    }

    private void tags(Req req, Library.User user) throws IOException {
        String[] s = req.seg;
        JsonObject body = req.json();
        if (req.is("POST", "v1", "library", "tags")) {
            String name = Library.string(body, "Name");
            if (name == null || name.isEmpty()) {
                status(req, 400);
                return;
            }
            Library.Tag tag = library.addTag(user, name, Library.string(body, "Type"), revisionIds(body));
            text(req, 201, "text/plain", tag.id);
            return;
        }
        Library.Tag tag = s.length > 3 ? library.liveTag(user, s[3]) : null;
        if (tag == null) {
            status(req, 404);
        } else if (req.is("PUT", "v1", "library", "tags", "*")) {
            String name = Library.string(body, "Name");
            if (name == null || name.isEmpty()) {
                status(req, 400);
                return;
            }
            tag.name = name;
            library.changeTag(user, tag);
            status(req, 204);
        } else if (req.is("DELETE", "v1", "library", "tags", "*")) {
            library.deleteTag(user, tag);
            status(req, 204);
        } else if (req.is("POST", "v1", "library", "tags", "*", "items") || req.is("POST", "v1", "library", "tags", "*", "items", "delete")) {
            boolean delete = s.length == 6;
            synchronized (library) {
                for (String id : revisionIds(body)) {
                    if (delete) {
                        tag.items.remove(id);
                    } else if (catalogue.get(id) != null) {
                        tag.items.add(id);
                    }
                }
            }
            library.changeTag(user, tag);
            status(req, 201);
        } else {
            status(req, 404);
        }
    }

    private static List<String> revisionIds(JsonObject body) {
        List<String> ids = new ArrayList<>();
        if (body.has("Items") && body.get("Items").isJsonArray()) {
            for (JsonElement item : body.getAsJsonArray("Items")) {
                String id = Library.string(item.getAsJsonObject(), "RevisionId");
                if (id != null) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private void readingStates(Req req, Library.User user) throws IOException {
        JsonObject body = req.json();
        Set<String> pathIds = new LinkedHashSet<>(List.of(req.seg[2].split(",")));
        JsonArray states = body.has("ReadingStates") ? body.getAsJsonArray("ReadingStates") : new JsonArray();
        Set<String> bodyIds = new LinkedHashSet<>();
        for (JsonElement state : states) {
            bodyIds.add(Library.string(state.getAsJsonObject(), "EntitlementId"));
        }
        if (states.size() == 0 || !pathIds.equals(bodyIds)) {
            status(req, 400);
            return;
        }
        for (JsonElement state : states) {
            if (!library.putState(user, state.getAsJsonObject())) {
                status(req, 404);
                return;
            }
        }
        status(req, 200);
    }

    /** The library metadata of a book, with download addresses carrying the user's key. */
    JsonObject metadataJson(Catalogue.Book book, Library.User user) {
        JsonObject json = new JsonObject();
        json.addProperty("RevisionId", book.id);
        json.addProperty("Title", book.title);
        json.addProperty("Slug", slug(book));
        JsonObject publisher = new JsonObject();
        publisher.addProperty("Name", book.publisher);
        json.add("Publisher", publisher);
        json.addProperty("Description", book.description);
        JsonArray contributors = new JsonArray();
        book.authors.forEach(contributors::add);
        json.add("Contributors", contributors);
        JsonArray downloads = new JsonArray();
        downloads.add(downloadJson(book, "full", user.downloadKey));
        if (book.issue) {
            // An issue is the one issue of its publication, named by its title; its package is its one download.
            json.addProperty("PublicationId", UUID.nameUUIDFromBytes(book.title.getBytes(StandardCharsets.UTF_8)).toString());
            json.addProperty("PublicationTitle", book.title);
            json.addProperty("IssueNumber", 1);
        } else {
            downloads.add(downloadJson(book, "sample", null));
        }
        json.add("DownloadUrls", downloads);
        json.addProperty("CoverImageId", book.id);
        JsonObject price = new JsonObject();
        price.addProperty("CurrencyCode", "USD");
        price.addProperty("TotalAmount", book.price);
        json.add("CurrentDisplayPrice", price);
        json.addProperty("Language", book.language);
        json.addProperty("Isbn", book.isbn);
        json.addProperty("Subtitle", "");
        JsonObject series = new JsonObject();
        if (book.series != null) {
            series.addProperty("Id", UUID.nameUUIDFromBytes(book.series.getBytes(StandardCharsets.UTF_8)).toString());
            series.addProperty("Name", book.series);
            series.addProperty("Number", book.seriesNumber);
            series.addProperty("NumberFloat", book.seriesNumber);
        }
        json.add("Series", series);
        json.add("ApplicableSubscriptions", new JsonArray());
        return json;
    }

    private JsonObject downloadJson(Catalogue.Book book, String kind, String key) {
        JsonObject json = new JsonObject();
        boolean sample = "sample".equals(kind);
        json.addProperty("Url", base + "/download/" + book.id + "/" + kind + (key == null ? "" : "?k=" + key));
        json.addProperty("Size", sample ? book.sampleSize : book.file.length());
        json.addProperty("Format", book.issue ? "ADF_TABLET_LOW" : (book.epub3 ? "EPUB3" : "EPUB") + (sample ? "_SAMPLE" : ""));
        json.addProperty("DrmType", book.issue ? "AdfDrm" : "None");
        json.addProperty("Platform", "Generic");
        return json;
    }

    private static String slug(Catalogue.Book book) {
        return book.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    JsonObject bookJson(Catalogue.Book book) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", book.id);
        json.addProperty("ActiveId", book.id);
        json.addProperty("CrossRevisionId", book.id);
        json.addProperty("Title", book.title);
        json.addProperty("Description", book.description);
        json.addProperty("Contributors", book.authorLine());
        json.addProperty("ImageId", book.id);
        json.addProperty("IsContentSharingEnabled", true);
        json.addProperty("IsFree", book.isFree());
        json.addProperty("Language", book.language);
        JsonObject price = new JsonObject();
        price.addProperty("Currency", "USD");
        price.addProperty("Price", book.price);
        json.add("Price", price);
        json.add("ActivePrice", price);
        json.addProperty("PublisherName", book.publisher);
        int[] ratings = library.ratingSummary(book.id);
        json.addProperty("Rating", ratings[0] == 0 ? 0f : (float) ratings[1] / ratings[0]);
        json.addProperty("TotalRating", ratings[0]);
        json.addProperty("Slug", slug(book));
        json.addProperty("SeriesName", book.series);
        json.addProperty("SeriesNumber", book.seriesNumber);
        json.addProperty("Isbn", book.isbn);
        json.addProperty("Subtitle", "");
        JsonArray previews = new JsonArray();
        previews.add(downloadJson(book, "sample", null));
        json.add("RedirectPreviewUrls", previews);
        json.add("ApplicableSubscriptions", new JsonArray());
        return json;
    }

    private JsonObject wrapper(Catalogue.Book book) {
        JsonObject json = new JsonObject();
        json.add("Book", bookJson(book));
        return json;
    }

    private static JsonObject paged(List<? extends JsonElement> all, int pageSize, int pageIndex) {
        int size = pageSize <= 0 ? Math.max(all.size(), 1) : pageSize;
        int index = Math.max(pageIndex, 0);
        JsonArray items = new JsonArray();
        for (int i = index * size; i < Math.min(all.size(), (index + 1) * size); i++) {
            items.add(all.get(i));
        }
        JsonObject json = new JsonObject();
        json.add("Items", items);
        json.addProperty("ItemCount", items.size());
        json.addProperty("TotalPageCount", (all.size() + size - 1) / size);
        json.addProperty("TotalItemCount", all.size());
        json.addProperty("CurrentPageIndex", index);
        json.addProperty("ItemsPerPage", size);
        return json;
    }

    private List<JsonElement> wrappers(List<Catalogue.Book> books) {
        List<JsonElement> list = new ArrayList<>();
        for (Catalogue.Book book : books) {
            list.add(wrapper(book));
        }
        return list;
    }

    // the app's featured lists (its Category ids)
    private static final String TOP_50 = "81844d90-8f90-40b0-98e4-f0cb6c3534e7";
    private static final String FREE_EBOOKS = "4366dcf0-6356-cdb8-7a3e-08d1b79539c6";
    private static final String NEW_RELEASES = "5257adf7-6c3b-4a53-b190-522d58ebad18";

    private void products(Req req, Library.User user) throws IOException {
        String[] s = req.seg;
        Catalogue.Book book = s.length > 2 ? catalogue.get(s[2]) : null;
        if (req.is("GET", "v1", "products")) {
            json(req, 200, paged(wrappers(catalogue.search(req.query.get("q"))), req.intQuery("pagesize", 20), req.intQuery("pageindex", 0)));
        } else if (req.is("GET", "v1", "products", "autocomplete")) {
            List<JsonElement> suggestions = new ArrayList<>();
            for (String suggestion : catalogue.autocomplete(req.query.get("q"), req.intQuery("NumResults", 10))) {
                JsonObject item = new JsonObject();
                item.addProperty("Suggestion", suggestion);
                suggestions.add(item);
            }
            json(req, 200, paged(suggestions, 0, 0));
        } else if (req.is("GET", "v1", "products", "books", "subscriptions")) {
            // The catalogue sells no subscriptions.
            JsonObject reply = new JsonObject();
            reply.add("Subscriptions", new JsonArray());
            json(req, 200, reply);
        } else if (req.is("GET", "v1", "products", "books", "*")) {
            Catalogue.Book found = catalogue.get(s[3]);
            if (found == null) {
                status(req, 404);
            } else {
                json(req, 200, bookJson(found));
            }
        } else if (req.is("GET", "v1", "products", "issues") || req.is("GET", "v1", "products", "subscriptions")) {
            // The catalogue holds books only: no magazine issues or subscriptions.
            json(req, 200, paged(new ArrayList<JsonElement>(), req.intQuery("page_size", 20), req.intQuery("page_index", 0)));
        } else if (req.is("GET", "v1", "products", "featured", "*")) {
            // The lists that the app asks for by its own category ids; any other list is the catalogue by title.
            List<Catalogue.Book> books = new ArrayList<>(catalogue.all());
            books.sort(Comparator.comparing(b -> b.title));
            if (s[3].equals(FREE_EBOOKS)) {
                books.removeIf(b -> !b.isFree());
            } else if (s[3].equals(NEW_RELEASES)) {
                books.sort(Comparator.comparing((Catalogue.Book b) -> b.date == null ? "" : b.date).reversed());
            } else if (s[3].equals(TOP_50)) {
                Map<String, Integer> owners = new LinkedHashMap<>();
                synchronized (library) {
                    for (Library.User owner : library.usersByKey.values()) {
                        for (Catalogue.Book b : books) {
                            if (!owner.anonymous && library.liveEnt(owner, b.id) != null) {
                                owners.merge(b.id, 1, Integer::sum);
                            }
                        }
                    }
                }
                books.sort(Comparator.comparingInt(b -> -owners.getOrDefault(b.id, 0)));
            }
            json(req, 200, paged(wrappers(books), req.intQuery("page_size", 20), req.intQuery("page_index", 0)));
        } else if (req.is("POST", "v1", "products", "reviews", "*", "sentiment", "*")) {
            if (!library.reviews.containsKey(s[3])) {
                status(req, 404);
                return;
            }
            synchronized (library) {
                user.sentiments.put(s[3], s[5].toUpperCase(Locale.ROOT));
            }
            status(req, 200);
        } else if (req.is("DELETE", "v1", "products", "reviews", "*")) {
            boolean deleted;
            synchronized (library) {
                Library.Review review = library.reviews.get(s[3]);
                deleted = review != null && review.userKey.equals(user.userKey) && library.reviews.remove(s[3]) != null;
            }
            status(req, deleted ? 200 : 404);
        } else if (book == null) {
            status(req, 404);
        } else if (req.is("GET", "v1", "products", "*", "reviews")) {
            json(req, 200, reviewPage(req, book.id, null, null));
        } else if (req.is("POST", "v1", "products", "*", "reviews") || req.is("PUT", "v1", "products", "*", "reviews")) {
            if (user.anonymous) {
                status(req, 403);
                return;
            }
            library.putReview(user, book.id, req.json());
            json(req, req.method.equals("POST") ? 201 : 200, new JsonObject());
        } else if (req.is("POST", "v1", "products", "*", "rating", "*")) {
            int rating = Integer.parseInt(s[4]);
            if (rating < 1 || rating > 5 || user.anonymous) {
                status(req, 400);
                return;
            }
            synchronized (library) {
                user.ratings.put(book.id, rating);
            }
            status(req, 200);
        } else if (req.is("GET", "v1", "products", "*", "recommendations")) {
            json(req, 200, paged(wrappers(catalogue.alike(book)), req.intQuery("page_size", 20), req.intQuery("page_index", 0)));
        } else if (req.is("GET", "v1", "products", "*", "nextread")) {
            JsonArray next = new JsonArray();
            for (Catalogue.Book other : catalogue.alike(book)) {
                if (next.size() < 3) {
                    next.add(bookJson(other));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add(book.id, next);
            json(req, 200, reply);
        } else {
            status(req, 404);
        }
    }

    /** A page of reviews: of one product, or of one user (optionally of some products). */
    private JsonObject reviewPage(Req req, String productId, Library.User author, Set<String> productIds) {
        List<Library.Review> found = new ArrayList<>();
        synchronized (library) {
            for (Library.Review review : library.reviews.values()) {
                if ((productId == null || review.productId.equals(productId))
                        && (author == null || review.userKey.equals(author.userKey))
                        && (productIds == null || productIds.contains(review.productId))) {
                    found.add(review);
                }
            }
        }
        String sort = String.valueOf(req.query.get("SortBy"));
        Comparator<Library.Review> order = Comparator.comparingLong(r -> -r.time);
        if ("MOST_LIKES".equals(sort)) {
            order = Comparator.comparingInt((Library.Review r) -> -library.sentiments(r.id)[0]).thenComparing(order);
        } else if ("BEST_RATINGS".equals(sort)) {
            order = Comparator.comparingInt((Library.Review r) -> -r.rating).thenComparing(order);
        } else if ("WORST_RATING".equals(sort)) {
            order = Comparator.comparingInt((Library.Review r) -> r.rating).thenComparing(order);
        }
        found.sort(order);
        int from = req.intQuery("Cursor", 0);
        int size = req.intQuery("PageSize", 10);
        JsonArray items = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + size); i++) {
            Library.Review review = found.get(i);
            int[] counts = library.sentiments(review.id);
            JsonObject item = new JsonObject();
            item.addProperty("Id", review.id);
            item.addProperty("ProductId", review.productId);
            item.addProperty("Title", review.title);
            item.addProperty("Body", review.body);
            item.addProperty("AuthorDisplayName", review.author);
            item.addProperty("Rating", review.rating);
            item.addProperty("Likes", counts[0]);
            item.addProperty("Dislikes", counts[1]);
            item.addProperty("CreationDate", review.created);
            items.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("Items", items);
        reply.addProperty("Cursor", from + size < found.size() ? String.valueOf(from + size) : null);
        if (productId != null) {
            int[] ratings = library.ratingSummary(productId);
            JsonObject summary = new JsonObject();
            summary.addProperty("OpinionCount", ratings[0]);
            summary.addProperty("AvgRating", ratings[0] == 0 ? 0f : (float) ratings[1] / ratings[0]);
            JsonObject summaries = new JsonObject();
            summaries.add(productId, summary);
            reply.add("ReviewSummary", summaries);
        }
        return reply;
    }

    private void userCalls(Req req, Library.User user) throws IOException {
        if (req.is("GET", "v1", "user", "profile")) {
            JsonObject profile = new JsonObject();
            profile.addProperty("PartnerId", user.userId);
            profile.addProperty("AffiliateName", user.anonymous ? "Anonymous" : "Stand-in");
            profile.addProperty("Geo", "US");
            profile.addProperty("IsChildAccount", false);
            profile.addProperty("IsLibraryMigrated", true);
            json(req, 200, profile);
        } else if (req.is("GET", "v1", "user", "loyalty", "benefits")) {
            // No loyalty programme here: no benefits.
            JsonObject reply = new JsonObject();
            reply.add("Benefits", new JsonObject());
            json(req, 200, reply);
        } else if (req.is("GET", "v1", "user", "reviews")) {
            String ids = req.query.get("ProductIds");
            json(req, 200, reviewPage(req, null, user, ids == null ? null : new LinkedHashSet<>(List.of(ids.split(",")))));
        } else if (req.is("GET", "v1", "user", "ratings")) {
            List<Map.Entry<String, Integer>> ratings;
            synchronized (library) {
                ratings = new ArrayList<>(user.ratings.entrySet());
            }
            int from = req.intQuery("Cursor", 0);
            int size = req.intQuery("PageSize", 20);
            JsonArray items = new JsonArray();
            for (int i = from; i < Math.min(ratings.size(), from + size); i++) {
                JsonObject item = new JsonObject();
                item.addProperty("ProductId", ratings.get(i).getKey());
                item.addProperty("Rating", ratings.get(i).getValue());
                items.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("Items", items);
            reply.addProperty("Cursor", from + size < ratings.size() ? String.valueOf(from + size) : null);
            json(req, 200, reply);
        } else if (req.is("GET", "v1", "user", "recommendations")) {
            List<Catalogue.Book> books = new ArrayList<>();
            // A subscriptions filter finds nothing: the catalogue sells no subscriptions.
            if (req.query.get("Filters") == null) {
                for (Catalogue.Book book : recommendedFor(user)) {
                    books.add(book);
                }
            }
            json(req, 200, paged(wrappers(books), req.intQuery("page_size", 20), req.intQuery("page_index", 0)));
        } else if (req.is("POST", "v1", "user", "recommendations", "feedback")) {
            JsonObject body = req.json();
            if (!body.has("FeedbackItems")) {
                status(req, 400);
                return;
            }
            synchronized (library) {
                for (JsonElement item : body.getAsJsonArray("FeedbackItems")) {
                    user.feedback.put(Library.string(item.getAsJsonObject(), "ProductId"), Library.string(item.getAsJsonObject(), "FeedbackType"));
                }
            }
            status(req, 200);
        } else if (req.is("POST", "v1", "user", "tasteprofile")) {
            JsonObject body = req.json();
            List<Catalogue.Book> books = new ArrayList<>();
            int per = req.intQuery("ItemsPerProduct", 3);
            Set<String> chosen = new LinkedHashSet<>(revisionIdsOf(body, "ProductIds"));
            for (String id : chosen) {
                Catalogue.Book book = catalogue.get(id);
                int added = 0;
                for (Catalogue.Book other : book == null ? List.<Catalogue.Book>of() : catalogue.alike(book)) {
                    if (added < per && !chosen.contains(other.id) && !books.contains(other)) {
                        books.add(other);
                        added++;
                    }
                }
            }
            json(req, 200, paged(wrappers(books), 0, 0));
        } else {
            status(req, 404);
        }
    }

    private static List<String> revisionIdsOf(JsonObject body, String name) {
        List<String> ids = new ArrayList<>();
        if (body.has(name) && body.get(name).isJsonArray()) {
            body.getAsJsonArray(name).forEach(id -> ids.add(id.getAsString()));
        }
        return ids;
    }

    /** Books the user has not got nor turned down, most like the user's books first. */
    private List<Catalogue.Book> recommendedFor(Library.User user) {
        Map<Catalogue.Book, Integer> rank = new LinkedHashMap<>();
        synchronized (library) {
            for (Catalogue.Book book : catalogue.all()) {
                String feedback = user.feedback.get(book.id);
                if (library.liveEnt(user, book.id) == null && !"NOT_INTERESTED".equals(feedback) && !"ALREADY_READ".equals(feedback)) {
                    rank.put(book, 0);
                }
            }
            for (Library.Ent ent : user.ents.values()) {
                Catalogue.Book owned = catalogue.get(ent.productId);
                if (owned != null && ent.deleteSeq == 0) {
                    List<Catalogue.Book> alike = catalogue.alike(owned);
                    for (int i = 0; i < alike.size(); i++) {
                        int place = i;
                        rank.computeIfPresent(alike.get(i), (b, r) -> r + place);
                    }
                }
            }
        }
        List<Catalogue.Book> books = new ArrayList<>(rank.keySet());
        books.sort(Comparator.comparingInt(rank::get));
        return books;
    }

    // ----- quick buy (a stand-in: a checkout stays unpaid unless a test says otherwise) -----

    private void quickBuy(Req req, Library.User user) throws IOException {
        String productId = req.query.get("ProductId");
        Catalogue.Book book = catalogue.get(productId);
        JsonObject reply = new JsonObject();
        reply.addProperty("ProductId", productId);
        Library.Ent ent = book == null ? null : library.liveEnt(user, book.id);
        if (book == null) {
            reply.addProperty("PurchaseStatus", "CannotQuickBuy");
            reply.addProperty("PurchaseStatusReason", "ProductNotFound");
        } else if (user.anonymous) {
            reply.addProperty("PurchaseStatus", "CannotQuickBuy");
            reply.addProperty("PurchaseStatusReason", "UserInformationNotValidForPurchase");
        } else if (book.isFree()) {
            reply.addProperty("PurchaseStatus", "CannotPurchase");
            reply.addProperty("PurchaseStatusReason", "ProductNotPurchasable");
        } else {
            String purchaseId = UUID.randomUUID().toString();
            synchronized (library) {
                user.purchases.put(purchaseId, book.id);
            }
            reply.addProperty("PurchaseId", purchaseId);
            boolean owned = ent != null && "Full".equals(ent.access);
            reply.addProperty("PurchaseStatus", owned ? "PurchaseCreatedForActiveProduct" : "PurchaseCreated");
            reply.addProperty("PurchaseStatusReason", "Ok");
            JsonObject cost = new JsonObject();
            cost.addProperty("Currency", "USD");
            cost.addProperty("Price", book.price);
            reply.add("CostBeforeTax", cost);
        }
        json(req, 200, reply);
    }

    private void checkout(Req req, Library.User user) throws IOException {
        String purchaseId = req.seg[3];
        JsonObject reply = new JsonObject();
        reply.addProperty("PurchaseId", purchaseId);
        String productId;
        synchronized (library) {
            productId = user.purchases.get(purchaseId);
        }
        if (productId == null || productId.startsWith("done:")) {
            reply.addProperty("PurchaseStatus", "PurchaseFailed");
            reply.addProperty("PurchaseStatusReason", "InvalidPurchaseId");
        } else {
            String status = checkoutStatus;
            reply.addProperty("ProductId", productId);
            reply.addProperty("PurchaseStatus", status);
            reply.addProperty("PurchaseStatusReason", checkoutReason);
            if ("PurchaseCompleted".equals(status)) {
                synchronized (library) {
                    user.purchases.put(purchaseId, "done:" + productId);
                }
                library.addEnt(user, productId, "Purchased", "Full");
            }
        }
        json(req, 200, reply);
    }

    // ----- downloads: /download/{id}/{full|sample} redirects to /files/{id}/..., /drm/{id} -----

    private void download(Req req) throws IOException {
        String[] s = req.seg;
        Catalogue.Book book = s.length > 1 ? catalogue.get(s[1]) : null;
        String key = req.query.get("k");
        boolean sample = s.length > 2 && (s[2].equals("sample") || s[2].equals("sample.epub"));
        if (book == null || s.length != (s[0].equals("drm") ? 2 : 3)) {
            status(req, 404);
            return;
        }
        if (!sample) {
            Library.User user = key == null ? null : library.userForDownloadKey(key);
            Library.Ent ent = user == null ? null : library.liveEnt(user, book.id);
            if (ent == null || !"Full".equals(ent.access)) {
                status(req, 403);
                return;
            }
        }
        if (s[0].equals("drm")) {
            // The books are not encrypted, so there are no content keys to hand out.
            JsonObject reply = new JsonObject();
            reply.add("Keys", new JsonArray());
            json(req, 200, reply);
        } else if (s[0].equals("download")) {
            String query = key == null ? "" : "?k=" + enc(key);
            req.ex.getResponseHeaders().set("Location", base + "/files/" + book.id + "/" + (book.issue ? "issue.zave" : sample ? "sample.epub" : "book.epub") + query);
            if (!sample) {
                req.ex.getResponseHeaders().set("Link", "<" + base + "/drm/" + book.id + query + ">; rel=\"drm\"");
            }
            status(req, 302);
        } else {
            byte[] data = sample ? catalogue.sample(book) : java.nio.file.Files.readAllBytes(book.file.toPath());
            String range = req.header("Range");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] ends = range.substring(6).split("-", -1);
                int from = Integer.parseInt(ends[0]);
                int to = ends[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1]), data.length - 1);
                if (from <= to) {
                    req.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                    send(req.ex, 206, "application/epub+zip", java.util.Arrays.copyOfRange(data, from, to + 1));
                    return;
                }
            }
            send(req.ex, 200, "application/epub+zip", data);
        }
    }

    // ----- analytics API -----

    private void analytics(Req req) throws IOException {
        JsonObject body = req.json();
        String action = req.seg[req.seg.length - 1].toLowerCase(Locale.ROOT);
        if (!req.method.equals("POST")) {
            status(req, 405);
        } else if (action.equals("submitevents")) {
            JsonArray accepted = new JsonArray();
            JsonObject rejected = new JsonObject();
            JsonArray events = body.has("Events") && body.get("Events").isJsonArray() ? body.getAsJsonArray("Events") : new JsonArray();
            for (JsonElement element : events) {
                JsonObject event = element.getAsJsonObject();
                String id = Library.string(event, "Id");
                if (id == null) {
                    continue;
                }
                if (Library.string(event, "EventType") == null || Library.string(event, "Timestamp") == null) {
                    rejected.addProperty(id, "An event needs an EventType and a Timestamp");
                } else {
                    JsonObject stored = event.deepCopy();
                    stored.addProperty("SerialNumber", Library.string(body, "SerialNumber"));
                    synchronized (library) {
                        library.analyticsEvents.add(stored);
                    }
                    accepted.add(id);
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("AcceptedEvents", accepted);
            reply.add("RejectedEvents", rejected);
            json(req, 200, reply);
        } else if (action.equals("gettests")) {
            // The one test the app knows, TasteProfile. The key names the device's set of tests (made from its serial number
            // when it has none yet), and the key puts the device in group 0, the control group, or in group 1.
            String key = Library.string(body, "TestKey");
            if (key == null) {
                key = UUID.nameUUIDFromBytes(String.valueOf(Library.string(body, "SerialNumber")).getBytes(StandardCharsets.UTF_8)).toString();
            }
            JsonObject test = new JsonObject();
            test.addProperty("Id", "TasteProfile");
            test.addProperty("Name", "TasteProfile");
            test.addProperty("GroupId", Math.floorMod(key.hashCode(), 2));
            test.add("Variables", new JsonObject());
            test.addProperty("Expires", 0);
            JsonObject tests = new JsonObject();
            tests.add("TasteProfile", test);
            JsonObject reply = new JsonObject();
            reply.addProperty("Result", "Success");
            reply.addProperty("TestKey", key);
            reply.add("Tests", tests);
            json(req, 200, reply);
        } else {
            status(req, 404);
        }
    }

    /** Events the analytics calls received, for tests. */
    public static List<JsonObject> analyticsEvents() {
        StubServer server = running;
        if (server == null) {
            return Collections.emptyList();
        }
        synchronized (server.library) {
            return new ArrayList<>(server.library.analyticsEvents);
        }
    }

    // ----- news feed, encyclopedia look-up, short links, store pages -----

    private void rss(Req req) throws IOException {
        List<Catalogue.Book> books = new ArrayList<>(catalogue.all());
        books.sort(Comparator.comparing((Catalogue.Book b) -> b.date == null ? "" : b.date).reversed());
        int max = req.intQuery("max-results", 25);
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">");
        feed.append("<id>").append(base).append("/rss</id><title>New in the store</title><updated>")
                .append(Library.date(System.currentTimeMillis())).append("</updated>");
        for (Catalogue.Book book : books.subList(0, Math.min(max, books.size()))) {
            String when = book.date != null && book.date.length() >= 10 ? book.date.substring(0, 10) + "T00:00:00.000Z"
                    : Library.date(book.file.lastModified());
            feed.append("<entry><id>").append(base).append("/store/book/").append(book.id).append("</id>")
                    .append("<published>").append(when).append("</published><updated>").append(when).append("</updated>")
                    .append("<title>").append(esc(book.title)).append("</title>")
                    .append("<content type=\"html\">").append(esc("<p>" + esc(book.description) + "</p>")).append("</content>")
                    .append("<link rel=\"alternate\" type=\"text/html\" href=\"").append(base).append("/store/book/").append(book.id).append("\"/>")
                    .append("<author><name>").append(esc(book.authorLine())).append("</name></author></entry>");
        }
        text(req, 200, "application/atom+xml", feed.append("</feed>").toString());
    }

    private void wikipedia(Req req) throws IOException {
        // MediaWiki's api.php reads titles as a '|'-separated list and matches only the first
        // letter regardless of case. It puts into each page only what prop and inprop ask for.
        // Here the whole titles value is one title, compared ignoring case, and it may match a
        // book's author as well. The action, prop and format parameters are ignored, and a found
        // page always carries its full URL and one revision's content.
        String title = String.valueOf(req.query.get("titles"));
        Catalogue.Book found = null;
        for (Catalogue.Book book : catalogue.all()) {
            if (book.title.equalsIgnoreCase(title) || book.authors.stream().anyMatch(a -> a.equalsIgnoreCase(title))) {
                found = book;
            }
        }
        JsonObject page = new JsonObject();
        page.addProperty("title", found == null ? title : found.title.equalsIgnoreCase(title) ? found.title : title);
        JsonObject pages = new JsonObject();
        if (found == null) {
            page.addProperty("missing", "");
            pages.add("-1", page);
        } else {
            page.addProperty("pageid", Math.abs(found.id.hashCode()));
            page.addProperty("fullurl", base + "/store/book/" + found.id);
            JsonObject revision = new JsonObject();
            revision.addProperty("*", "<p><b>" + esc(found.title) + "</b> by " + esc(found.authorLine()) + ". " + esc(found.description) + "</p>");
            JsonArray revisions = new JsonArray();
            revisions.add(revision);
            page.add("revisions", revisions);
            pages.add(String.valueOf(Math.abs(found.id.hashCode())), page);
        }
        JsonObject query = new JsonObject();
        query.add("pages", pages);
        JsonObject reply = new JsonObject();
        reply.add("query", query);
        json(req, 200, reply);
    }

    private void shorten(Req req) throws IOException {
        String longUrl = req.query.get("longUrl");
        if (longUrl == null || !longUrl.matches("(?i)https?://.+")) {
            status(req, 400);
            return;
        }
        String code = null;
        synchronized (library) {
            for (Map.Entry<String, String> link : library.shortLinks.entrySet()) {
                if (link.getValue().equals(longUrl)) {
                    code = link.getKey();
                }
            }
            if (code == null) {
                code = Integer.toString(++shortCount, 36);
                library.shortLinks.put(code, longUrl);
            }
        }
        text(req, 200, "text/plain", base + "/s/" + code + "\n");
    }

    /** The store's web pages: a book's page, else the catalogue (matching a search if given). */
    private void storePage(Req req) throws IOException {
        Catalogue.Book book = null;
        if (req.seg.length == 3 && "book".equals(req.seg[1])) {
            // The app fills the detail page's {slug}; an id is taken too.
            for (Catalogue.Book item : catalogue.all()) {
                if (item.id.equals(req.seg[2]) || slug(item).equals(req.seg[2])) {
                    book = item;
                }
            }
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Store</title></head><body>");
        if (book != null) {
            html.append("<h1>").append(esc(book.title)).append("</h1><p>").append(esc(book.authorLine())).append("</p><p>")
                    .append(esc(book.description)).append("</p><p>USD ").append(book.price).append("</p>");
        } else {
            List<Catalogue.Book> books = req.query.containsKey("q") ? catalogue.search(req.query.get("q")) : new ArrayList<>(catalogue.all());
            html.append("<ul>");
            for (Catalogue.Book item : books) {
                html.append("<li><a href=\"").append(base).append("/store/book/").append(item.id).append("\">")
                        .append(esc(item.title)).append("</a> ").append(esc(item.authorLine())).append("</li>");
            }
            html.append("</ul>");
        }
        text(req, 200, "text/html", html.append("</body></html>").toString());
    }

    // ----- social API (XML) -----

    private static String child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return node.getTextContent();
            }
        }
        return null;
    }

    private static List<Element> all(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    /** The element's child elements as name to text. */
    private static Map<String, String> fields(Element element) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).getElementsByTagName("*").getLength() == 0) {
                map.put(node.getNodeName(), node.getTextContent());
            }
        }
        return map;
    }

    private static StringBuilder tags(StringBuilder xml, Map<String, String> fields, String... names) {
        for (String name : names) {
            String value = fields.get(name);
            if (value != null) {
                xml.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
            }
        }
        return xml;
    }

    private static long time(String date) {
        if (date == null || date.length() < 19) {
            return 0;
        }
        // The app sends and reads milliseconds ("...T09:02:02.514Z"); they are kept, so a change made in the
        // second of the last sync time still counts as after it.
        String local = date.length() >= 23 && date.charAt(19) == '.' ? date.substring(0, 23) : date.substring(0, 19);
        return java.time.LocalDateTime.parse(local).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
    }

    private void social(Req req, Library.User user) throws Exception {
        Element body = req.xml();
        String path = String.join("/", req.seg).toLowerCase(Locale.ROOT);
        String now = Library.date(System.currentTimeMillis());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        String root = body.getNodeName().replace("Request", "Response");
        xml.append('<').append(root).append('>');
        synchronized (library) {
            if (path.endsWith("authenticationservice/v2.0/authenticate/user")) {
                String facebookId = child(body, "FacebookId");
                if (user.facebookId == null && facebookId != null && !facebookId.isEmpty()) {
                    user.facebookId = facebookId;
                }
                xml.append("<AuthenticationToken>").append(UUID.nameUUIDFromBytes((user.userKey + req.header("Authorization")).getBytes(StandardCharsets.UTF_8)))
                        .append("</AuthenticationToken>");
                if (user.facebookId != null) {
                    xml.append("<FacebookUserId>").append(esc(user.facebookId)).append("</FacebookUserId>");
                }
            } else if (path.endsWith("userservice/v2.0/user/settings")) {
                user.facebookId = child(body, "FacebookId");
                user.displayName = child(body, "DisplayName");
                user.avatar = child(body, "AvatarURI");
            } else if (path.endsWith("social_credentials/add")) {
                user.credentials.add(String.valueOf(child(body, "Provider")));
                if (child(body, "FacebookId") != null) {
                    user.facebookId = child(body, "FacebookId");
                }
            } else if (path.endsWith("social_credentials/delete")) {
                user.credentials.remove(String.valueOf(child(body, "Provider")));
            } else if (path.endsWith("eventservice/events/submit/1.0")) {
                for (Element event : all(body, "Event")) {
                    String key = child(event, "Name") + "\t" + child(event, "ContentType") + "\t" + child(event, "ContentId");
                    long[] stat = user.stats.computeIfAbsent(key, k -> new long[]{0, 0, Long.MAX_VALUE, 0});
                    stat[0] += Long.parseLong(String.valueOf(child(event, "Count")).replace("null", "0"));
                    stat[1] += Long.parseLong(String.valueOf(child(event, "TimeElapsed")).replace("null", "0"));
                    stat[2] = Math.min(stat[2], time(child(event, "FirstOccurrence")));
                    stat[3] = Math.max(stat[3], time(child(event, "LastOccurrence")));
                }
                for (Element content : all(body, "Content")) {
                    Set<String> days = user.readingDays.computeIfAbsent(child(content, "ContentId") + "\t" + child(content, "ContentType"), k -> new TreeSet<>());
                    all(content, "Date").forEach(date -> days.add(date.getTextContent()));
                }
            } else if (path.endsWith("statservice/stats/count/1.0")) {
                xml.append("<Events>");
                for (Map.Entry<String, long[]> stat : user.stats.entrySet()) {
                    String[] key = stat.getKey().split("\t", -1);
                    long[] v = stat.getValue();
                    xml.append("<Event>");
                    tags(xml, Map.of("Name", key[0], "ContentType", key[1], "ContentId", key[2]), "Name", "ContentType", "ContentId");
                    xml.append("<Count>").append(v[0]).append("</Count><TimeElapsed>").append(v[1]).append("</TimeElapsed><FirstOccurrence>")
                            .append(Library.date(v[2] == Long.MAX_VALUE ? 0 : v[2])).append("</FirstOccurrence><LastOccurrence>")
                            .append(Library.date(v[3])).append("</LastOccurrence></Event>");
                }
                xml.append("</Events>");
            } else if (path.endsWith("statservice/stats/content/1.0")) {
                xml.append("<ReadingDays>");
                for (Map.Entry<String, Set<String>> days : user.readingDays.entrySet()) {
                    String[] key = days.getKey().split("\t", -1);
                    xml.append("<Content>");
                    tags(xml, Map.of("ContentId", key[0], "ContentType", key[1]), "ContentId", "ContentType");
                    days.getValue().forEach(date -> xml.append("<Date>").append(esc(date)).append("</Date>"));
                    xml.append("</Content>");
                }
                xml.append("</ReadingDays>");
            } else if (path.endsWith("achievementservice/user/achievements/add/1.0")) {
                for (Element achievement : all(body, "Achievement")) {
                    Map<String, String> fields = fields(achievement);
                    fields.put("Updated", now);
                    user.achievements.put(fields.get("AchievementId"), fields);
                }
            } else if (path.endsWith("achievementservice/user/achievements/get/1.0")) {
                long after = time(child(body, "ModifiedAfter"));
                xml.append("<LastUpdated>").append(now).append("</LastUpdated><Achievements>");
                for (Map<String, String> achievement : user.achievements.values()) {
                    if (time(achievement.get("Updated")) > after) {
                        tags(xml.append("<Achievement>"), achievement, "AchievementId", "CompleteDescription", "FacebookShareMessage",
                                "FacebookShareTitle", "DateEarned").append("</Achievement>");
                    }
                }
                xml.append("</Achievements>");
            } else if (path.contains("annotationservice/")) {
                annotations(body, user, path, now, xml);
            } else if (path.contains("commentservice/") || path.endsWith("socialreadingservice/v2.0/get")) {
                comments(body, user, path, now, xml);
            } else {
                status(req, 404);
                return;
            }
        }
        xml.append("</").append(root).append('>');
        text(req, 200, "application/xml", xml.toString());
    }

    private static final String[] ANNOTATION_FIELDS = {"AnnotationId", "Version", "VolumeId", "ChapterFileName", "ChapterTitle", "Type",
            "Scope", "Visibility", "StartPath", "StartChar", "EndPath", "EndChar", "SpanContent", "Body", "LastModified", "IsDeleted"};

    private static void annotations(Element body, Library.User user, String path, String now, StringBuilder xml) {
        if (path.endsWith("/create")) {
            Map<String, String> annotation = fields(body);
            annotation.remove("UserId");
            annotation.put("AnnotationId", UUID.randomUUID().toString());
            annotation.put("Version", "1");
            annotation.put("LastModified", now);
            annotation.put("IsDeleted", "false");
            user.annotations.put(annotation.get("AnnotationId"), annotation);
            tags(xml, annotation, "AnnotationId", "Version", "LastModified");
        } else if (path.endsWith("/get")) {
            long after = time(child(body, "ModifiedAfter"));
            long before = child(body, "ModifiedBefore") == null ? Long.MAX_VALUE : time(child(body, "ModifiedBefore"));
            xml.append("<SyncTime>").append(now).append("</SyncTime><Annotations>");
            for (Map<String, String> annotation : user.annotations.values()) {
                long modified = time(annotation.get("LastModified"));
                boolean match = modified > after && modified <= before;
                for (String filter : new String[]{"Type", "Scope", "Visibility"}) {
                    match &= child(body, filter) == null || child(body, filter).equals(annotation.get(filter));
                }
                if (match) {
                    tags(xml.append("<Annotation>"), annotation, ANNOTATION_FIELDS).append("</Annotation>");
                }
            }
            xml.append("</Annotations>");
        } else {
            Map<String, String> annotation = user.annotations.get(String.valueOf(child(body, "AnnotationId")));
            if (annotation == null) {
                xml.append("<Error><ErrorCode>404</ErrorCode><Message>No such annotation</Message></Error>");
            } else if (!annotation.get("Version").equals(child(body, "Version"))) {
                tags(xml.append("<Conflict>"), annotation, ANNOTATION_FIELDS).append("</Conflict>");
            } else {
                if (path.endsWith("/delete")) {
                    annotation.put("IsDeleted", "true");
                } else {
                    annotation.put("SpanContent", child(body, "SpanContent"));
                    annotation.put("Body", child(body, "Body"));
                }
                annotation.put("Version", String.valueOf(Integer.parseInt(annotation.get("Version")) + 1));
                annotation.put("LastModified", now);
                tags(xml, annotation, "AnnotationId", "Version", "LastModified");
            }
        }
    }

    private void comments(Element body, Library.User user, String path, String now, StringBuilder xml) {
        Map<String, Map<String, String>> comments = library.comments;
        if (path.endsWith("/create")) {
            xml.append("<Comments>");
            for (Element element : all(body, "Comment")) {
                Map<String, String> comment = fields(element);
                comment.put("UserId", user.userId);
                comment.put("CommentId", UUID.randomUUID().toString());
                Map<String, String> parent = comment.get("ParentId") == null ? null : comments.get(comment.get("ParentId"));
                comment.put("ThreadId", parent != null ? parent.get("ThreadId") : comment.get("CommentId"));
                comment.putIfAbsent("Created", now);
                comment.put("LastModified", now);
                comment.put("Version", "1");
                comment.put("InitialVersion", "1");
                comment.put("IsDeleted", "false");
                comments.put(comment.get("CommentId"), comment);
                tags(xml.append("<Comment>"), comment, "LocalId", "CommentId", "ThreadId", "Created", "Version", "InitialVersion").append("</Comment>");
            }
            xml.append("</Comments>");
        } else if (path.endsWith("/delete")) {
            Map<String, String> comment = comments.get(String.valueOf(child(body, "CommentId")));
            if (comment == null || !user.userId.equals(comment.get("UserId"))) {
                xml.append("<Error><ErrorCode>404</ErrorCode><Message>No such comment of this user</Message></Error>");
            } else {
                comment.put("IsDeleted", "true");
                comment.put("LastModified", now);
                comment.put("Version", String.valueOf(Integer.parseInt(comment.get("Version")) + 1));
                tags(xml, comment, "CommentId", "Version");
            }
        } else if (path.endsWith("/like_dislike")) {
            String id = String.valueOf(child(body, "CommentId"));
            if (!comments.containsKey(id)) {
                xml.append("<Error><ErrorCode>404</ErrorCode><Message>No such comment</Message></Error>");
            } else {
                user.opinions.put(id, Integer.parseInt(String.valueOf(child(body, "UserOpinion")).replace("null", "0")));
                int[] counts = opinions(id);
                xml.append("<CommentId>").append(esc(id)).append("</CommentId><Likes>").append(counts[0]).append("</Likes><Dislikes>")
                        .append(counts[1]).append("</Dislikes>");
            }
        } else if (path.endsWith("/get_thread_comments")) {
            xml.append("<Chapters>");
            for (Element thread : all(body, "Thread")) {
                Map<String, String> top = comments.get(String.valueOf(child(thread, "ThreadId")));
                if (top != null) {
                    long after = time(child(thread, "CreatedAfter"));
                    long before = child(thread, "CreatedBefore") == null ? Long.MAX_VALUE : time(child(thread, "CreatedBefore"));
                    int max = Integer.parseInt(String.valueOf(child(thread, "MaxComments")).replace("null", "100"));
                    xml.append("<Chapter>");
                    tags(xml, top, "VolumeId", "ChapterFileName").append("<Comments>");
                    commentXml(xml, top, user, max, after, before);
                    xml.append("</Comments></Chapter>");
                }
            }
            xml.append("</Chapters>");
        } else {
            socialReading(body, user, xml);
        }
    }

    private int[] opinions(String commentId) {
        int[] counts = new int[2];
        for (Library.User user : library.usersByKey.values()) {
            Integer opinion = user.opinions.get(commentId);
            if (opinion != null && opinion != 0) {
                counts[opinion > 0 ? 0 : 1]++;
            }
        }
        return counts;
    }

    private void commentXml(StringBuilder xml, Map<String, String> comment, Library.User viewer, int maxReplies, long after, long before) {
        xml.append("<Comment>");
        tags(xml, comment, "CommentId", "ThreadId", "ParentId", "VolumeId", "ChapterFileName", "StartPercentage", "EndPercentage",
                "StartPath", "StartChar", "EndPath", "EndChar", "CommentScope", "SpanContent", "IsSpoiler", "IsAnonymous", "Body",
                "Created", "LastModified", "IsDeleted", "Version", "InitialVersion");
        Library.User author = null;
        for (Library.User user : library.usersByKey.values()) {
            if (user.userId.equals(comment.get("UserId"))) {
                author = user;
            }
        }
        xml.append("<Author><UserId>").append(esc(comment.get("UserId"))).append("</UserId><DisplayName>")
                .append(esc(author == null || author.displayName == null ? "Reader" : author.displayName)).append("</DisplayName>");
        if (author != null && author.avatar != null) {
            xml.append("<AvatarURI>").append(esc(author.avatar)).append("</AvatarURI>");
        }
        int[] counts = opinions(comment.get("CommentId"));
        Integer own = viewer.opinions.get(comment.get("CommentId"));
        xml.append("</Author><Popularity><Likes>").append(counts[0]).append("</Likes><Dislikes>").append(counts[1])
                .append("</Dislikes></Popularity><UserOpinion>").append(own == null || own == 0 ? "None" : own > 0 ? "Like" : "Dislike")
                .append("</UserOpinion>");
        if (comment.get("ParentId") == null) {
            List<Map<String, String>> replies = new ArrayList<>();
            for (Map<String, String> reply : library.comments.values()) {
                long created = time(reply.get("Created"));
                if (reply.get("ParentId") != null && comment.get("CommentId").equals(reply.get("ThreadId")) && created > after && created <= before) {
                    replies.add(reply);
                }
            }
            xml.append("<NumAdditionalReplies>").append(Math.max(0, replies.size() - maxReplies)).append("</NumAdditionalReplies><Replies>");
            for (Map<String, String> reply : replies.subList(0, Math.min(maxReplies, replies.size()))) {
                commentXml(xml, reply, viewer, 0, 0, Long.MAX_VALUE);
            }
            xml.append("</Replies>");
        }
        xml.append("</Comment>");
    }

    private void socialReading(Element body, Library.User user, StringBuilder xml) {
        boolean wantComments = "true".equalsIgnoreCase(child(body, "RequestComments"));
        boolean wantPulse = "true".equalsIgnoreCase(child(body, "RequestPulse"));
        int maxThreads = Integer.parseInt(String.valueOf(child(body, "MaxThreads")).replace("null", "20"));
        int maxReplies = Integer.parseInt(String.valueOf(child(body, "MaxRepliesPerThread")).replace("null", "3"));
        Set<String> volumes = new LinkedHashSet<>();
        xml.append("<Chapters>");
        for (Element chapter : all(body, "Chapter")) {
            String volume = child(chapter, "VolumeId");
            String file = child(chapter, "ChapterFileName");
            volumes.add(volume);
            long after = time(child(chapter, "ModifiedAfter"));
            List<Map<String, String>> threads = new ArrayList<>();
            int count = 0;
            for (Map<String, String> comment : library.comments.values()) {
                if (String.valueOf(volume).equals(comment.get("VolumeId")) && String.valueOf(file).equals(comment.get("ChapterFileName"))) {
                    count += "true".equals(comment.get("IsDeleted")) ? 0 : 1;
                    if (comment.get("ParentId") == null && time(comment.get("LastModified")) > after) {
                        threads.add(comment);
                    }
                }
            }
            xml.append("<Chapter>");
            tags(xml, Map.of("VolumeId", String.valueOf(volume), "ChapterFileName", String.valueOf(file)), "VolumeId", "ChapterFileName");
            if (wantPulse) {
                // The chapter's pulse: how many live comments it holds.
                xml.append("<PulseData><Pulse>").append(count).append("</Pulse></PulseData>");
            }
            if (wantComments) {
                xml.append("<Comments>");
                for (Map<String, String> thread : threads.subList(0, Math.min(maxThreads, threads.size()))) {
                    commentXml(xml, thread, user, maxReplies, 0, Long.MAX_VALUE);
                }
                xml.append("</Comments>");
            }
            xml.append("</Chapter>");
        }
        xml.append("</Chapters>");
        for (String volume : volumes) {
            List<Library.User> readers = new ArrayList<>();
            int timesRead = 0;
            for (Library.User other : library.usersByKey.values()) {
                if (!other.anonymous && library.liveEnt(other, volume) != null) {
                    readers.add(other);
                }
                // a reader who finished the book: the app sent a completed-book count for it
                for (Map.Entry<String, long[]> stat : other.stats.entrySet()) {
                    if (stat.getKey().startsWith("STAT_TYPE_BOOK_COMPLETED\t") && stat.getKey().endsWith("\t" + volume) && stat.getValue()[0] > 0) {
                        timesRead++;
                        break;
                    }
                }
            }
            int likes = 0;
            int dislikes = 0;
            int numComments = 0;
            for (Map<String, String> comment : library.comments.values()) {
                if (volume != null && volume.equals(comment.get("VolumeId")) && !"true".equals(comment.get("IsDeleted"))) {
                    int[] counts = opinions(comment.get("CommentId"));
                    likes += counts[0];
                    dislikes += counts[1];
                    numComments++;
                }
            }
            if ("true".equalsIgnoreCase(child(body, "RequestBookStats"))) {
                xml.append("<SocialBookStatsResponse><VolumeId>").append(esc(volume)).append("</VolumeId><TimesRead>").append(timesRead)
                        .append("</TimesRead><Likes>").append(likes).append("</Likes><Dislikes>").append(dislikes).append("</Dislikes><NumComments>")
                        .append(numComments).append("</NumComments><TotalReadingUsers>").append(readers.size()).append("</TotalReadingUsers></SocialBookStatsResponse>");
            }
            if ("true".equalsIgnoreCase(child(body, "RequestWhosReading"))) {
                xml.append("<WhosReadingResponse><VolumeId>").append(esc(volume)).append("</VolumeId>");
                for (Library.User reader : readers) {
                    xml.append("<UserId>").append(esc(reader.userId)).append("</UserId><DisplayName>")
                            .append(esc(reader.displayName == null ? "Reader" : reader.displayName)).append("</DisplayName>");
                }
                xml.append("<TotalReadingUsers>").append(readers.size()).append("</TotalReadingUsers></WhosReadingResponse>");
            }
        }
    }
}
