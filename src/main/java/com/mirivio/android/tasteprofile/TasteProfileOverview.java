/*
 * Shows the taste profile introduction: a bundled video behind a cover image, marketing text, and
 * a start button that opens TasteProfileActivity and finishes this screen. Tapping the video
 * holder toggles playback, and the cover fades out before playing and returns when the video ends.
 * mVideoPosition and hasCompleted are shared by the pause, play and completion paths to choose
 * between rebinding, starting and resuming.
 */
package com.mirivio.android.tasteprofile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirivio.android.Application;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;

public class TasteProfileOverview extends Activity {

	public static final String TASTE_PROFILE_LAUNCH_ACTION = Application.getContext().getPackageName() + ".TASTE_PROFILE";
	
	private View coverView;
	private FrameLayout videoHolder;
	private VideoView videoView;
	private View playButton;
	/**
	 * A position of 10 ms means "from the beginning": play() calls start() for it and resume() for
	 * any other saved position.
	 */
	private int mVideoPosition = 10; 
	private boolean hasCompleted = false;
	
	private boolean fromOOB;
	private boolean newUser;
	private String country;
	
	private boolean showOffer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taste_profile_overview);
		
		// New-user and country settings are read only in the out-of-box case; otherwise false and
		// null are passed on to TasteProfileActivity.
		fromOOB = SettingsProvider.BooleanPrefs.SETTINGS_TASTE_PROFILE_FROM_OOB.get();
		newUser = false;
		country = null;
		if(fromOOB) {
			newUser = SettingsProvider.BooleanPrefs.SETTINGS_TASTE_PROFILE_NEW_USER.get();
			country = SettingsProvider.StringPrefs.SETTINGS_TASTE_PROFILE_COUNTRY.get();
		}
		
		showOffer = false;
		
		// showOffer is always false at this point, so the marketing text shown is the version
		// without the offer.
		setupStrings();
		
		coverView = findViewById(R.id.tp_cover);
		videoHolder = (FrameLayout)findViewById(R.id.tp_video_holder); 
		videoView = (VideoView)findViewById(R.id.tp_video);
		bindVideo();
		
		videoView.seekTo(mVideoPosition);
		playButton = findViewById(R.id.tp_video_play);
		
		videoHolder.setOnClickListener((v) -> handlePlayingVideo());
		
		// On completion the position resets to 10 and the cover reappears fully opaque.
		// hasCompleted then makes every later play() rebind the video URI.
		videoView.setOnCompletionListener((mp) -> {
			mVideoPosition = 10;
			showPlayButton();
			mp.seekTo(mVideoPosition);
			coverView.setAlpha(1.0f);
			coverView.setVisibility(View.VISIBLE);
			hasCompleted = true;
		});
		
		findViewById(R.id.tp_start_button).setOnClickListener((v) -> {
			Intent intent = new Intent(this, TasteProfileActivity.class);
			intent.putExtra("com.garridex.NEW_USER", newUser);
			intent.putExtra("com.garridex.COUNTRY", country);
			intent.putExtra("com.garridex.FROM_OOB", fromOOB);
			startActivity(intent);
			finish();
		});
		
		View closeButton = findViewById(R.id.tp_button_close);
		closeButton.setOnClickListener((v) -> finish());
		closeButton.setVisibility( (fromOOB) ? View.GONE : View.VISIBLE );
		
		// Starts playback once, when the video first becomes ready, then removes itself so later
		// rebinds do not auto-play.
		videoView.setOnPreparedListener(mp -> {
			handlePlayingVideo();
			videoView.setOnPreparedListener(null);
		});
		
	}
	
	private void hidePlayButton() {
		playButton.animate().alpha(0.0f).setDuration(400);
	}
	
	private void showPlayButton() {
		playButton.animate().alpha(1.0f).setDuration(400);
	}
	
	private void setupStrings() {
		TextView marketingText = (TextView) findViewById(R.id.tp_marketing);
		marketingText.setText(showOffer ? R.string.taste_profile_overview_marketing_with_offer : R.string.taste_profile_overview_marketing_without_offer);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pause();
		showPlayButton();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the out-of-box flag only when the activity is really finishing, not when it is
		// destroyed for a configuration change.
		if (isFinishing()) {
			SettingsProvider.BooleanPrefs.SETTINGS_TASTE_PROFILE_FROM_OOB.put(false);
		}
	}
	
	private void pause() {
		// Saves the position before suspend() so play() can seek back to it and resume from there.
		mVideoPosition = videoView.getCurrentPosition();
		videoView.suspend();
	}
	
	private void play() {
		if (hasCompleted){
			bindVideo();
		}
		videoView.seekTo(mVideoPosition);
		if(mVideoPosition == 10) {
			videoView.start();
		} else {
			videoView.resume();
		}
	}
	
	private void handlePlayingVideo(){
		if (videoView.isPlaying()) {
			pause();
			showPlayButton();
		}
		else  {
			hidePlayButton();
			if (coverView.getVisibility() == View.VISIBLE) {
				// The holder is disabled while the cover fades, so taps during the 400 ms
				// animation cannot trigger a second toggle. Playback starts only once the fade
				// ends.
				coverView.animate().alpha(0.0f).setDuration(400).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						videoHolder.setEnabled(false);
					}
					@Override
					public void onAnimationEnd(Animator animation) {
						videoHolder.setEnabled(true);
						coverView.setVisibility(View.GONE);
						play();
					}
				});
			} else {
				play();
			}
		}
	}
	
	private void bindVideo() {
		// raw video resource id
		Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.taste_profile_overview);
		videoView.setMediaController(null);
		videoView.setVideoURI(video);
		videoView.requestFocus();
	}
}
