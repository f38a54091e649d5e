package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stand-in server's replies that sign-in, library sync, download and quick buy rest on. */
public class StubServerTest {

    private StubServer server;
    private String auth;
    private int code;
    private String syncToken;
    private String location;

    @Before
    public void start() throws IOException {
        server = StubServer.start(new File("stubs/books"), 0);
    }

    @After
    public void stop() {
        StubServer.stop();
    }

    private JsonElement call(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.base + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (auth != null) {
            connection.setRequestProperty("Authorization", auth);
        }
        if (syncToken != null) {
            connection.setRequestProperty("x-kobo-synctoken", syncToken);
        }
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        code = connection.getResponseCode();
        location = connection.getHeaderField("Location");
        String token = connection.getHeaderField("x-kobo-synctoken");
        syncToken = token != null ? token : syncToken;
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() || !(text.startsWith("{") || text.startsWith("[")) ? null : JsonParser.parseString(text);
    }

    @Test
    public void signInSyncDownloadAndQuickBuy() throws IOException {
        assertEquals(null, call("GET", "/v1/library/sync", null));
        assertEquals(401, code);

        JsonObject exchange = call("POST", "/v1/auth/exchange", "{\"Token\":\"t1\",\"Provider\":\"Google\"}").getAsJsonObject();
        JsonObject device = call("POST", "/v1/auth/device", "{\"UserKey\":\"" + exchange.get("UserKey").getAsString() + "\"}").getAsJsonObject();
        auth = "Bearer " + device.get("AccessToken").getAsString();
        assertTrue(call("GET", "/v1/initialization", null).getAsJsonObject().getAsJsonObject("Resources")
                .get("book_detail_page").getAsString().endsWith("/store/book/{slug}"));

        JsonElement first = call("GET", "/v1/library/sync", null);
        assertEquals(2, first.getAsJsonArray().size());
        JsonObject added = first.getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("NewEntitlement");
        String bookId = added.getAsJsonObject("BookEntitlement").get("RevisionId").getAsString();
        assertTrue(call("GET", "/v1/library/sync", null).getAsJsonArray().isEmpty());

        String url = added.getAsJsonObject("BookMetadata").getAsJsonArray("DownloadUrls").get(0).getAsJsonObject().get("Url").getAsString();
        call("GET", url.substring(server.base.length()), null);
        assertEquals(302, code);
        call("GET", location.substring(server.base.length()), null);
        assertEquals(200, code);

        assertEquals(204, status("DELETE", "/v1/library/" + bookId));
        JsonObject deleted = call("GET", "/v1/library/sync", null).getAsJsonArray().get(0).getAsJsonObject();
        assertTrue(deleted.has("DeletedEntitlement"));

        JsonObject search = call("GET", "/v1/products?q=Rivers", null).getAsJsonObject();
        String paid = search.getAsJsonArray("Items").get(0).getAsJsonObject().getAsJsonObject("Book").get("Id").getAsString();
        JsonObject created = call("POST", "/v1/store/quickbuy/purchase?ProductId=" + paid, "").getAsJsonObject();
        assertEquals("PurchaseCreated", created.get("PurchaseStatus").getAsString());
        JsonObject checkout = call("POST", "/v1/store/quickbuy/" + created.get("PurchaseId").getAsString() + "/checkout", "").getAsJsonObject();
        assertEquals("PurchaseFailed", checkout.get("PurchaseStatus").getAsString());
        assertFalse(call("GET", "/v1/library/sync", null).getAsJsonArray().toString().contains(paid));
    }

    private int status(String method, String path) throws IOException {
        call(method, path, null);
        return code;
    }
}
