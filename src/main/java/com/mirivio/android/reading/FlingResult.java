package com.mirivio.android.reading;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.mirivio.android.Application;

public enum FlingResult {
	leftToRight,
	rightToLeft,
	notValid;

	private static final int DISTANCE_DIVISION_FACTOR_FOR_VELOCITY_LANDSCAPE = 16;
	private static final int DISTANCE_DIVISION_FACTOR_FOR_VELOCITY_PORTRAIT = 9;

	/**
	 * A fling is valid when horizontal travel exceeds the width / 16 (landscape) or width / 9
	 * (portrait) and |velocityX| exceeds the width / 2. For example, a 1080px portrait screen
	 * needs more than 120px and a speed above 540.
	 */
	public static FlingResult interpretFlingResultForReading(DisplayMetrics dm, MotionEvent e1, MotionEvent e2, float velocityX) {
		// The minimum distance depends on the screen width.
		// Applying different values for portrait and landscape for improved user experience.
		boolean validDistance = (Math.abs(e1.getRawX() - e2.getRawX()) > dm.widthPixels / getDistanceDivisionFactorForVelocity());
		// We checks if the swipe speed is greater than half of screen size.
		boolean validVelocity = (Math.abs(velocityX) > dm.widthPixels / 2);

		// Horizontal direction of the swipe
		return (validDistance && validVelocity ? (e1.getRawX() > e2.getRawX() ? rightToLeft
				: leftToRight) : notValid);
	}

	/**
	 * The orientation is read from the application context on each call, not from the view that
	 * got the touch.
	 */
	private static int getDistanceDivisionFactorForVelocity() {
		int division;

		Configuration config = Application.getContext().getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			division = DISTANCE_DIVISION_FACTOR_FOR_VELOCITY_LANDSCAPE;
		} else {
			division = DISTANCE_DIVISION_FACTOR_FOR_VELOCITY_PORTRAIT;
		}
		return division;
	}

	public boolean isValid() {
		return (this != notValid);
	}
}
