/*
 * Exercises the OneStore client against the local stub server, which the StandInServer rule starts
 * on port 8089 before each test and stops after it. Each test first signs in with its own token
 * through FreshApp. It then drives calls through the OneStore singleton and checks the parsed
 * answers, which come from the stub files under stubs/books. The last test stops the server
 * partway through, so the calls after that point run with no server and must return their empty or
 * failing results.
 */
package com.mirivio.android.providers.api.onestore;

import com.mirivio.android.content.Content;
import com.mirivio.android.content.Review;
import com.mirivio.android.providers.FreshApp;
import com.mirivio.android.providers.StandInServer;
import com.mirivio.android.providers.api.onestore.responses.QuickBuyResponse;
import com.mirivio.android.providers.api.onestore.responses.changes.tag.Tag;
import com.mirivio.android.reviews.ReviewsList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OneStoreTest {

    @Rule
    public final StandInServer server = new StandInServer();

    /** Signed in through the stand-in: search finds a title and not a missing one, a review posts and lists, a quick buy stays unpaid. */
    @Test
    public void storeCallsAgainstTheServer() throws Exception {
        OneStore store = OneStore.getInstance();
        FreshApp.signIn("token-s");
        InitializationManager.getInstance().fetchInitializationResources(true);
        assertTrue(InitializationManager.getInstance().getBookDetailsUrl().startsWith("http://127.0.0.1:8089/"));

        Content found = store.search("Rivers", 10, 0).getItems().get(0);
        assertEquals("Seven Small Rivers", found.getTitle());
        // A query with no match gives an empty item list, not null. Null is what a failed call
        // gives, as the last test shows.
        assertTrue(store.search("Zebra", 10, 0).getItems().isEmpty());
        assertEquals("Seven Small Rivers", store.getBook(found.getId(), null).getTitle());
        assertEquals(Collections.singletonList("The Lighthouse Keeper's Almanac"), store.getAutoCompleteSuggestions("Light", 5));

        assertNotNull(store.postReview(new Review("Lovely", "A calm read", found.getId(), "Ann", 5)));
        // The review's id is taken from this list, not from postReview's result, which is only
        // checked for being non-null. That id is what deleteReview needs below.
        ReviewsList reviews = store.getVolumeReviews(found.getId(), 10, null, null);
        assertEquals("Lovely", reviews.getReviews().get(0).getHeader());
        assertTrue(store.setRating(found.getId(), 4));
        assertTrue(store.deleteReview(reviews.getReviews().get(0).getId()));
        assertTrue(store.getVolumeReviews(found.getId(), 10, null, null).getReviews().isEmpty());

        // A quick buy takes two calls. The purchase id from the create step is what the complete
        // step takes, and the stub answers the completion with PURCHASE_FAILED.
        QuickBuyResponse created = store.createQuickBuyPurchase(found.getId());
        assertEquals(QuickBuyResponse.PurchaseStatus.PURCHASE_CREATED, created.getPurchaseStatus());
        QuickBuyResponse completed = store.completeQuickBuyPurchase(created.getPurchaseId());
        assertEquals(QuickBuyResponse.PurchaseStatus.PURCHASE_FAILED, completed.getPurchaseStatus());
    }

    /** A rejected token is replaced through the authenticator, and the call goes through with the new one. */
    @Test
    public void expiredTokenIsRenewedByTheAuthenticator() throws Exception {
        OneStore store = OneStore.getInstance();
        FreshApp.signIn("token-r");
        assertNotNull(store.getUserProfile());
        String before = store.getAuthHeaderValue();
        // The stub server is started again while the test runs, and the user signs in again with
        // the same token. The second profile call must still succeed, and the auth header value
        // must differ from the one saved before it.
        StubServer.start(new File("stubs/books"), 8089);
        FreshApp.signIn("token-r");
        assertNotNull(store.getUserProfile());
        assertNotEquals(before, store.getAuthHeaderValue());
    }

    /** Tags go up by name, come back as an id, and unknown ones are refused; with no server the calls give their empty answers. */
    @Test
    public void tagsAndErrorAnswers() throws Exception {
        OneStore store = OneStore.getInstance();
        FreshApp.signIn("token-t");
        Tag tag = new Tag();
        tag.mName = "Holiday";
        tag.mItems = Collections.emptySet();
        // The tag goes up by name, and the id the server returns is what the rename and delete
        // calls take.
        String id = store.addNewTag(tag);
        assertNotNull(id);
        assertTrue(store.renameTag(id, "Summer"));
        assertTrue(store.deleteTag(id));
        // Deleting an id that is already gone returns false rather than throwing.
        assertFalse(store.deleteTag(id));

        // From here no server answers, and each of the four calls below gives its failure value:
        // null from search and getLibrarySync, an empty list from suggestions, and false from
        // setRating.
        StubServer.stop();
        assertNull(store.search("Rivers", 10, 0));
        assertTrue(store.getAutoCompleteSuggestions("Light", 5).isEmpty());
        assertNull(store.getLibrarySync(null));
        assertFalse(store.setRating("x", 3));
    }
}
