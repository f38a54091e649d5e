/*
 * Two kinds of drag share the screen, and the drag's local state tells them apart. A long press on
 * a book to rate carries the Recommendation itself, which only the column drop listeners accept. A
 * cover dragged out of a column carries a DraggedBack wrapper, which only the books-to-rate list
 * accepts. That list marks the wrapper when the cover is dropped on it. The dragged view's own
 * listener reads the mark at the end of the drag and passes it to a DragHandler, which then either
 * removes the cover from its column or shows it again. Done turns the contents of both columns
 * into feedback.
 */
package com.mirivio.android.tasteprofile;

import android.content.ClipData;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirivio.android.content.ListItem;
import com.mirivio.android.content.Recommendation;
import com.mirivio.android.providers.RecommendationProvider;
import com.mirivio.android.providers.TasteProfileProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.images.ImageType;
import com.mirivio.android.views.CoverItemView;
import com.mirivio.android.views.MutableListView;

import java.util.ArrayList;

/**
 * The taste profile: the user drags recommended books into "I'm interested" or "Not for me", or
 * back out of a column. Done sends the feedback and shows the books liked.
 */
public class TasteProfileActivity extends FragmentActivity implements TasteProfileCongratulationsDialog.TasteProfileCongratulationsListener {

    private MutableListView toRateList;
    private MutableListView interestedList;
    private MutableListView notInterestedList;
    private TasteProfileBookAdapter interestedAdapter;
    private TasteProfileBookAdapter notInterestedAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taste_profile);

        toRateList = (MutableListView) findViewById(R.id.tp_to_rate_list);
        View interestedColumn = findViewById(R.id.tp_interested_column);
        View notInterestedColumn = findViewById(R.id.tp_not_interested_column);
        interestedList = (MutableListView) findViewById(R.id.tp_interested_list);
        notInterestedList = (MutableListView) findViewById(R.id.tp_not_interested_list);

        toRateList.setAdapter(new ToRateAdapter());
        // Both column adapters are kept in fields because onDone and ColumnDragHandler read their
        // items.
        interestedAdapter = new TasteProfileColumnBookAdapter(this, interestedColumn, interestedList);
        notInterestedAdapter = new TasteProfileColumnBookAdapter(this, notInterestedColumn, notInterestedList);
        interestedList.setAdapter(interestedAdapter);
        notInterestedList.setAdapter(notInterestedAdapter);
        toRateList.addItems(RecommendationProvider.getInstance().getLocalUserRecommendations());

        // The whole column, not only its list, is the drop target, so a drop anywhere on it lands
        // in the list.
        interestedColumn.setOnDragListener(new ColumnDropListener(interestedList));
        notInterestedColumn.setOnDragListener(new ColumnDropListener(notInterestedList));
        // Returning false for drags without a DraggedBack means this list takes no part in to-rate
        // drags, so a book cannot be dropped back onto its own list.
        toRateList.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() instanceof DraggedBack) {
                DraggedBack dragged = (DraggedBack) event.getLocalState();
                // The mark must be set here, during the drop. The source view's listener reads it
                // only later, at ACTION_DRAG_ENDED.
                dragged.droppedBack = true;
                // A returned cover goes to the top of the books to rate.
                toRateList.insertItem(0, dragged.item);
            }
            return event.getLocalState() instanceof DraggedBack;
        });

        findViewById(R.id.tp_button_close).setOnClickListener(v -> finish());
        findViewById(R.id.tp_done_button).setOnClickListener(v -> onDone());
    }

    void showInfoDialog(String itemId) {
        TasteProfileItemInfoDialog.newInstance(itemId).show(getSupportFragmentManager(), "ITEM_INFO");
    }

    /**
     * Starts dragging a cover out of a column, from the point it was touched.
     */
    void startDragBack(View view, Recommendation item, final Point touch, DragHandler handler) {
        View.DragShadowBuilder shadow = new View.DragShadowBuilder(view) {
            @Override
            public void onProvideShadowMetrics(Point size, Point touchPoint) {
                super.onProvideShadowMetrics(size, touchPoint);
                // The default shadow puts the touch point at its centre. Moving it to the point
                // where the cover was touched keeps the shadow under the finger exactly as it was
                // grabbed.
                touchPoint.set(touch.x, touch.y);
            }
        };
        // A new wrapper is made for each drag, so one drag's droppedBack mark never carries over
        // to the next.
        final DraggedBack dragged = new DraggedBack(item);
        // Returning true keeps this view subscribed to the drag, so its end still reaches the
        // handler even though the view accepts no drop.
        view.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                // The listener is removed once the drag ends, so this view does not react to later
                // drags with an old wrapper.
                v.setOnDragListener(null);
                handler.onDragEnded(dragged.droppedBack);
            }
            return true;
        });
        // The handler hears of the start only if the system actually began the drag. Otherwise the
        // cover is never hidden.
        if (view.startDrag(ClipData.newPlainText("id", item.getId()), shadow, dragged, 0)) {
            handler.onDragStarted();
        }
    }

    private void onDone() {
        ArrayList<String> interestedIds = new ArrayList<String>();
        // The loop runs over a copy, so it is unaffected if the adapter's list changes during the
        // feedback calls.
        for (ListItem item : new ArrayList<ListItem>(interestedAdapter.getItems())) {
            interestedIds.add(item.getId());
            // The cast holds for items put in by ColumnDropListener, which inserts only
            // Recommendations.
            TasteProfileProvider.getInstance().removeRecommendationWithFeedback((Recommendation) item, FeedbackType.INTERESTED);
        }
        for (ListItem item : new ArrayList<ListItem>(notInterestedAdapter.getItems())) {
            TasteProfileProvider.getInstance().removeRecommendationWithFeedback((Recommendation) item, FeedbackType.NOT_INTERESTED);
        }
        // With no book liked there is nothing to congratulate, so the screen closes at once.
        // Otherwise the dialog gets the liked ids and closes the screen through
        // onCongratulationsFinish.
        if (interestedIds.isEmpty()) {
            finish();
        } else {
            TasteProfileCongratulationsDialog.newInstance(interestedIds).show(getSupportFragmentManager(), "CONGRATULATIONS");
        }
    }

    @Override
    public void onCongratulationsFinish() {
        finish();
    }

    /** A cover dragged out of a column, and whether it landed on the books to rate. */
    private static class DraggedBack {
        final Recommendation item;
        /**
         * Set only by the books-to-rate list's drop handling. Read when the drag ends.
         */
        boolean droppedBack;

        DraggedBack(Recommendation item) {
            this.item = item;
        }
    }

    /**
     * Hides the dragged cover of a column meanwhile; a cover dropped on the books to rate leaves
     * the column.
     */
    class ColumnDragHandler implements DragHandler {
        private final CoverItemView coverView;
        private final View column;
        private final MutableListView list;

        ColumnDragHandler(CoverItemView coverView, View column, MutableListView list) {
            this.coverView = coverView;
            this.column = column;
            this.list = list;
        }

        @Override
        public void onDragStarted() {
            coverView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDragEnded(boolean droppedBack) {
            // When dropped back, the book is already at the top of the books to rate, so it must
            // leave the column. Otherwise the hidden cover is shown again.
            if (droppedBack) {
                // The handler holds only the list, so the adapter is chosen by comparing it with
                // interestedList.
                TasteProfileBookAdapter adapter = list == interestedList ? interestedAdapter : notInterestedAdapter;
                list.removeItem(adapter.getItemPositionById(coverView.getVolumeID()));
            } else {
                coverView.setVisibility(View.VISIBLE);
            }
            // Redraws the column after the cover's visibility or the list has changed.
            column.invalidate();
        }
    }

    /** A column takes the books to rate dropped on it. */
    private class ColumnDropListener implements View.OnDragListener {
        private final MutableListView list;

        ColumnDropListener(MutableListView list) {
            this.list = list;
        }

        @Override
        public boolean onDrag(View v, DragEvent event) {
            Object state = event.getLocalState();
            // Returning false ignores covers dragged out of a column, which carry a DraggedBack.
            // This is why a cover can only go back to the books to rate, not straight to the other
            // column.
            if (!(state instanceof Recommendation)) {
                return false;
            }
            if (event.getAction() == DragEvent.ACTION_DROP) {
                Recommendation item = (Recommendation) state;
                // The book leaves the books to rate and goes to the top of the column it was
                // dropped on.
                toRateList.removeItem(item);
                list.insertItem(0, item);
            }
            return true;
        }
    }

    /** The books to rate: a long press starts dragging one towards a column. */
    private class ToRateAdapter extends TasteProfileBookAdapter {
        ToRateAdapter() {
            super(TasteProfileActivity.this, R.layout.taste_profile_list_cover, ImageType.TabOrTOC, false, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the listeners are set again on every call to bind the current
            // item, not the one the view last showed.
            View result = super.getView(position, convertView, parent);
            final Recommendation item = (Recommendation) getItem(position);
            ImageView coverView = (ImageView) ((CoverItemView) result).getCoverView();
            coverView.setOnClickListener(v -> showInfoDialog(item.getId()));
            // The local state is the Recommendation itself, which is what tells ColumnDropListener
            // that this is a book to rate.
            coverView.setOnLongClickListener(v -> v.startDrag(ClipData.newPlainText("id", item.getId()),
                    new View.DragShadowBuilder(v), item, 0));
            return result;
        }
    }
}
