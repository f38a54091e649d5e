package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stands in for the store's account side: users and their sign-in tokens, each user's library
 * (entitlements, reading states, tags) with the change numbers that library sync pages through,
 * the reviews and ratings of every user, and what the social and analytics calls store.
 */
final class Library {

    static final int SYNC_PAGE_SIZE = 50;

    static final class User {
        final String userId;
        final String userKey;
        final boolean anonymous;
        final String downloadKey = UUID.randomUUID().toString();
        final Map<String, Ent> ents = new LinkedHashMap<>();
        final Map<String, Tag> tags = new LinkedHashMap<>();
        final Map<String, Integer> ratings = new LinkedHashMap<>();
        final Map<String, String> sentiments = new LinkedHashMap<>();
        final Map<String, String> feedback = new LinkedHashMap<>();
        final Map<String, String> purchases = new LinkedHashMap<>();
        long seq;
        // what the social calls keep
        String facebookId;
        String displayName;
        String avatar;
        final Set<String> credentials = new LinkedHashSet<>();
        final Map<String, long[]> stats = new LinkedHashMap<>();
        final Map<String, Set<String>> readingDays = new LinkedHashMap<>();
        final Map<String, Map<String, String>> achievements = new LinkedHashMap<>();
        final Map<String, Map<String, String>> annotations = new LinkedHashMap<>();
        final Map<String, Integer> opinions = new LinkedHashMap<>();

        User(String userId, String userKey, boolean anonymous) {
            this.userId = userId;
            this.userKey = userKey;
            this.anonymous = anonymous;
        }
    }

    /** One entitlement; the numbers say at which change it was added, changed, deleted. */
    static final class Ent {
        String productId;
        String origin;
        String access;
        long created;
        long modified;
        long newSeq;
        long changeSeq;
        long deleteSeq;
        long stateSeq;
        JsonObject state;
    }

    static final class Tag {
        String id;
        String name;
        String type;
        final Set<String> items = new LinkedHashSet<>();
        long created;
        long modified;
        long newSeq;
        long changeSeq;
        long deleteSeq;
    }

    static final class Review {
        String id;
        String productId;
        String userKey;
        String title;
        String body;
        String author;
        int rating;
        String created;
        long time;
    }

    static final class Session {
        final User user;
        final String accessToken = UUID.randomUUID().toString().replace("-", "");
        final String refreshToken = UUID.randomUUID().toString().replace("-", "");

        Session(User user) {
            this.user = user;
        }
    }

    static final class SyncPage {
        JsonArray items = new JsonArray();
        String token;
        boolean more;
    }

    final Map<String, User> usersByKey = new ConcurrentHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Session> refreshes = new ConcurrentHashMap<>();
    final Map<String, Review> reviews = new LinkedHashMap<>();
    final List<JsonObject> analyticsEvents = new ArrayList<>();
    final Map<String, String> shortLinks = new LinkedHashMap<>();
    /** Comments of the social API, by comment id, each a map of its XML fields. */
    final Map<String, Map<String, String>> comments = new LinkedHashMap<>();
    private final Catalogue catalogue;

