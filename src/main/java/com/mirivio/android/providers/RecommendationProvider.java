/*
 * Fetches personalized and subscription recommendations from the store service, mirrors them into
 * the local content database, and returns them sorted and deduplicated. syncRecommendations drives
 * the pull: each request returns a wrapper with a success flag. Only a successful reply causes
 * local entries missing from it to be deleted and the rest to be saved with their image downloads
 * queued, before change listeners are notified. Reads from the database pass through
 * filterDuplicatesAndSort, which puts user picks before content picks and favours those tied to
 * the most recently read book. Removal, notification checks and taste-profile picks use the same
 * database helper.
 */
package com.mirivio.android.providers;

import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.content.RecommendationType;
import com.mirivio.android.content.User;
import com.mirivio.android.providers.api.onestore.OneStore;
import com.mirivio.android.providers.api.onestore.responses.ApiResponseWrapper;
import com.mirivio.android.providers.api.onestore.responses.PagedCollection;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.providers.subscriptions.SubscriptionProvider;
import com.mirivio.android.recommendations.RecommendationNotifier;
import com.mirivio.android.tasteprofile.FeedbackType;
import com.mirivio.android.util.Helper;
import com.mirivio.android.util.ImageDownloadTask;
import com.mirivio.android.util.ImageDownloader;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.functions.Func0;

/**
 * Connects with the Kobo API server for all recommendation related tasks.
 */
public class RecommendationProvider {
	/**
	 * Lazily created shared instance; see getInstance.
	 */
	private static RecommendationProvider instance;

    /**
     * Built from the package name when the class is first loaded, so the application context must
     * already exist by then; deleteAllRecommendations broadcasts this action.
     */
    public static final String RECOMMENDATIONS_WIDGET_UPDATE_ACTION = Application.getContext().getPackageName() + ".RECOMMENDATIONS_WIDGET_UPDATE";

	private ContentDbProvider database;
	private RecommendationProvider() {
        database = new ContentDbProvider(Application.getContext());
	}

	/**
	 * Synchronized so only one instance is ever created, even under concurrent first calls.
	 */
	public static synchronized RecommendationProvider getInstance() {
		if(instance == null) {
			instance = new RecommendationProvider();
		}
		return instance;
	}

    /**
     * Only the first page, offset 0, is requested. Being offline or signed out, or getting a null
     * reply, yields an empty list marked unsuccessful, which tells handleRecommendationRequest to
     * leave local data alone.
     */
    private ApiResponseWrapper<List<Recommendation>> makeUserRecommendationsRequest(int maxResults) {
        List<Recommendation> recommendations = Collections.emptyList();
        boolean isSuccessful = false;
        if (SaxLiveContentProvider.getInstance().isOnlineAndAuthenticated()) {
            PagedCollection<Recommendation> response = OneStore.getInstance().getUserRecommendations(maxResults, 0);
            if (response != null) {
                isSuccessful = true;
                recommendations = response.getItems();
            }
        }
        return new ApiResponseWrapper<>(recommendations, isSuccessful);
    }

    /**
     * Same rules as the user request; an empty but successful reply still counts as success and
     * leads to every local subscription entry being deleted as stale.
     */
    private ApiResponseWrapper<List<Recommendation>> makeSubscriptionRecommendationsRequest(int maxResults) {
        List<Recommendation> recommendations = Collections.emptyList();
        boolean isSuccessful = false;
        if (SaxLiveContentProvider.getInstance().isOnlineAndAuthenticated()) {
            PagedCollection<Recommendation> response = OneStore.getInstance().getSubscriptionRecommendations(maxResults, 0);
            if (response != null) {
                isSuccessful = true;
                recommendations = response.getItems();
            }
        }
        return new ApiResponseWrapper<>(recommendations, isSuccessful);

    }

    private void makeRecommendationFeedbackRequest(User user, Recommendation rec, FeedbackType feedbackType) {
        // Don't bother if the user isn't signed in.
        if (user != null) {
            OneStore.getInstance().sendRecommendationsFeedback(rec.getId(), feedbackType);
        }
    }

