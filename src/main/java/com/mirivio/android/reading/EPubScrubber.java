/*
 * Drives in-book navigation with one bar that has two controls: a seekbar that moves between pages
 * of the current chapter, and back/forward arrows that step between chapters. A sliding toast
 * follows the seekbar thumb and shows position text. Each user drag is reported to the delegate as
 * started, scrubbed over and finished, and the model keeps the current and back page references.
 * When a drag or chapter jump really moves the reader, the page where it began is sent to history.
 * setDelegate and setModel must be called before activate or any touch, because the listeners use
 * both fields without null checks.
 */
package com.mirivio.android.reading;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirivio.android.factories.DeviceFactory;
import com.mirivio.android.reading.common.EPubScrubberDelegate;
import com.mirivio.android.reading.common.PageReference;
import com.mirivio.android.reading.common.Scrubber;
import com.mirivio.android.reading.common.ScrubberDelegate;
import com.mirivio.android.reading.common.ScrubberModel;
import com.mirivio.android.tw.R;
import com.mirivio.android.ui.AppearingAnimationHandler;
import com.mirivio.android.ui.CoordinateHelper;
import com.mirivio.android.ui.FakeToast;
import com.mirivio.android.views.AbstractSeekbar;
import com.mirivio.android.views.CustomSeekbar;
import com.mirivio.android.views.RangeNavigator;
import com.mirivio.android.views.SlidingToast;

public class EPubScrubber extends FrameLayout implements Scrubber, AppearingAnimationHandler {
	private SlidingToast scrubberToast;
	/**
	 * Created only when the layout contains the toast view, so every use below is guarded against
	 * null.
	 */
	private FakeToast scrubberToastFader;
	/**
	 * Also read by the anonymous listener classes, so they use the same delegate that setDelegate
	 * stored.
	 */
	protected EPubScrubberDelegate delegate;
	private ScrubberModel model;

	// navigation between positions/pages
	private CustomSeekbar pageScrubber;

	// navigation between chapters
	private RangeNavigator chapterScrubber;

	private View scrubberTextLayout;
	private boolean isActive;

	public EPubScrubber(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns this view itself, so layout.findViewById
		// searches the same tree as findViewById.
		View layout = inflater.inflate(R.layout.epub_scrubber, this, true);

		scrubberTextLayout = findViewById(R.id.box);
		scrubberToast = (SlidingToast) findViewById(R.id.epub_scrubber_toast);
		if (scrubberToast != null) {
			scrubberToastFader = new FakeToast(scrubberToast);
		}
		pageScrubber = (CustomSeekbar) layout.findViewById(R.id.epub_scrubber_page_scrubber);
		chapterScrubber = new RangeNavigator(layout.findViewById(R.id.epub_scrubber_chapter_back),
		                                     layout.findViewById(R.id.epub_scrubber_chapter_forward));

		pageScrubber.setOnAbstractSeekbarChangeListener(new SeekbarListener());
		chapterScrubber.setOnRangeNavigatorChangeListener(new ChapterListener());

		// The bar starts fully transparent, and activate fades it in.
		setAlpha(0);
	};

	private class SeekbarListener implements AbstractSeekbar.OnAbstractSeekbarChangeListener {
		@Override
		public void onThumbMoved(AbstractSeekbar seekbar, double value) {
			updateToastPosition();
		}

		@Override
		public void onProgressChanged(AbstractSeekbar seekbar, int progress, boolean fromUser) {
			if (fromUser) {
				// The model is updated before the delegate is notified, so the delegate sees the
				// new position if it reads the model.
				model.setCurrentPageReference(getPosition());

				// TODO: only send the event when model.isPositionChanged()?  Or
				// should that call
				// itself?
				delegate.scrubberScrubbedOver(EPubScrubber.this, getPosition());
				updatePageText(getPosition());
			}
		}

		@Override
		public void onStartTrackingTouch(AbstractSeekbar seekbar) {
			// Records where the drag began, so onStopTrackingTouch can push that page to history.
			model.setBackPageReference(getPosition());
			delegate.scrubberStartedScrubbing(EPubScrubber.this, getPosition());
		}