    Library(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    // ----- users and tokens -----

    /** The user a social provider's token stands for; the same token gives the same user. */
    synchronized User userForProvider(String provider, String token) {
        String userId = UUID.nameUUIDFromBytes((provider + ":" + token).getBytes()).toString();
        for (User user : usersByKey.values()) {
            if (user.userId.equals(userId)) {
                return user;
            }
        }
        return newUser(userId, UUID.randomUUID().toString(), false);
    }

    /** The user of a user key; an empty key gives a new anonymous user. */
    synchronized User userForKey(String userKey) {
        if (userKey == null || userKey.isEmpty()) {
            return newUser(UUID.randomUUID().toString(), UUID.randomUUID().toString(), true);
        }
        User user = usersByKey.get(userKey);
        // A key this server has not handed out (the server restarted): the account is made again.
        return user != null ? user : newUser(UUID.nameUUIDFromBytes(userKey.getBytes()).toString(), userKey, false);
    }

    private User newUser(String userId, String userKey, boolean anonymous) {
        User user = new User(userId, userKey, anonymous);
        usersByKey.put(userKey, user);
        if (!anonymous) {
            // A new account starts with the catalogue's free books and its issues.
            for (Catalogue.Book book : catalogue.all()) {
                if (book.isFree()) {
                    addEnt(user, book.id, "Free", "Full");
                }
            }
            for (Catalogue.Book issue : catalogue.issues.values()) {
                addEnt(user, issue.id, "Free", "Full");
            }
        }
        return user;
    }

    Session newSession(User user) {
        Session session = new Session(user);
        sessions.put(session.accessToken, session);
        refreshes.put(session.refreshToken, session);
        return session;
    }

    /** The user of an "Authorization: Bearer token" header, or null. */
    User userForHeader(String header) {
        if (header == null) {
            return null;
        }
        String token = header.startsWith("Bearer ") ? header.substring(7).trim() : header.trim();
        Session session = sessions.get(token);
        return session == null ? null : session.user;
    }

    /** Replaces a session by a new one for the same user; null for an unknown refresh token. */
    Session refresh(String refreshToken) {
        Session old = refreshToken == null ? null : refreshes.remove(refreshToken);
        if (old == null) {
            return null;
        }
        sessions.remove(old.accessToken);
        return newSession(old.user);
    }

    User userForDownloadKey(String key) {
        for (User user : usersByKey.values()) {
            if (user.downloadKey.equals(key)) {
                return user;
            }
        }
        return null;
    }

    // ----- entitlements and reading states -----

    synchronized Ent addEnt(User user, String productId, String origin, String access) {
        Ent ent = user.ents.get(productId);
        long now = System.currentTimeMillis();
        if (ent != null && ent.deleteSeq == 0) {
            if (!ent.access.equals(access) && "Full".equals(access)) {
                ent.access = access;
                ent.origin = origin;
                ent.modified = now;
                ent.changeSeq = ++user.seq;
            }
            return ent;
        }
        ent = new Ent();
        ent.productId = productId;
        ent.origin = origin;
        ent.access = access;
        ent.created = now;
        ent.modified = now;
        ent.newSeq = ++user.seq;
        ent.state = new JsonObject();
        ent.state.addProperty("EntitlementId", productId);
        ent.state.addProperty("Created", date(now));
        ent.state.addProperty("LastModified", date(now));
        ent.state.addProperty("PriorityTimestamp", date(now));
        JsonObject status = new JsonObject();
        status.addProperty("LastModified", date(now));
        status.addProperty("Status", "ReadyToRead");
        status.addProperty("TimesStartedReading", 0);
        ent.state.add("StatusInfo", status);
        user.ents.put(productId, ent);
        return ent;
    }

    synchronized boolean deleteEnt(User user, String entitlementId) {
        Ent ent = user.ents.get(entitlementId);
        if (ent == null || ent.deleteSeq != 0) {
            return false;
        }
        ent.deleteSeq = ++user.seq;
        // The book leaves the user's shelves with it.
        for (Tag tag : user.tags.values()) {
            if (tag.deleteSeq == 0 && tag.items.remove(entitlementId)) {
                tag.modified = System.currentTimeMillis();
                tag.changeSeq = ++user.seq;
            }
        }
        return true;
    }

    Ent liveEnt(User user, String productId) {
        Ent ent = user.ents.get(productId);
        return ent == null || ent.deleteSeq != 0 ? null : ent;
    }

    /** Keeps a sent reading state unless the stored one has a later priority time. */
    synchronized boolean putState(User user, JsonObject state) {
        String id = state.has("EntitlementId") ? state.get("EntitlementId").getAsString() : null;
        Ent ent = liveEnt(user, id);
        if (ent == null) {
            return false;
        }
        String sent = string(state, "PriorityTimestamp");
        String held = string(ent.state, "PriorityTimestamp");
        if (sent == null || held == null || sent.compareTo(held) >= 0) {
            JsonObject copy = state.deepCopy();
            copy.addProperty("LastModified", date(System.currentTimeMillis()));
            if (!copy.has("Created")) {
                copy.add("Created", ent.state.get("Created"));
            }
            ent.state = copy;
            ent.stateSeq = ++user.seq;
        }
        return true;
    }

    static String string(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // ----- tags -----

    synchronized Tag addTag(User user, String name, String type, Iterable<String> items) {
        Tag tag = new Tag();
        tag.id = UUID.randomUUID().toString();
        tag.name = name;
        tag.type = type == null ? "UserTag" : type;
        for (String item : items) {
            tag.items.add(item);
        }
        tag.created = tag.modified = System.currentTimeMillis();
        tag.newSeq = ++user.seq;
        user.tags.put(tag.id, tag);
        return tag;
    }

    Tag liveTag(User user, String tagId) {
        Tag tag = user.tags.get(tagId);
        return tag == null || tag.deleteSeq != 0 ? null : tag;
    }

    synchronized void changeTag(User user, Tag tag) {
        tag.modified = System.currentTimeMillis();
        tag.changeSeq = ++user.seq;
    }

    synchronized void deleteTag(User user, Tag tag) {
        tag.deleteSeq = ++user.seq;
    }

    // ----- library sync -----

    /**
     * One page of the changes after the token's change number: all of the library when there is
     * no token. A continuing token reads "since.offset.upto"; the last page's token is the change
     * number reached, where the next sync starts.
     */
    synchronized SyncPage sync(User user, String token, StubServer server) {
        long since = 0;
        int offset = 0;
        long upto = user.seq;
        if (token != null && !token.isEmpty()) {
            String[] parts = token.split("\\.");
            try {
                since = Long.parseLong(parts[0]);
                if (parts.length == 3) {
                    offset = Integer.parseInt(parts[1]);
                    upto = Long.parseLong(parts[2]);
                }
            } catch (NumberFormatException e) {
                since = 0;
            }
        }
        List<JsonObject> changes = new ArrayList<>();
        for (Ent ent : user.ents.values()) {
            Catalogue.Book book = catalogue.get(ent.productId);
            if (book == null) {
                continue;
            }
            String kind = book.issue ? "MagazineIssue" : "Book";
            if (ent.deleteSeq != 0 && ent.deleteSeq <= upto) {
                if (ent.deleteSeq > since && ent.newSeq <= since) {
                    JsonObject deleted = new JsonObject();
                    deleted.addProperty("EntitlementId", ent.productId);
                    changes.add(wrap("DeletedEntitlement", deleted));
                }
            } else if (ent.newSeq > since && ent.newSeq <= upto) {
                JsonObject added = new JsonObject();
                added.add(kind + "Entitlement", entitlementJson(ent));
                added.add(kind + "Metadata", server.metadataJson(book, user));
                added.add("ReadingState", ent.state);
                changes.add(wrap("NewEntitlement", added));
            } else if (ent.newSeq <= since) {
                if (ent.changeSeq > since && ent.changeSeq <= upto) {
                    JsonObject changed = new JsonObject();
                    changed.add(kind + "Entitlement", entitlementJson(ent));
                    changes.add(wrap("ChangedEntitlement", changed));
                }
                if (ent.stateSeq > since && ent.stateSeq <= upto) {
                    JsonObject changed = new JsonObject();
                    changed.add("ReadingState", ent.state);
                    changes.add(wrap("ChangedReadingState", changed));
                }
            }
        }
        for (Tag tag : user.tags.values()) {
            JsonObject holder = new JsonObject();
            holder.add("Tag", tagJson(tag));
            if (tag.deleteSeq != 0 && tag.deleteSeq <= upto) {
                if (tag.deleteSeq > since && tag.newSeq <= since) {
                    changes.add(wrap("DeletedTag", holder));
                }
            } else if (tag.newSeq > since && tag.newSeq <= upto) {
                changes.add(wrap("NewTag", holder));
            } else if (tag.newSeq <= since && tag.changeSeq > since && tag.changeSeq <= upto) {
                changes.add(wrap("ChangedTag", holder));
            }
        }
        SyncPage page = new SyncPage();
        for (int i = offset; i < Math.min(changes.size(), offset + SYNC_PAGE_SIZE); i++) {
            page.items.add(changes.get(i));
        }
        page.more = offset + SYNC_PAGE_SIZE < changes.size();
        page.token = page.more ? since + "." + (offset + SYNC_PAGE_SIZE) + "." + upto : String.valueOf(upto);
        return page;
    }

    private static JsonObject wrap(String key, JsonObject value) {
        JsonObject wrapper = new JsonObject();
        wrapper.add(key, value);
        return wrapper;
    }

    JsonObject entitlementJson(Ent ent) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", ent.productId);
        json.addProperty("RevisionId", ent.productId);
        json.addProperty("CrossRevisionId", ent.productId);
        json.addProperty("IsRemoved", ent.deleteSeq != 0);
        json.addProperty("IsLocked", false);
        json.addProperty("Created", date(ent.created));
        json.addProperty("LastModified", date(ent.modified));
        json.addProperty("Status", "Active");
        json.addProperty("Accessibility", ent.access);
        json.addProperty("OriginCategory", ent.origin);
        JsonObject period = new JsonObject();
        period.addProperty("From", date(ent.created));
        json.add("ActivePeriod", period);
        return json;
    }

    static JsonObject tagJson(Tag tag) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", tag.id);
        json.addProperty("Name", tag.name);
        json.addProperty("Type", tag.type);
        json.addProperty("Created", date(tag.created));
        json.addProperty("LastModified", date(tag.modified));
        JsonArray items = new JsonArray();
        for (String revisionId : tag.items) {
            JsonObject item = new JsonObject();
            item.addProperty("Type", "ProductRevisionTagItem");
            item.addProperty("RevisionId", revisionId);
            items.add(item);
        }
        json.add("Items", items);
        return json;
    }

