/*
 * Overlay shown over the page during guided reading. It has two edge zones that flash when the
 * overlay appears, a resume button that notifies registered listeners, and a marker that briefly
 * appears wherever an edge is pressed. It also inflates, wires and adds the first-time tutorial
 * view. It keeps two flags: one for whether the overlay is shown, and one for whether the tutorial
 * is showing, which the tutorial also clears itself. The constructor builds every child view, so
 * the other methods can rely on them existing.
 */
package com.mirivio.android.reading.zave.ui.guidednav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aquafadas.dp.reader.readingmotion.ReadingMotionNavigator;
import com.mirivio.android.debug.DebugPrefs;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.ObjectAlphaAnimator;
import com.mirivio.android.ui.UIHelper;
import com.mirivio.android.ui.ViewFader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lint is suppressed because the only constructor takes an extra int, so this view can only be
 * built in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class GuidedView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

	private View resumeGuidedReadingButton;
	private View goBackEdge;
	private View goForwardEdge;
	private ImageView touchPoint;
	/**
	 * Notified only when the resume button is clicked.
	 */
	private List<GuidedReadingControlListener> controlListeners = new ArrayList<>();
	private boolean shown = false;
	private boolean isFTEShowing = false;
	private GuidedReadingFTEView fteView = null;
	private ViewFader fader = new ViewFader();
	private int touchZoneWidth;
	/**
	 * Half the marker's width, subtracted from the touch point so the marker centres on the
	 * finger.
	 */
	private int touchWidthOffset;

	public GuidedView(Context context, int navBarHeight) {
		super(context);
		buildUI();
	}

	public void addControlListener(GuidedReadingControlListener listener) {
		this.controlListeners.add(listener);
	}

	protected void buildUI() {
		inflate(getContext(), R.layout.guided_view_layout, this);
		goBackEdge = findViewById(R.id.guided_view_go_back);
		goForwardEdge = findViewById(R.id.guided_view_go_forward);
		resumeGuidedReadingButton = findViewById(R.id.guided_view_resume_reading);
		touchPoint = (ImageView) findViewById(R.id.guided_view_touch_point);

		goBackEdge.setOnTouchListener(this);
		goForwardEdge.setOnTouchListener(this);
		resumeGuidedReadingButton.setOnClickListener(this);

		this.touchZoneWidth = getContext().getResources().getDimensionPixelSize(R.dimen.zave_guided_reading_fte_touchzone_width);
		this.touchWidthOffset = getContext().getResources().getDimensionPixelSize(R.dimen.zave_guided_reading_touch_point_width) / 2;

		//Size the resume image to match the resume text size
		UIHelper.INSTANCE.adjustImageHeight((ImageView) findViewById(R.id.guided_view_resume_reading_image), getResources().getDimensionPixelSize(R.dimen.zave_guided_reading_resume_reading_text_size));
	}

	/**
	 * The tutorial layout is inflated without a parent, and its root must be a
	 * GuidedReadingFTEView or the cast fails. It is wired up before being added, and show only
	 * starts a delayed fade-in.
	 */
	public void showFTEView(ReadingMotionNavigator navigator) {
		fteView = (GuidedReadingFTEView) inflate(getContext(), R.layout.zave_guided_reading_fte, null);
		fteView.setGuidedView(this);
		fteView.setupViews();
		fteView.setVisibility(VISIBLE);
		fteView.setController(navigator);
		this.addView(fteView);
		fteView.show();
		setFTEShowing(true);
	}

	/**
	 * Does nothing when no tutorial is attached. It leaves the FTE-showing flag unchanged, so
	 * callers clear it through setFTEShowing.
	 */
	public void removeFTEView() {
		if (fteView != null) {
			this.removeView(fteView);
			fteView = null;
		}
	}

	public int getTouchZoneWidth() {
		return touchZoneWidth;
	}

	public void hideButtons() {
		showReturnButton(false);
	}

	public void onPageChange() {
		this.hideButtons();
	}

	/**
	 * Both edges run the same fade, 650 ms per pass: two passes when the debug preference to show
	 * edges is on, otherwise one.
	 */
	private void flashEdges() {
		ObjectAlphaAnimator leftAnimation = new ObjectAlphaAnimator(goBackEdge);
		ObjectAlphaAnimator rightAnimation = new ObjectAlphaAnimator(goForwardEdge);
		if (DebugPrefs.getInstance().showGuidedReadingEdges()) {
			leftAnimation.setRepeatCount(2);
			rightAnimation.setRepeatCount(2);
		} else {
			leftAnimation.setRepeatCount(1);
			rightAnimation.setRepeatCount(1);
		}
		rightAnimation.setDuration(650L);
		leftAnimation.setDuration(650L);

		leftAnimation.fadeView(false);
		rightAnimation.fadeView(false);
	}

	public boolean isActive() {
		return this.shown;
	}

	public void hideOverlay() {
		this.shown = false;
		goBackEdge.setVisibility(View.GONE);
		goForwardEdge.setVisibility(View.GONE);
		showReturnButton(false);
	}

	public boolean isFTEShowing() {
		return isFTEShowing;
	}

	public void setFTEShowing(boolean showing) {
		isFTEShowing = showing;
	}

	public void showOverlay() {
		this.shown = true;
		goBackEdge.setVisibility(View.VISIBLE);
		goForwardEdge.setVisibility(View.VISIBLE);
		flashEdges();
	}

	/**
	 * Fades only when the request differs from the current state: hiding unless already GONE,
	 * showing unless already VISIBLE. A call that matches the button's visibility does nothing,
	 * and an INVISIBLE button counts as needing either change.
	 */
	public void showReturnButton(boolean show) {
		if ((!show && resumeGuidedReadingButton.getVisibility() != View.GONE)
			|| (show && resumeGuidedReadingButton.getVisibility() != View.VISIBLE))
			fader.fade(show, resumeGuidedReadingButton);
	}

	/**
	 * Only the resume button registers this listener. Every click hides the button, and listeners
	 * are told to resume before that happens.
	 */
	@Override
	public void onClick(View v) {
		if (v == resumeGuidedReadingButton) {
			for (GuidedReadingControlListener listener : controlListeners) {
				listener.resumeReading();
			}
		}
		showReturnButton(false);
	}

	/**
	 * Uses the width-based offset on both axes. With a 40 px marker the offset is 20, so a press
	 * at raw (300, 500) places it at (280, 480), centred only if the marker is as tall as it is
	 * wide.
	 */
	private void setTouchPointLocation(float rawX, float rawY) {
		float touchPointX = rawX - touchWidthOffset;
		float touchPointY = rawY - touchWidthOffset;
		touchPoint.setX(touchPointX);
		touchPoint.setY(touchPointY);
	}

	/**
	 * Reacts only to the initial press. It shows the marker and posts its hiding 650 ms later.
	 * Returning false leaves the event unconsumed, so the pressed view's own touch handling still
	 * runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setTouchPointLocation(event.getRawX(), event.getRawY());
			touchPoint.setVisibility(VISIBLE);
			new Handler().postDelayed(() -> touchPoint.setVisibility(INVISIBLE), 650L);
		}
		return false;
	}
}
