/*
 * Shows three counters for one volume on a flow tile: the comment count, times finished and number
 * of current readers. setModel(FlowTile) takes the volume id from the StatsFlowTile. Until a load
 * succeeds, it starts LoadBookStats, which queries SocialContentProvider for all three values.
 * After that, it refreshes only the comment count through updateNumComments. Every number passes
 * through setValue, which shortens large counts with a K, M, B or T suffix, and saveState and
 * restoreState copy the shown texts out and back without any query.
 */
package com.mirivio.android.btb.overview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.views.AbstractTileView;
import com.garridex.readerlibrary.tasks.AsyncResultTask;
import com.garridex.readerlibrary.util.Log;
import com.mirivio.android.btb.BeyondBookActivity;
import com.mirivio.android.content.UserProfile;
import com.mirivio.android.content.VolumeSocialData;
import com.mirivio.android.providers.SocialContentProvider;
import com.mirivio.android.tw.R;

import java.util.List;

public class BookStatsView extends AbstractTileView {
	protected TextView notes;
	protected TextView times_finished;
	protected TextView currentlyReading;
	/**
	 * Set only when a LoadBookStats run ends without an exception; while it is false, each
	 * setModel call starts a full load again.
	 */
	private boolean isLoaded;
	public BookStatsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Use a vertical orientation for the tile on non-phone layouts.
		if( !BeyondBookActivity.isPhoneLayout( context ) ){ 
			setOrientation(LinearLayout.VERTICAL);
		} 
		
		// The layout must be inflated into this view before the findViewById calls below, or they
		// would find no children to bind.
		View.inflate(getContext(), R.layout.book_stats_tile, this);
		
		notes = (TextView)findViewById(R.id.btbStatsNotes);
		times_finished = (TextView)findViewById(R.id.btbStatsTimesFinished);
		currentlyReading = (TextView)findViewById(R.id.btbStatsCurrentlyReading);
	}
	
	/**
	 * Divides by the largest matching power of a thousand and drops the remainder, so 1500 shows
	 * as "1K" and 2999999 as "2M"; values below 1000 keep every digit.
	 */
	private void setValue(TextView text, long value){
		String type = "";
		if (value >= 1000000000000l){
			value = value/1000000000000l;
			type = "T";
		} else if (value >= 1000000000l){
			value = value/1000000000l;
			type = "B";
		} else if (value >= 1000000l){
			value = value/1000000l;
			type = "M";
		} else if(value >= 1000l){ // Show all the digits for anything less than 1 thousand
			value = value/1000l;
			type = "K";
		}
		text.setText(String.valueOf(value));
		text.append(type);
	}
	
	@Override
	public void setModel(FlowTile model) {
		super.setModel(model);
		setModel(((StatsFlowTile)model).getVolumeId());
	}
	
	public void setModel(String volumeId){
		if(!isLoaded){
			new LoadBookStats(volumeId).submit();
		} else {
			updateNumComments(volumeId);
		}
	}

	/**
	 * Gathers the reader list, comment count and volume social data in createResult, then writes
	 * them into the three text views in onPostExecute.
	 */
	private class LoadBookStats extends AsyncResultTask<VolumeSocialData> {
		private int numComments;
		private List<UserProfile> whosReading;
		private String volumeId;
		private boolean failed;
		public LoadBookStats(String volumeId) {
			this.volumeId = volumeId;
		}
		
		
		@Override
		protected VolumeSocialData createResult() {
			VolumeSocialData statData = null;
			try {
				whosReading = SocialContentProvider.getInstance().getWhosReading(volumeId);
				numComments = SocialContentProvider.getInstance().getNumBookComments(volumeId, false);
				statData = SocialContentProvider.getInstance().getVolumeSocialData(volumeId);
			} catch (Exception e) {
				Log.e("TAG", "LoadBookStats", e);
				failed = true;
			}
			return statData;
		}

		@Override
		protected void onPostExecute(VolumeSocialData statData) {
			if(failed) {
				return;
			}
			// Once this is set, later setModel calls only refresh the comment count.
			isLoaded = true;
			if(statData != null) {
				long value = 0;
				// A null or empty times-read string counts as zero.
				if(!TextUtils.isEmpty(statData.getTimesRead())) {
					value = Long.parseLong(statData.getTimesRead());
				}
				
				setValue(times_finished, value);
			} else {
				setValue(times_finished, 0);
			}
			
			// Current readers are the size of the who's-reading list, or zero when that list is
			// null.
			setValue(currentlyReading, whosReading != null ? whosReading.size() : 0);
			setValue(notes, numComments);
		}
	}

	public class StatsViewState {
		CharSequence notes;
		CharSequence timesFinished;
		CharSequence currentlyReading;
		
		public StatsViewState(CharSequence notes, CharSequence timesFinished, CharSequence currentlyReading) {
			this.notes = notes;
			this.timesFinished = timesFinished;
			this.currentlyReading = currentlyReading;
		}
	}
	
	/**
	 * Captures the texts as shown, already formatted by setValue, so restoreState can put them
	 * back without a new query.
	 */
	public StatsViewState saveState(){
		return new StatsViewState(notes.getText(), times_finished.getText(), currentlyReading.getText());
	}
	
	public void restoreState(StatsViewState statsViewState){
		notes.setText(statsViewState.notes);
		currentlyReading.setText(statsViewState.currentlyReading);
		times_finished.setText(statsViewState.timesFinished);
	}
	
    @Override
    public void setPressed(boolean pressed) {
        // Always passes false, so the tile never shows a pressed state.
        super.setPressed(false);
    }
    
    /**
     * Used after the first successful load; it queries only the comment count and ignores a null
     * result, leaving the previous value on screen.
     */
    private void updateNumComments(final String volumeId){
    	new AsyncResultTask<Integer>(){
            @Override
            protected Integer createResult() {
                return SocialContentProvider.getInstance().getNumBookComments(volumeId, false);
            }

            @Override
            protected void onPostExecute(Integer result) {
            	if(result != null){
            		setValue(notes, result);
            	}            	
            }
        }.submit();
    }	
}