    // ----- ratings and reviews -----

    /** The users' ratings of a product: {count, sum}. */
    synchronized int[] ratingSummary(String productId) {
        int[] summary = new int[2];
        for (User user : usersByKey.values()) {
            Integer rating = user.ratings.get(productId);
            if (rating != null) {
                summary[0]++;
                summary[1] += rating;
            }
        }
        return summary;
    }

    /** Likes and dislikes of a review: {likes, dislikes}. */
    synchronized int[] sentiments(String reviewId) {
        int[] counts = new int[2];
        for (User user : usersByKey.values()) {
            String sentiment = user.sentiments.get(reviewId);
            if ("LIKE".equalsIgnoreCase(sentiment)) {
                counts[0]++;
            } else if ("DISLIKE".equalsIgnoreCase(sentiment)) {
                counts[1]++;
            }
        }
        return counts;
    }

    /** A user's one review of a product: a second post replaces the first. */
    synchronized Review putReview(User user, String productId, JsonObject request) {
        Review review = null;
        for (Review r : reviews.values()) {
            if (r.productId.equals(productId) && r.userKey.equals(user.userKey)) {
                review = r;
            }
        }
        if (review == null) {
            review = new Review();
            review.id = UUID.randomUUID().toString();
            review.productId = productId;
            review.userKey = user.userKey;
            reviews.put(review.id, review);
        }
        review.title = string(request, "Title");
        review.body = string(request, "Body");
        review.author = string(request, "AuthorDisplayName");
        review.rating = request.has("Rating") ? request.get("Rating").getAsInt() : 0;
        review.time = System.currentTimeMillis();
        review.created = string(request, "CreationDate");
        if (review.created == null) {
            review.created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ", Locale.ENGLISH).format(new Date(review.time));
        }
        if (review.rating >= 1 && review.rating <= 5) {
            user.ratings.put(productId, review.rating);
        }
        return review;
    }
}
