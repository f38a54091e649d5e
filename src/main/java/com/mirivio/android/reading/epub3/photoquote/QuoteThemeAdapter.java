/*
 * Feeds a fixed list of quote themes to a RecyclerView, highlights the selected row and reports
 * taps to a listener. The constructor fills the list and selects position 0, and onBindViewHolder
 * sets each row's thumbnail, name and highlight. A tap moves the highlight by rebinding the old
 * and new rows, then passes the tapped theme to the listener.
 */
package com.mirivio.android.reading.epub3.photoquote;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirivio.android.tw.R;

import java.util.ArrayList;
import java.util.List;

public class QuoteThemeAdapter extends RecyclerView.Adapter<ThemeListItemViewHolder> {

	public interface QuoteThemeAdapterOnClickListener {
		public void onClick(ThemeListItem selectedItem);
	}

	private QuoteThemeAdapterOnClickListener mClickListener;

	private List<ThemeListItem> mThemeListItems;
	private int mCurrentSelectedPosition;

	public QuoteThemeAdapter(QuoteThemeAdapterOnClickListener clickListener){

		mClickListener = clickListener;

		// Setup theme list
		mThemeListItems = new ArrayList<ThemeListItem>(12);
		// Positions follow the order of these adds, not the enum's declaration order.
		mThemeListItems.add(ThemeListItem.KOBO);
		mThemeListItems.add(ThemeListItem.ASIMOV);
		mThemeListItems.add(ThemeListItem.GIBSON);
		mThemeListItems.add(ThemeListItem.MUNRO);
		mThemeListItems.add(ThemeListItem.BLACK);
		mThemeListItems.add(ThemeListItem.PURDY);
		mThemeListItems.add(ThemeListItem.MELVILLE);
		mThemeListItems.add(ThemeListItem.FINDLEY);
		mThemeListItems.add(ThemeListItem.WHITE);
		mThemeListItems.add(ThemeListItem.ALLENDE);
		mThemeListItems.add(ThemeListItem.BRONTE);
		mThemeListItems.add(ThemeListItem.CONRAD);

		mCurrentSelectedPosition = 0;
	}

	@Override
	public ThemeListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)  {

		// The row is not attached to the parent here, because RecyclerView adds it itself.
		View v = LayoutInflater.from(viewGroup.getContext())
				.inflate(R.layout.quote_theme_item, viewGroup, false);

		return new ThemeListItemViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ThemeListItemViewHolder viewHolder, final int position)  {
		final ThemeListItem listItem = mThemeListItems.get(position);

		viewHolder.getImageView().setImageResource(listItem.getThumbnailImageId());
		viewHolder.getTextView().setText(listItem.getThemeName());

		// Both branches set a color, so a recycled row that was once highlighted gets repainted.
		if(position == mCurrentSelectedPosition) {
			// Highlight selected theme
			viewHolder.getImageView().setBackgroundColor( viewHolder.getImageView().getResources().getColor(R.color.dark_accent));
		}
		else{
			// Restore background color
			viewHolder.getImageView().setBackgroundColor( viewHolder.getImageView().getResources().getColor(R.color.full_alpha));
		}

		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Update item selection UI
				notifyItemChanged(mCurrentSelectedPosition);
				// The old row is notified before the field changes so that it rebinds without the
				// highlight; tapping the already selected row notifies it twice and still calls
				// the listener.
				mCurrentSelectedPosition = position;
				notifyItemChanged(mCurrentSelectedPosition);

				mClickListener.onClick(listItem);
			}
		});

	}

	@Override
	public int getItemCount() {
		return mThemeListItems.size();
	}

	/**
	 * Out-of-range positions throw, as List.get does.
	 */
	public ThemeListItem getItem(int position){
		return mThemeListItems.get(position);
	}
}
