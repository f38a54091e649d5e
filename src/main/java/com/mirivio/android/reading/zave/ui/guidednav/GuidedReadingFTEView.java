/*
 * Runs the first-time guided-reading tutorial as a tap-driven state machine. GuidedView inflates
 * it and calls setGuidedView, setupViews and setController before show, because the click handling
 * uses the views and navigator those calls store. A button press starts the tutorial, and a
 * right-edge tap turns the page forward. A left-edge tap turns it back and clears the stored
 * tutorial setting, and a final button press removes the view from its GuidedView.
 */
package com.mirivio.android.reading.zave.ui.guidednav;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aquafadas.dp.reader.readingmotion.ReadingMotionNavigator;
import com.mirivio.android.providers.settings.SettingsProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AutofitTextView;
import com.mirivio.android.ui.ObjectAlphaAnimator;
import com.mirivio.android.ui.ViewFader;
import com.mirivio.android.util.Helper;

public class GuidedReadingFTEView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Each state names the step just entered, and onClick only ever advances one step, in
	 * declaration order.
	 */
	private enum FTE_STATE {
		INITIAL,
		GO_FORWARD,
		GO_BACK,
		GOT_IT
	}

	private GuidedView guidedView = null;
	private FTE_STATE current = FTE_STATE.INITIAL;
	private ViewFader fader = new ViewFader();

	private TextView message;
	private AutofitTextView button;
	private View leftEdge;
	private View leftTip;
	private View rightEdge;
	private View rightTip;
	private View fteBox;
	private ReadingMotionNavigator navigator;
	/**
	 * Pulsing fade on the edge the user should tap next. Later steps stop it before replacing it,
	 * which relies on GO_FORWARD having created it.
	 */
	ObjectAlphaAnimator currentAnimation;

	public GuidedReadingFTEView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GuidedReadingFTEView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GuidedReadingFTEView(Context context) {
		this(context, null);
	}

	public void setGuidedView(GuidedView gv) {
		guidedView = gv;
	}

	public void setController(ReadingMotionNavigator controller) {
		navigator = controller;
	}

	/**
	 * Keeps the text box invisible until show fades it in. Registering this view itself as a click
	 * listener makes the overlay clickable, so it consumes taps that would otherwise reach the
	 * page beneath.
	 */
	public void setupViews() {
		setOnClickListener(this);
		Helper.setViewVisibility(findViewById(R.id.full_fte_title), View.GONE);
		Helper.setViewVisibility(findViewById(R.id.full_fte_divider), View.GONE);
		message = (TextView) findViewById(R.id.full_fte_text);
		message.setText(R.string.guided_reading_fte_text);

		button = (AutofitTextView) findViewById(R.id.full_fte_button);
		button.setText(R.string.guided_reading_fte_trynow);
		button.setOnClickListener(this);

		leftEdge = findViewById(R.id.zave_guidedreading_fte_left);
		leftEdge.setOnClickListener(this);
		rightEdge = findViewById(R.id.zave_guidedreading_fte_right);
		rightEdge.setOnClickListener(this);
		rightTip = findViewById(R.id.zave_guidedreading_fte_next);
		leftTip = findViewById(R.id.zave_guidedreading_fte_previous);
		fteBox = findViewById(R.id.zave_fte_text_area);
		fteBox.setVisibility(INVISIBLE);
	}

	private void changeState(FTE_STATE state) {
		switch (state) {
			case GO_FORWARD:
				fader.fade(fteBox, false);
				fader.fade(leftEdge, false);
				fader.fade(rightTip, true);
				currentAnimation = new ObjectAlphaAnimator(rightEdge);
				currentAnimation.fadeView(false);
				break;
			case GO_BACK:
				// The user has just tapped the right edge, so the page turns forward before the
				// left edge is highlighted.
				navigator.next();
				rightEdge.setVisibility(INVISIBLE);
				rightTip.setVisibility(INVISIBLE);
				fader.fade(leftTip, true);
				currentAnimation.stop();
				currentAnimation = new ObjectAlphaAnimator(leftEdge);
				currentAnimation.fadeView(false);
				break;
			case GOT_IT:
				// Stored as soon as the last step is reached, before the final button is pressed.
				SettingsProvider.BooleanPrefs.SETTINGS_NEEDS_FTE_GUIDED_READING.put(false);
				currentAnimation.stop();
				navigator.previous();
				leftEdge.setVisibility(INVISIBLE);
				leftTip.setVisibility(INVISIBLE);
				message.setText(R.string.guided_reading_fte_gotit);
				button.setText(R.string.ok);
				//Switch the text box to 'wrap_content' width just before showing the final message
				ViewGroup.LayoutParams params = fteBox.getLayoutParams();
				params.width = LayoutParams.WRAP_CONTENT;
				int paddingLarge = getResources().getDimensionPixelSize(R.dimen.full_fte_margin_large);
				int paddingSmall = getResources().getDimensionPixelSize(R.dimen.full_fte_margin_small);
				fteBox.setPadding(paddingLarge, paddingSmall, paddingLarge, paddingSmall);
				fteBox.setLayoutParams(params);
				fader.fade(fteBox, true);
				break;
		}
	}

	/**
	 * A tap on a target that does not match the current state changes nothing, so the steps can
	 * only run in order.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.full_fte_button:
				if (current == FTE_STATE.INITIAL) {
					current = FTE_STATE.GO_FORWARD;
					changeState(current);
				} else if (current == FTE_STATE.GOT_IT) {
					// The final press detaches the tutorial and clears the host's flag, so the
					// host no longer reports the tutorial as showing.
					guidedView.removeView(this);
					guidedView.setFTEShowing(false);
				}
				break;
			case R.id.zave_guidedreading_fte_left:
				if (current == FTE_STATE.GO_BACK) {
					current = FTE_STATE.GOT_IT;
					changeState(current);
				}
				break;
			case R.id.zave_guidedreading_fte_right:
				if (current == FTE_STATE.GO_FORWARD) {
					current = FTE_STATE.GO_BACK;
					changeState(current);
				}
				break;
		}
	}

	/**
	 * Waits 1300 ms before fading in the text box. The Handler binds to the calling thread's
	 * looper, so this must run on a thread that has one, such as the UI thread.
	 */
	public void show() {
		new Handler().postDelayed(() -> new ViewFader().fade(fteBox, true), 1300L);
	}
}
