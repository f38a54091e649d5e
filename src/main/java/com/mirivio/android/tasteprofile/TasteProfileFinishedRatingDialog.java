/*
 * Shows a frameless dialog with a grid of cover images for the rated item ids in its arguments.
 * Each id is resolved to a Recommendation through the TasteProfileProvider singleton. Every button
 * closes the dialog, and the all-done button also notifies the host activity.
 */
package com.mirivio.android.tasteprofile;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.providers.TasteProfileProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.CoverItemView;

import java.util.ArrayList;
import java.util.List;

public class TasteProfileFinishedRatingDialog extends DialogFragment {
	
	private TableLayout coverLayout;

	/**
	 * The ids are stored in the arguments bundle under ITEM_IDS and read back in onCreateView. The
	 * frameless white style is set here, before the dialog is shown.
	 */
	public static TasteProfileFinishedRatingDialog newInstance(ArrayList<String> ids) {
		TasteProfileFinishedRatingDialog frag = new TasteProfileFinishedRatingDialog();
	    Bundle args = new Bundle();
	    args.putStringArrayList("ITEM_IDS", ids);
	    frag.setArguments( args );
	    frag.setStyle( DialogFragment.STYLE_NO_FRAME, R.style.WhiteDialog );
	    return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		List<String> itemIds = getArguments().getStringArrayList("ITEM_IDS");
		
		int NUM_COL = 5;
		
		View result = inflater.inflate(R.layout.taste_profile_finished_rating, container);
		final View closeButton = result.findViewById(R.id.button_close);
		final TextView allDoneButton = (TextView) result.findViewById(R.id.button_all_done);
		final TextView changeReviewsButton = (TextView) result.findViewById(R.id.button_change_my_reviews);
		
		coverLayout = (TableLayout)result.findViewById(R.id.coverLayout);
		TableRow currentRow = null;
		int i;
		// at most three rows of covers
		for (i = 0; i < 3*NUM_COL && i < itemIds.size(); i++) {
			// A new row starts at every multiple of NUM_COL. With 7 ids, rows begin at i = 0 and i
			// = 5, giving rows of 5 and 2. The 15-cover limit drops any id past the third row.
			if (i % NUM_COL == 0) {
				currentRow = new TableRow(getActivity());
				coverLayout.addView(currentRow);
			}
			
			String id = itemIds.get(i);
			// Each id must resolve to an item, since its getters are called on the result without
			// a check.
			Recommendation item = TasteProfileProvider.getInstance().getRecommendation(id);
			CoverItemView coverView = new CoverItemView(inflater.getContext(), R.layout.taste_profile_finished_cover, item.getId(), item.getImageId(), ImageType.Cover);
			currentRow.addView(coverView);
		}
		
		closeButton.setOnClickListener((v) -> dismiss());
		
		// Dismisses first, then calls the host activity. That activity must implement
		// TasteProfileCongratulationsListener, or the cast throws ClassCastException.
		allDoneButton.setOnClickListener((v) -> {
			dismiss();
			((TasteProfileCongratulationsDialog.TasteProfileCongratulationsListener)getActivity()).onCongratulationsFinish();
		});
		changeReviewsButton.setOnClickListener((v) -> dismiss());
		
		return result;
	}
}