    /**
     * Passes through whatever id list the database returns; saveRecommendationsFromSync turns a
     * null result into an empty list.
     */
    private List<String> saveRecommendations(Iterable<Recommendation> recommendations) {
        return database.saveRecommendations(recommendations);
    }


    /**
     * Returns the current set of personalized recommendations in our local db.
     *
     * @return a list of user recommendations from our local db
     */
    public List<Recommendation> getLocalUserRecommendations() {
        // The database list is sorted in place and stripped of repeated ids; a null from the
        // database becomes an empty list, so callers never get null.
        List<Recommendation> recommendations = filterDuplicatesAndSort(database.getLocalUserRecommendations(false));
        recommendations = (recommendations == null ? Collections.<Recommendation>emptyList() : recommendations);
        return recommendations;
    }

    /**
     * Returns the current set of personalized subscription recommendations in our local db.
     *
     * @return a list of subs recommendations from our local db
     */
    public List<Recommendation> getLocalSubscriptionRecommendations() {
        // Same null-to-empty handling as the user list, so callers can iterate without checking.
        List<Recommendation> recommendations = filterDuplicatesAndSort(database.getLocalSubscriptionRecommendations());
        recommendations =  (recommendations == null ? Collections.<Recommendation>emptyList() : recommendations);
        return recommendations;
    }

    /**
     * Returns the top {@param maxSize} user recommendations currently stored locally
     */
    public List<Recommendation> getTopLocalRecommendations(int maxSize) {
        // Keeps the first maxSize entries of the already sorted list, e.g. ten stored with maxSize
        // 4 keeps the top four; a zero or negative maxSize with anything stored gives an empty
        // list.
        List<Recommendation> recommendations = getLocalUserRecommendations();
        if (recommendations.size() > maxSize) {
            List<Recommendation> filteredRecommendations = new ArrayList<>();
            for (Recommendation recommendation : recommendations) {
                if (filteredRecommendations.size() >= maxSize) {
                    break;
                }
                filteredRecommendations.add(recommendation);
            }
            recommendations = filteredRecommendations;
        }
        return recommendations;
    }

    public Recommendation getRecommendation(String contentId) { return database.getRecommendation(contentId); }

    public void removeRecommendation(final String contentId, final int messageResourceId) {
        // The database delete and the change notice run in the task's doTask; the toast is shown
        // from onPostExecute afterwards, and a messageResourceId of 0 skips it.
        new StatelessAsyncTask() {
            @Override
            protected void doTask() {
                database.removeRecommendation(contentId);
                BookDataContentChangedNotifier.notifyRecommendationRemoved(Application.getContext(), contentId);
            }

            @Override
            protected void onPostExecute() {
                if (messageResourceId != 0) {
                    Toast notice = Toast.makeText(Application.getContext(), messageResourceId, Toast.LENGTH_LONG);
                    notice.setGravity(Gravity.CENTER, 0, 0);
                    notice.show();
                }
            }
        }.submit();
    }

    /**
     * Pulls the latest user and subscription recommendations from the web and saves them locally.
     */
    public synchronized void syncRecommendations(boolean shouldResetSyncTime) {
        // When IS_JAPAN_APP is set, nothing is fetched and local recommendations stay as they are.
        if (Application.IS_JAPAN_APP) {
            return;
        }
        try {
            // Up to 48 per list. Subscription recommendations are fetched only for subscribed
            // users, and the |= leaves the flag true if either list changed. The method is
            // synchronized, so overlapping syncs run one after another.
            ApiResponseWrapper<List<Recommendation>> response = makeUserRecommendationsRequest(48);
            boolean recommendationsChanged = handleRecommendationRequest(database::getUserRecommendationIds, response);
            if (SubscriptionProvider.getInstance().isUserSubscribed()) {
                response = makeSubscriptionRecommendationsRequest(48);
                recommendationsChanged |= handleRecommendationRequest(database::getSubsRecommendationIds, response);
            }
            // Reached only when nothing above threw; both flags are handed to listeners.
            BookDataContentChangedNotifier.notifyRecommendationsChanged(Application.getContext(), recommendationsChanged, shouldResetSyncTime);
        } catch (Exception e) {
            // Any failure, from the network or the database, is logged and swallowed, so no change
            // notice goes out for that sync.
            Log.e("GetRecommendationsTask", "problem getting recommendations", e);
        }
    }

