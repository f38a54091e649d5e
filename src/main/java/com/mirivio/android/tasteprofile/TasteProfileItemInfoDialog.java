/*
 * Builds a frameless dialog showing one recommendation's cover, title, author line and HTML
 * description, looked up by the id stored in the arguments bundle.
 */
package com.mirivio.android.tasteprofile;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivio.android.content.Recommendation;
import com.mirivio.android.providers.TasteProfileProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.StringUtil;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.CoverItemView;

public class TasteProfileItemInfoDialog extends DialogFragment {

	public static TasteProfileItemInfoDialog newInstance(String itemId) {
		TasteProfileItemInfoDialog frag = new TasteProfileItemInfoDialog();
	    Bundle args = new Bundle();
	    args.putString("ITEM_ID", itemId);
	    frag.setArguments( args );
	    frag.setStyle( DialogFragment.STYLE_NO_FRAME, R.style.WhiteDialog );
	    return frag;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Reads the id stored by newInstance and resolves it through the TasteProfileProvider
		// singleton. The item must be present, since its getters are called below without a check.
		final Recommendation item = TasteProfileProvider.getInstance().getRecommendation(getArguments().getString("ITEM_ID"));
		
		// The CoverItemView is itself the dialog's root view, and its cover image is set
		// afterwards from the item's id and image id. The text views and close button are found
		// inside its layout.
		View result = new CoverItemView(getActivity(), R.layout.taste_profile_item_info, false);
		((CoverItemView)result).setImage(item.getId(), item.getImageId(), ImageType.Cover);
		
		final TextView title = (TextView) result.findViewById(R.id.title);
		final TextView author = (TextView) result.findViewById(R.id.author);
		final TextView description = (TextView) result.findViewById(R.id.description);
		final View closeButton = result.findViewById(R.id.button_close);
		
		title.setText(item.getTitle());
		// The author name is formatted into the taste_profile_author string resource rather than
		// shown on its own.
		author.setText(getActivity().getResources().getString(R.string.taste_profile_author, item.getAuthor()));
		// The description is HTML, so it is converted through StringUtil before being displayed.
		description.setText(StringUtil.INSTANCE.fromHtml(item.getDescription()));
		
		closeButton.setOnClickListener((v) -> dismiss());
		
		return result;
	}
}