		@Override
		public void onStopTrackingTouch(AbstractSeekbar seekbar) {
			PageReference pos = getPosition();
			model.setCurrentPageReference(pos);

			// TODO: Remove redundancy
			delegate.scrubberFinishedScrubbing(EPubScrubber.this, pos);
			// A drag that the model reports as unchanged, such as one released where it started,
			// adds no history entry.
			if (model.isPositionChanged()) {
				delegate.addPageToHistory(model.getBackPageReference());
			}
		}
	}

	private class ChapterListener implements RangeNavigator.OnRangeNavigatorChangeListener {
		@Override
		public boolean isChapterLoadingInProgress() {
			return delegate.isChapterLoading();
		}

		@Override
		public void onValueChanged(RangeNavigator view, int newChapter, boolean fromUser) {
			if (fromUser) {
				// A chapter arrow jumps to page 0 of the chosen chapter and passes -1 as the page
				// count, unlike getPosition, which passes max + 1.
				PageReference newPage = new PageReference(0, -1, newChapter);
				goTo(newPage);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrubberToastFader != null) {
			// Releases the fader when the view leaves the window.
			scrubberToastFader.cleanup();
		}
	}

	public void setDelegate(ScrubberDelegate delegate) {
		// A delegate that does not implement EPubScrubberDelegate makes this cast throw
		// ClassCastException.
		this.delegate = (EPubScrubberDelegate) delegate;
	}

	public void setModel(ScrubberModel model) {
		this.model = model;
		// The model's reversed flag is applied to both controls, so they always run in the same
		// direction.
		pageScrubber.setReversed(this.model.isReversed());
		chapterScrubber.setReversed(this.model.isReversed());
	}

	/**
	 * The seekbar's max is the highest page index, and getPosition reports max + 1 as the count,
	 * so a max page of 9 yields a count of 10.
	 */
	public void updateMaxValues() {
		PageReference maxPosition = model.getMaxPosition();
		pageScrubber.setMax(maxPosition.page);
		chapterScrubber.setMax(maxPosition.chapter);
	}

	/**
	 * Does nothing when the position equals the model's current reference, so a repeated call
	 * neither moves the controls nor shows the toast again.
	 */
	@Override
	public void setToPage(PageReference position) {
		// TODO: page -1 may be used in the epub viewer -- this will need to be
		// supported

		// TODO: What is the right normalization here?  Obviously, we need to
		// pass in some valid pageCount for the equals function.
		if (!position.equals(model.getCurrentPageReference())) {
			pageScrubber.setProgress(position.page);
			chapterScrubber.setValue(position.chapter);
			model.setCurrentPageReference(position);
			updatePageText(position);
		}
	}

	/**
	 * Runs the same started, scrubbed-over and finished sequence that a drag does. The previous
	 * page is captured first because the delegate may change the model's current reference during
	 * that sequence.
	 */
	protected void goTo(PageReference position) {
		// grab the previous page in case we need to nurse it back to life.
		PageReference previousPage = model.getCurrentPageReference();

		delegate.scrubberStartedScrubbing(this, position);
		delegate.scrubberScrubbedOver(this, position);
		if (!delegate.scrubberFinishedScrubbing(this, position)) {
			// we got required a restore on the current chapter, so readjust the
			// Scubber accordingly.
			PageReference restoredPostition = model.getCurrentPageReference();
			// A false result from scrubberFinishedScrubbing means the model holds a restored
			// position, so both controls are reset from it and nothing goes to history.
			chapterScrubber.setValue(restoredPostition.chapter);
			pageScrubber.setProgress(restoredPostition.page);
		} else {
			delegate.addPageToHistory(previousPage);
		}
	}

	public void deactivate() {
		// The toast is hidden at once, while the bar itself fades out, and it becomes GONE only
		// when the animation ends.
		if (scrubberToastFader != null) {
			scrubberToastFader.reset();
			scrubberToastFader.hide(false);
		}
		isActive = false;
		delegate.onScrubberDeactivated(this);
		fade(false);
	}

	public void activate(PageReference currentPosition) {
		// need a call to setVisibility so the height/width are valid
		setVisibility(View.VISIBLE);

		isActive = true;
		delegate.onScrubberActivated(this);

		// The position at activation becomes the back reference until a drag starts and overwrites
		// it.
		model.setBackPageReference(currentPosition);
		setToPage(currentPosition);
		fade(true);
	}

