/*
 * Turns a loaded comment list into flow tiles and handles taps on them. setData rebuilds the tiles
 * in a fixed order: filter menu first, a stats tile on non-phone layouts, one NoteTile per
 * comment, then a MoreTile when there is at least one comment. openTile maps a tapped position
 * back to a comment index using that order, and opens the comment screen or runs MoreExpander for
 * the More tile. The filter tile reads and changes NotesFlow's filter index, and refTime, stamped
 * on each setData, gives note tiles one common time to measure comment age against.
 */
package com.mirivio.android.btb.notes;

import android.app.Activity;
import android.view.View;

import com.garridex.readerlibrary.flow.model.FlowTile;
import com.garridex.readerlibrary.flow.ui.AbstractFlowAdapter;
import com.garridex.readerlibrary.util.CachingImageLoader;
import com.mirivio.android.btb.BeyondBookActivity;
import com.mirivio.android.btb.common.FilterMenuTile;
import com.mirivio.android.btb.overview.StatsFlowTile;
import com.mirivio.android.content.Comment;
import com.mirivio.android.helpers.NavigationHelper;

import java.util.List;

public class NotesFlowAdapter extends AbstractFlowAdapter {

    private final NotesFlow notesFlow;
    private List<Comment> comments;
    /**
     * Set by each setData; incrPageOffset adds to it.
     */
    private int pageOffset;
    /**
     * Time of the last setData; NotesTileView measures comment age against it, so all tiles from
     * one load share one reference time.
     */
    private long refTime;

    private StatsFlowTile statsFlowTile;
    private FilterMenuTile filterMenuTile;

    private boolean isMoreItemsInProgress;
    private boolean isMoreItemsDisabled;

    public NotesFlowAdapter(Activity activity, NotesFlow notesFlow, CachingImageLoader cachingImageLoader) {
        super(activity, cachingImageLoader);
        this.notesFlow = notesFlow;
    }

    public NotesFlow getNotesFlow() {
        return notesFlow;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public int getPageOffset() {
        return pageOffset;
    }

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;
    }

    public void incrPageOffset(int pageOffsetDelta) {
        this.pageOffset += pageOffsetDelta;
    }

    @Override
    protected void loadData() {
        // Do nothing.
    }

    @Override
    public void onViewRecycled(int position, View recycledView) {
        // Do nothing
    }

    public void notifyDataSetChanged() {
        notifyDataSetObservers();
    }

    @Override
    public Activity getActivity() {
        return super.getActivity();
    }

    int getNumDefaultTiles() {
        // Counts the tiles that are not comments: filter and More always, plus stats when the
        // layout is not a phone layout.
        int numDefaultTiles = 2; // Filter and More
        if (!BeyondBookActivity.isPhoneLayout(getActivity())) {
            numDefaultTiles += 1; // Stats
        }
        return numDefaultTiles;
    }

    @Override
    protected void openTile(int position) {
        // Position 0 is the filter tile.
        if (getCount() == 0 || position == 0) { return; }    // Nothing to open for an empty flow or the filter tile.

        // Only the filter and stats tiles come before the comments, so one less than the default
        // tile count is subtracted. On a phone (2 default tiles) position 1 gives comment 0; on a
        // tablet (3) position 1 is the stats tile, gives -1 and returns, while position 2 gives
        // comment 0.
        position -= (getNumDefaultTiles()-1);
        if(position < 0){
            return;
        }
        // An index past the comment list can only be the More tile, which setData always adds
        // last.
        if (comments != null && position < comments.size()) {
            Comment comment = comments.get(position);
            // The comment screen gets the cloud id, the local id and whether this activity was
            // opened from reading.
            NavigationHelper.INSTANCE.goToCommentsActivity(getActivity(), comment.getCloudId(), comment.getLocalId(), getActivity().getIntent().getBooleanExtra("FROM_READING_EXTRA_KEY", false));
        } else if(!isMoreItemsDisabled && !isMoreItemsInProgress()){
            // clicked on [More] tile; must be the last in flow; check and pull more..
            new MoreExpander(getNotesFlow(), NotesFlowAdapter.this).run();
        }
    }

    public void setData(List<Comment> comments, int pageOffset) {
        refTime = System.currentTimeMillis();
        this.comments = comments;
        this.pageOffset = pageOffset;

        // The order added here must match the position arithmetic in openTile.
        mTiles.clear();
        mTiles.add(getFilterTile()); // filter menu

        if (!BeyondBookActivity.isPhoneLayout(getActivity())) {
            mTiles.add(getStatsTile()); // 3 tiles
        }

        if (null != comments) {
            int index = 0;
            for (Comment comment : comments) {
                mTiles.add(new NoteTile(comment, index++, this));
            }
            // A null or empty list gets no More tile.
            if ( comments.size() > 0) {
                mTiles.add(new MoreTile(this)); //at the end there exists possibly [More] tile
            }
        }
        notifyDataSetChanged();
    }

    private FilterMenuTile getFilterTile() {
        // Created once and reused on every setData, so the same filter tile object stays in the
        // flow.
        if (filterMenuTile == null) {
            filterMenuTile = new FilterMenuTile() {
                @Override
                protected void onMenuSelected(int position) {
                    // Choosing the option that is already selected does not reload.
                    if (position != notesFlow.getFilterIndex()) {
                        notesFlow.filter(position);
                    }
                }

                @Override
                protected int getSelectedMenu() {
                    return notesFlow.getFilterIndex();
                }

                @Override
                protected String[] getMenuItems() {
                    return notesFlow.supportedFilters();
                }
            };
        }
        return filterMenuTile;
    }

    private StatsFlowTile getStatsTile() {
        if (statsFlowTile == null) {
            // Created on first use with the id of NotesFlow's volume, so the volume has to be set
            // before the first tablet setData.
            statsFlowTile = new StatsFlowTile(notesFlow.getVolume().getId());
        }
        return statsFlowTile;
    }

    public String getChapterTitle(int chapter) {
        Activity activity = getActivity();
        if (activity instanceof BeyondBookActivity) {
            return ((BeyondBookActivity) activity).getChapterTitle(chapter);
        }
        return null;
    }

    public MoreTile getMoreTile(){
        // Returns null when the last tile is not a MoreTile, for example after loading an empty
        // list.
        if(mTiles.size() >0){
            FlowTile flowTile = mTiles.get(mTiles.size() - 1);
            if(flowTile instanceof MoreTile){
                return (MoreTile)flowTile;
            }
        }
        return null;
    }

    public long getRefTime() {
        return refTime;
    }

    public boolean isMoreItemsInProgress() {
        return isMoreItemsInProgress;
    }

    public void setMoreItemsInProgress(boolean moreItemsInProgress) {
        isMoreItemsInProgress = moreItemsInProgress;
    }

    public boolean isMoreItemsDisabled() {
        return isMoreItemsDisabled;
    }

    public void setMoreItemsDisabled(boolean moreItemsDisabled) {
        isMoreItemsDisabled = moreItemsDisabled;
    }
}