    /**
     * Returns true for any successful reply, even one identical to what was stored, and false on
     * failure without touching local data.
     */
    private boolean handleRecommendationRequest(Func0<List<String>> getLocalRecommendationIds, ApiResponseWrapper<List<Recommendation>> response) {
        boolean recommendationsChanged = false;
        if (response.isSuccessful) {
            List<String> existingRecommendationIds = getLocalRecommendationIds.call();
            // Stale ids are the local ids minus those in the reply: local A, B, C with reply B, D
            // deletes A and C, then B and D are saved. The supplied id list is changed in place,
            // so it must be mutable.
            if (!existingRecommendationIds.isEmpty()) {
                existingRecommendationIds.removeAll(
                        Helper.map(response.data, Recommendation::getId));
                if (!existingRecommendationIds.isEmpty()) {
                    database.deleteRecommendationsByIds(existingRecommendationIds);
                }
            }
            saveRecommendationsFromSync(response.data);
            // Cover images are queued here in addition to the TabOrTOC images queued while saving,
            // so each synced recommendation gets two downloads.
            queueImageDownloads(response.data, ImageType.Cover);
            recommendationsChanged = true;
        }
        return recommendationsChanged;
    }

    /**
     * A null input saves nothing and returns an empty list; otherwise it saves, queues TabOrTOC
     * images, and maps a null database result to an empty list.
     */
    private List<String> saveRecommendationsFromSync(Iterable<Recommendation> recommendations) {
        List<String> recommendationsNeedingBookReviewImages = Collections.emptyList();
        if (recommendations != null) {
            recommendationsNeedingBookReviewImages = saveRecommendations(recommendations);
            queueImageDownloads(recommendations, ImageType.TabOrTOC);
            recommendationsNeedingBookReviewImages =
                    recommendationsNeedingBookReviewImages == null ? Collections.emptyList() : recommendationsNeedingBookReviewImages;
        }
        return recommendationsNeedingBookReviewImages;
    }

    private void queueImageDownloads(Iterable<Recommendation> recommendations, ImageType imageType) {
        if (recommendations != null) {
            // Only cover downloads are flagged as wallpaper defaults; each task carries the
            // recommendation's id along with its image id.
            boolean wallpaperDefault = imageType == ImageType.Cover;
            for (Recommendation recommendation : recommendations) {
                ImageConfig imageConfig = new ImageConfig(recommendation.getImageId(), imageType);
                ImageDownloadTask task = new ImageDownloadTask(imageConfig, false, recommendation.getId(), null, wallpaperDefault);
                ImageDownloader.INSTANCE.getImage(task);
            }
        }
    }

    /**
     * Get the volumeId of the most recently read volume, or null if there is none.
     */
    private String getRecentlyReadVolumeId() {
        String currentRead = null;
        // Stays null when nothing has been read, so the current-read rule in the sort then matches
        // no entry.
        Content volume = SaxLiveContentProvider.getInstance().getMostRecentlyReadContent();
        if (volume != null) {
            currentRead = volume.getId();
        }
        return currentRead;
    }

    /**
     * Clears all accumulated recommendations.
     */
    public void deleteAllRecommendations() {
        // The broadcast is sent after the delete, so anything reacting to it reads the emptied
        // data.
        database.deleteAllRecommendations();
        Intent intent = new Intent(RecommendationProvider.RECOMMENDATIONS_WIDGET_UPDATE_ACTION);
        Application.getContext().sendBroadcast(intent);
    }