	/**
	 * Animates the view's alpha to 1 or 0, and the listener routes the animation's start and end
	 * to the AppearingAnimationHandler methods.
	 */
	private void fade(final boolean fadeIn) {
		float alpha = fadeIn ? 1 : 0;
		animate().alpha(alpha).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				handleAppearingAnimationStart(fadeIn);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				handleAppearingAnimationEnd(fadeIn);
			}
		});
	}

	/**
	 * The focus changes are posted, so they run after the current callback returns rather than in
	 * the middle of it.
	 */
	private void setTouchable(final boolean touchable) {
		post(() -> {
			setFocusable(touchable);
            chapterScrubber.setFocusable(touchable);
            pageScrubber.setFocusable(touchable);
        });
	}

	/**
	 * Returns 0 while the bar is not VISIBLE, which stops updatePageText from showing the toast.
	 */
	private int getToastDisplayTime() {
		// only show toast if we're visible
		return (getVisibility() == View.VISIBLE) ? delegate
		        .getToastDisplayTime(EPubScrubber.this) : 0;
	}

	private void updatePageText(PageReference position) {
		// The delegate fills scrubberTextLayout before the toast is shown, so the toast displays
		// the new text.
		delegate.onComponentNeedsToastUpdate(this, scrubberTextLayout, position);

		int toastDisplayTime = getToastDisplayTime();
		if (toastDisplayTime > 0) {
			showToast(toastDisplayTime);
		}
	}

	@Override
	public void handleAppearingAnimationStart(boolean fadeIn) {
		// A fade-in makes the bar focusable and visible from its first frame, and a fade-out drops
		// focus as soon as it starts.
		setTouchable(fadeIn);
		if (fadeIn) {
			setVisibility(View.VISIBLE);
			updateToastPosition();
		}
	}

	@Override
	public void handleAppearingAnimationEnd(boolean fadeIn) {
		setTouchable(fadeIn);

		if (!fadeIn) {
			// The view is set to GONE only after the fade-out completes, so the fade stays
			// visible.
			setVisibility(View.GONE);
		}
	}

	private void showToast(int duration) {
		if (scrubberToastFader != null) {
			scrubberToastFader.show(true, true, duration);
		}
	}

	/**
	 * Builds the reference from progress, max + 1 and the chapter value, so progress 5, max 24 and
	 * chapter 3 give (5, 25, 3).
	 */
	private PageReference getPosition() {
		return new PageReference(pageScrubber.getProgress(),
		        pageScrubber.getMax() + 1, chapterScrubber.getValue());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Keeps both child controls in step with this view's enabled state.
		chapterScrubber.setEnabled(enabled);
		pageScrubber.setEnabled(enabled);
	}

	/**
	 * Converts the thumb's x coordinate from seekbar space to root-view space and places the toast
	 * at that x. It is called when the thumb moves and when a fade-in starts.
	 */
	private void updateToastPosition() {
		if (scrubberToast != null) {
			int tx = (int) pageScrubber.getThumbX();
			Point p = new Point();
			CoordinateHelper.convertPointToAncestor(
			        (ViewGroup) getRootView(), pageScrubber,
			        new Point(tx, 0), p);

			scrubberToast.setPosition(p.x);
		}

	}

	public void setFLEPubMode() {
		// Applies night styling and the settings background only when isSmallestWidth600dp returns
		// true.
		if (DeviceFactory.INSTANCE.isSmallestWidth600dp(getContext())) {
			setNightMode(true);
			findViewById(R.id.scrubber_background).setBackgroundResource(R.drawable.settings_view_background);
		}
	}

	public void setNightMode(boolean isOn) {
		ImageView chapterBack = (ImageView) findViewById(R.id.epub_scrubber_chapter_back);
		ImageView chapterNext = (ImageView) findViewById(R.id.epub_scrubber_chapter_forward);

		// Sets drawable level 1 when night mode is on and 0 when it is off on both chapter arrows,
		// and swaps the seekbar track to match.
		int nightValue = isOn ? 1 : 0;
		chapterBack.getDrawable().setLevel(nightValue);
		chapterNext.getDrawable().setLevel(nightValue);

		pageScrubber.setTrack(isOn ? R.drawable.scrubber_track_night : R.drawable.scrubber_track);
	}

	public boolean isActive() {
		return isActive;
	}
}
