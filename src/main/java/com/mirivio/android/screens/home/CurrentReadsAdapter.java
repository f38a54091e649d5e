/*
 * Binds current-read content to card views, both for items in the adapter's list and for a
 * standalone single-item holder. Two lookups are set from outside: remaining reading time per
 * content id, and the set of decayed ids. They are read only at bind time, so cards reflect them
 * only after a later bind. Each bind wires the card tap to a download handler that records an
 * analytics event only when a volume actually opens. It also wires a menu button that opens a
 * popup, and adds decay buttons for decayed library items.
 */
package com.mirivio.android.screens.home;

import android.app.Activity;
import android.util.Pair;
import android.view.ViewGroup;

import com.garridex.readerlibrary.util.ImageDownloadPriority;
import com.mirivio.android.analytics.Analytics;
import com.mirivio.android.content.Content;
import com.mirivio.android.content.ContentHolderInterface;
import com.mirivio.android.content.library.item.LibraryItem;
import com.mirivio.android.download.DownloadClickHandler;
import com.mirivio.android.tw.R;
import com.mirivio.android.views.BaseCardViewPopup;
import com.mirivio.android.views.CurrentReadsCardViewPopup;
import com.mirivio.android.views.adapters.BaseContentListAdapter;
import com.mirivio.android.views.adapters.viewholder.GenericViewHolder;
import com.mirivio.android.views.cards.CurrentReadCardView;
import com.mirivio.android.views.cards.CurrentReadCardViewHolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CurrentReadsAdapter extends BaseContentListAdapter {
	/**
	 * Keyed by content id; the pair is handed to populateCard as is, and ids without an entry pass
	 * null.
	 */
	private final Map<String, Pair<Integer, Integer>> readingTimeRemaining = new HashMap<String, Pair<Integer, Integer>>();
	/**
	 * Content ids whose cards are shown in the decayed state.
	 */
	private final Set<String> decayedReads = new HashSet<String>();
	
	public CurrentReadsAdapter(Activity activity) {
		super(activity);
	}

	@Override
	public CurrentReadCardViewHolder onCreateItemViewHolder(final ViewGroup parent, final int viewType) {
		// viewType is used directly as the layout resource to inflate, and the root of that layout
		// must be a CurrentReadCardView for the cast to succeed.
		CurrentReadCardView view = (CurrentReadCardView)mActivity.getLayoutInflater().inflate(viewType, parent, false);
		return view.createViewHolder();
	}

	@Override
	public void onBindItem(GenericViewHolder holder, final ContentHolderInterface<Content> contentHolder) {
		final Content content = contentHolder.getContent();
		final CurrentReadCardViewHolder viewHolder = (CurrentReadCardViewHolder)holder;
		CurrentReadCardView itemView = viewHolder.getView();
		
		final boolean isDecayed = decayedReads.contains(content.getId());
		
		itemView.populateCard(viewHolder, contentHolder, readingTimeRemaining.get(content.getId()),
				isDecayed, ImageDownloadPriority.HIGHEST, 
				mActivity);

		// The handler is subclassed per bind so that tracking happens only when super.openVolume
		// reports that the volume was opened.
		final DownloadClickHandler downloadClickHandler = new DownloadClickHandler() {
            @Override
            protected boolean openVolume(String volId, Activity activity) {
                boolean isOpened = super.openVolume(volId, activity);
                if (isOpened) {
                    Analytics.trackCurrentReadsItem(volId);
                }
                return isOpened;
            }
        };
		
		// The lambda captures this bind's content, so rebinding a holder replaces the listener
		// with one for the new item.
		itemView.setOnClickListener((v) -> downloadClickHandler.onClick(
                mActivity,
                content.getId(),
                content.supportsProgressiveDownload(),
                content.getType(),
                content.getSlug(),
                false));

		itemView.setButtonClickListener(viewHolder, (v) -> {
			BaseCardViewPopup popup = new CurrentReadsCardViewPopup(mActivity,
					v, contentHolder, BaseCardViewPopup.Origin.CurrentReads);
			popup.show();
		});
		
		// Decay buttons need a LibraryItem; a decayed holder of another type is still drawn as
		// decayed, but without these buttons.
		if (isDecayed && contentHolder instanceof LibraryItem) {
			itemView.setupDecayButtons(viewHolder, (LibraryItem<Content>)contentHolder);
		}
	}

	public CurrentReadCardViewHolder buildSingleItemViewHolder(final ViewGroup root, final int index) {
		// Uses the single-state layout, while items inside the list always use the multi-state
		// layout.
		CurrentReadCardViewHolder viewHolder = onCreateItemViewHolder(root, R.layout.current_reads_single_state_item);
		updateSingleItemView(viewHolder, index);
		return viewHolder;
	}

	public void updateSingleItemView(CurrentReadCardViewHolder viewHolder, int index) {
		// index must be inside the adapter's list.
		final ContentHolderInterface<Content> content = get(index);
		onBindItem(viewHolder, content);
	}

	/**
	 * The grid and list modes share one layout, so the view type never depends on the mode.
	 */
	@Override
	protected int getGridLayoutId(ContentHolderInterface<Content> contentListItem) { 
		return R.layout.current_reads_multi_state_item;
	}

	@Override
	protected int getListLayoutId(ContentHolderInterface<Content> contentListItem) {
		return R.layout.current_reads_multi_state_item;
	}

	public void setReadingTimeRemaining(final Map<String, Pair<Integer, Integer>> readingTimeRemaining) {
		// Entries are copied into the adapter's own map, so later changes to the caller's map do
		// not reach it; bound cards keep their old values until they are bound again.
		this.readingTimeRemaining.clear();
		this.readingTimeRemaining.putAll(readingTimeRemaining);
	}

	public void setDecayedReads(final Collection<String> decayedReads) {
		// Same replace-by-copy rule as the reading-time map.
		this.decayedReads.clear();
		this.decayedReads.addAll(decayedReads);
	}
}
