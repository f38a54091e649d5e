/*
 * Shows a frameless dialog of up to five recommended book covers, with close, go-back and finish
 * buttons. newInstance stores the item ids in the fragment arguments. onCreateView reads them
 * back, looks each id up in TasteProfileProvider and adds a cover view to a stepped layout. Close
 * and go-back only dismiss the dialog. Finish dismisses it and then tells the host activity, which
 * must implement TasteProfileCongratulationsListener.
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
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.CoverItemView;
import com.mirivio.android.views.SteppedLayout;

import java.util.ArrayList;
import java.util.List;

public class TasteProfileCongratulationsDialog extends DialogFragment {

    /**
     * Ids go into the arguments bundle rather than a field, so they are still there when the
     * system recreates the fragment.
     */
    public static TasteProfileCongratulationsDialog newInstance(ArrayList<String> recommendationItemIds) {
        TasteProfileCongratulationsDialog dialog = new TasteProfileCongratulationsDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("ITEM_IDS", recommendationItemIds);
        dialog.setArguments(args);
        dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WhiteDialog);
        return dialog;
    }

    public interface TasteProfileCongratulationsListener {
        void onCongratulationsFinish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        List<String> itemIds = args.getStringArrayList("ITEM_IDS");

        View result = inflater.inflate(R.layout.taste_profile_congratulations, container);

        View closeButton = result.findViewById(R.id.button_close);
        TextView goBackButton = (TextView)result.findViewById(R.id.button_go_back);
        TextView finishButton = (TextView)result.findViewById(R.id.button_finish);
        SteppedLayout booksLayout = (SteppedLayout)result.findViewById(R.id.five_books);

        int bookWidth = inflater.getContext().getResources().getDimensionPixelSize(R.dimen.taste_profile_dialog_cover_width);
        // Shows at most five covers: eight ids give five, three ids give three, and extra ids are
        // ignored.
        for (int i = 0; i < 5 && i < itemIds.size(); ++i) {
            String id = itemIds.get(i);
            // Each id needs a matching recommendation in the provider, because its id and image id
            // are read without a null check.
            Recommendation recommendation = TasteProfileProvider.getInstance().getRecommendation(id);
            CoverItemView book = new CoverItemView(inflater.getContext(), R.layout.taste_profile_congratulations_cover,
                    recommendation.getId(), recommendation.getImageId(), ImageType.Cover);
            // Each cover gets a fixed pixel width from dimens and keeps its natural height.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(bookWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            booksLayout.addView(book, layoutParams);
        }

        closeButton.setOnClickListener((v) -> dismiss());
        goBackButton.setOnClickListener((v) -> dismiss());
        finishButton.setOnClickListener((v)-> {
            dismiss();
            // The host activity must implement the listener, or this cast throws
            // ClassCastException.
            TasteProfileCongratulationsListener listener = (TasteProfileCongratulationsListener)getActivity();
            listener.onCongratulationsFinish();
        });

        return result;
    }
}
