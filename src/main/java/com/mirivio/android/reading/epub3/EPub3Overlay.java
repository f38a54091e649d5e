/*
 * An overlay view for the EPUB 3 reader that builds its own layout and starts invisible.
 * showOverlay makes it visible and focused. hideOverlay needs setViewer to have been called first,
 * because it refreshes the viewer's bookmark each time the overlay is hidden.
 */
package com.mirivio.android.reading.epub3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mirivio.android.content.Volume;
import com.mirivio.android.reading.common.AbstractContentViewer;
import com.mirivio.android.reading.common.AbstractEPubOverlay;
import com.mirivio.android.tw.R;

public class EPub3Overlay extends AbstractEPubOverlay {
	private EPub3Viewer viewer;

	public EPub3Overlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.epub3_overlay, this);
		setVisibility(View.INVISIBLE);
	}
	
	public void onConfigurationChanged(){}

	@Override
	public void setViewer(AbstractContentViewer ePubViewer, Volume volume) {
		// Passing a viewer that is not an EPub3Viewer throws ClassCastException; the volume is
		// ignored.
		this.viewer = (EPub3Viewer) ePubViewer;
	}

	public void showOverlay() {
		setVisibility(View.VISIBLE);
		// Being focusable lets requestFocus succeed, so the overlay receives input while visible.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public void hideOverlay() {
		setVisibility(View.INVISIBLE);
		viewer.updateBookmark();
	}
}
