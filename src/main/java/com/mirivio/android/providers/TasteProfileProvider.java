package com.mirivio.android.providers;

import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.Application;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.tasteprofile.FeedbackType;

/**
 * The user's taste profile answers on recommendations: kept in the Taste_Profile_Feedback table
 * and sent to the store.
 */
public class TasteProfileProvider {
	private static TasteProfileProvider instance;
	private final ContentDbProvider database;

	private TasteProfileProvider() {
		database = new ContentDbProvider(Application.getContext());
	}

	public static synchronized TasteProfileProvider getInstance() {
		if (instance == null) {
			instance = new TasteProfileProvider();
		}
		return instance;
	}

	public Recommendation getRecommendation(String contentId) {
		return database.getRecommendation(contentId);
	}

	/**
	 * Records the feedback and sends it off the UI thread, then drops the recommendation.
	 */
	public void removeRecommendationWithFeedback(final Recommendation recommendation, final FeedbackType feedbackType) {
		new StatelessAsyncTask() {
			@Override
			protected void doTask() {
				database.saveTasteProfileFeedback(recommendation, feedbackType, DateUtil.getStandardDate());
				RecommendationProvider.getInstance().sendRecommendationFeedback(recommendation, feedbackType);
			}

			@Override
			protected void onPostExecute() {
				RecommendationProvider.getInstance().removeRecommendation(recommendation.getId(), 0);
			}
		}.submit();
	}
}
