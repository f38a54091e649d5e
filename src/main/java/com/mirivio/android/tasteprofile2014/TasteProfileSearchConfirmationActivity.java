/*
 * Shows a dimmed confirmation card for one book picked while answering a taste-profile question,
 * and records the choice when the user confirms. onCreate reads the question name and book details
 * from the launching intent, and finishes at once if the question name or content ID is missing.
 * Otherwise it sets up the layout, sizes the card with updateWindowProperties and fills the cover
 * with setCoverImage. Confirming sets result 249, closes the screen, then submits the selection
 * and reports changed recommendations in a background task. Tapping outside the card just closes
 * it.
 */
package com.mirivio.android.tasteprofile2014;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garridex.readerlibrary.external.BookDataContentChangedNotifier;
import com.garridex.readerlibrary.external.CoverImageContentResolver;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.tasks.StatelessAsyncTask;
import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.Application;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.analytics.AnalyticsConstants;
import com.mirivio.android.factories.UIFactory;
import com.mirivio.android.providers.Cache;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.screens.KoboActivity;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageConfig;
import com.mirivio.android.util.images.ImageType;

public class TasteProfileSearchConfirmationActivity extends KoboActivity {

	private static final String TAG = TasteProfileSearchConfirmationActivity.class.getSimpleName();
	
	private View main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The question name and content ID are required; the image ID and title only affect the
		// cover and may be absent.
		final String questionName = intent.getStringExtra("TASTE_PROFILE_QUESTIONS_QUESTION_INTENT_PARAM");
		final String contentID = intent.getStringExtra("ContentID");
		String imageID = intent.getStringExtra("ImageID");
		String title = intent.getStringExtra("Title");
		if (!TextUtils.isEmpty(questionName) && !TextUtils.isEmpty(contentID)) {
			UIFactory.dimWindow(getWindow());
			setContentView(R.layout.taste_profile_2014_search_confirmation);
			
			main = findViewById(R.id.taste_profile_search_confirmation_main);
			main.setOnClickListener((v) -> {
				finish();
			});
			
			// This must run after main is assigned, because it pads that view;
			// onConfigurationChanged calls it again when the display size changes.
			updateWindowProperties();
			// valueOf throws if the extra does not name a TasteProfileQuestion constant.
			TasteProfileQuestion question = TasteProfileQuestion.valueOf(questionName);
			TextView titleText = (TextView) findViewById(R.id.taste_profile_search_confirmation_title);
			titleText.setText(question.getStatement());
			View button = findViewById(R.id.taste_profile_search_confirmation_button);
			setCoverImage(imageID, title);
			
			button.setOnClickListener((v) -> {
				// The result is set before finish so the caller receives 249, and the selection is
				// submitted afterwards so that closing does not wait for it.
				setResult(249);
				finish();

				new StatelessAsyncTask() {
					@Override
					protected void doTask() {
						RecommendationProvider.getInstance().submitTasteProfileSelection(contentID);
						BookDataContentChangedNotifier.notifyRecommendationsChanged(Application.getContext(), true, true);
					} 
				}.submit();
	
			});
		} else {
			Log.e(TAG, "No Taste Profile data provided");
			finish();
		}
	}
	
	/**
	 * Shows the best cover available at once. It tries the cached Cover image, then the cached
	 * TabOrTOC image, then the default cover. With no image ID but a title, the title text is
	 * shown over the default cover.
	 */
	private void setCoverImage(final String imageID, String title) {
		final ImageView coverView = (ImageView) findViewById(R.id.taste_profile_search_confirmation_cover);
		Bitmap returnBitmap = null;
		boolean shouldFetchCoverImage = false;
		
		if (!TextUtils.isEmpty(imageID)) {
			ImageConfig imageConfig = new ImageConfig(imageID, ImageType.Cover);
			returnBitmap = Cache.getImage(imageConfig);
			if (returnBitmap == null) {
				shouldFetchCoverImage = true;
				imageConfig = new ImageConfig(imageID, ImageType.TabOrTOC);
				returnBitmap = Cache.getImage(imageConfig);
			}
		} else if (!TextUtils.isEmpty(title)) {
			TextView titleText = (TextView) findViewById(R.id.taste_profile_search_confirmation_cover_title_text);
			titleText.setText(title);
			titleText.setVisibility(View.VISIBLE);
		} 
		
		if (returnBitmap == null) {
			returnBitmap = Cache.getDefaultCoverImage(this);
		}
		coverView.setImageBitmap(returnBitmap);
		
		// This is only true when an image ID was given and the Cover image missed the cache. A
		// null decode leaves the bitmap already shown.
		if (shouldFetchCoverImage) {
			new AsyncResultTask<Bitmap>() {

				@Override
				protected Bitmap createResult() {
					CoverImageContentResolver contentResolver = new CoverImageContentResolver(TasteProfileSearchConfirmationActivity.this);
					String resolved = contentResolver.getImagePath(Cache.getImageConfigCacheKey(new ImageConfig(imageID, ImageType.Cover)), 
							ImageDownloadPriority.LOWEST);
					return BitmapFactory.decodeFile(resolved);
				}
				
				@Override 
				protected void onPostExecute(Bitmap result) {
					if (result != null) {
						coverView.setImageBitmap(result);
					}
				};
				
			}.submit();
		}
		
		// The page view is tracked here; getTrackingPageName returns null.
		Analytics.trackPageView(AnalyticsConstants.AnalyticPageView.TASTE_PROFILE_CONFIRMATION);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateWindowProperties();
	}
	
	/**
	 * Pads main evenly so the card takes widthAmount and heightAmount of the display. For example,
	 * widthAmount 0.75 on a 1000-pixel width gives (int)(0.25*1000)=250, then 250/2=125 pixels on
	 * each side.
	 */
	private void updateWindowProperties() {
		Display display = getWindowManager().getDefaultDisplay();
		float widthAmount = UIFactory.getFloat(R.dimen.taste_profile_search_confirmation_window_width_amount);
		float heightAmount = UIFactory.getFloat(R.dimen.taste_profile_search_confirmation_window_height_amount);
		
		Point size = new Point();
		display.getSize(size);
		int horizontalBuffer = (int) ((1 - widthAmount) * size.x) / 2;
		int verticalBuffer = (int) ((1 - heightAmount) * size.y) / 2;
		main.setPadding(horizontalBuffer, verticalBuffer, horizontalBuffer, verticalBuffer);
	}

	@Override
	public String getTrackingPageName() {
		return null;
	}
}