    /**
     * Keeps the first entry seen for each id, so after sorting the highest-ranked copy survives.
     * For example, A with server order 2 and A with order 1 sort as order 1 first, and the order-2
     * copy is dropped. The relative order of kept entries is unchanged.
     */
    private List<Recommendation> filterDuplicates(List<Recommendation> sortedRecommendations) {
        List<Recommendation> filtered = new ArrayList<>(sortedRecommendations.size());
        HashSet<String> foundIds = new HashSet<>(); // Keeps track of all the ids we've seen.
        for (Recommendation rec : sortedRecommendations) {
            String currentId = rec.getId();
            if (!foundIds.contains(currentId)) {
                filtered.add(rec);
                foundIds.add(currentId);
            }
        }
        return filtered;
    }

    private List<Recommendation> filterDuplicatesAndSort(List<Recommendation> recommendations) {
        List<Recommendation> filtered = null;
        if (recommendations != null) {
            final String currentRead = this.getRecentlyReadVolumeId();

            // Sorts the caller's list itself. USER always comes before CONTENT. When the first
            // entry is CONTENT, the one whose related volume is the current read comes first;
            // otherwise, including two USER entries, ascending server order decides. For example,
            // a CONTENT entry with order 1 that is unrelated to the current read sorts after a
            // CONTENT entry with order 5 that is related.
            Collections.sort(recommendations, (featuredObj1, featuredObj2) -> {
                int result;
                if (featuredObj1.getType() == RecommendationType.USER && featuredObj2.getType() == RecommendationType.CONTENT) {
                    // This takes priority over all other ordering/type rules.
                    result = -1;
                } else if (featuredObj1.getType() == RecommendationType.CONTENT && featuredObj2.getType() == RecommendationType.USER) {
                    result = 1;
                } else {
                    // Prioritize recommendations by the current reading and our
                    // server-controlled ordering.
                    if (featuredObj1.getType() == RecommendationType.CONTENT) {
                        if (featuredObj1.getRelatedVolumeId().equals(currentRead) && !featuredObj2.getRelatedVolumeId().equals(currentRead)) {
                            return -1;
                        } else if (!featuredObj1.getRelatedVolumeId().equals(currentRead) && featuredObj2.getRelatedVolumeId().equals(currentRead)) {
                            return 1;
                        }
                    }
                    result = (featuredObj1.getOrderFromServer() < featuredObj2.getOrderFromServer()) ? -1 : (featuredObj1.getOrderFromServer() > featuredObj2.getOrderFromServer()) ? 1 : 0;
                }
                return result;
            });

            filtered = filterDuplicates(recommendations);
        }
        // Null only when the input was null; both public callers replace that with an empty list.
        return filtered;
    }

    public void checkForNewRecommendationsAndShowNotifications() {
        if (Application.IS_JAPAN_APP) return;

        // Queries local user recommendations inside an AsyncResultTask, passing true where
        // getLocalUserRecommendations passes false, and shows one notification only when the
        // result has entries; null or empty shows nothing.
        new AsyncResultTask<List<Recommendation>>(){

            @Override
            protected List<Recommendation> createResult() {
                return database.getLocalUserRecommendations(true);
            }

            @Override
            protected void onPostExecute(List<Recommendation> result) {
                if (result != null && !result.isEmpty()) {
                    new RecommendationNotifier(Application.getContext()).showNotification();
                }
            }
        }.submit();
    }

    public Set<String> getRecommendationImages() { return database.getRecommendationImages(); }

    /**
     * Reads the current user on each call; with no user, nothing is sent.
     */
    public void sendRecommendationFeedback(Recommendation recommendation, FeedbackType feedbackType) {
        makeRecommendationFeedbackRequest(UserProvider.getInstance().getUser(), recommendation, feedbackType);
    }

    public void submitTasteProfileSelection(String contentId) {
        // Submits the chosen content id with 7 as the second argument, saves the returned
        // recommendations and queues only TabOrTOC images; a null reply saves nothing. Unlike
        // syncRecommendations, no stale entries are deleted and no cover images are queued.
        List<Recommendation> recommendations = OneStore.getInstance().submitTasteProfileSelection(contentId, 7);
        saveRecommendationsFromSync(recommendations);
    }

}
